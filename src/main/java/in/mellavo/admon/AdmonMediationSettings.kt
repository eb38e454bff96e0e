/*
 * Holds the host Activity and its class in a lazily created singleton. The companion setters write
 * into that single instance, and both fields stay null until they are set.
 */
package `in`.mellavo.admon

import android.app.Activity

class AdmonMediationSettings private constructor() {

    var activity: Activity? = null
    var activityClass: Class<*>? = null

    companion object {
        @get:JvmName("instance")
        val instance by lazy { AdmonMediationSettings() }

        /** The form most callers use. */
        fun getInstance() = instance

        fun setActivity(act: Activity) {
            instance.activity = act
        }

        fun setActivityClass(actClass: Class<*>) {
            instance.activityClass = actClass
        }
    }

}
