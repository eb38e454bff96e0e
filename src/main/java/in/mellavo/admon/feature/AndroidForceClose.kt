/*
 * Brings the host game's launcher activity back to the front. It starts that activity from the
 * application context as a new task with reorder-to-front. The activity and activityClass in
 * AdmonMediationSettings must both be set first.
 */
package `in`.mellavo.admon.feature

import android.content.Intent

import `in`.mellavo.admon.AdmonMediationSettings

object AndroidForceClose {

    fun forceCloseAd() {
        val context = AdmonMediationSettings.getInstance().activity!!.applicationContext
        val activityClass = AdmonMediationSettings.getInstance().activityClass
        val mStartActivity = Intent(context, activityClass!!)
        // Bring the existing game activity back to the front, covering the ad
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        mStartActivity.action = Intent.ACTION_MAIN
        mStartActivity.addCategory(Intent.CATEGORY_LAUNCHER);
        AdmonMediationSettings.getInstance().activity!!.applicationContext.startActivity(mStartActivity)
    }
}
