/*
 * Declares what a feature controller provides: lifecycle hooks for initialize, pause and resume,
 * plus eligibility answers. Some answers are fixed properties and others take a variant, and
 * getBaseDefaultEligibility also takes a build number. Two properties give maximum ad-unit counts.
 */
package `in`.mellavo.admon.model

interface FeatureControllerInterface {
    fun initialize()
    fun appResume()
    fun appPause()

    val iTCachingV3Eligibility: Boolean
    val iTCachingV3MaxAdUnitCount: Int

    val multipleBannerEligibility: Boolean
    val multipleBannerMaxAdUnitCount: Int
    fun getEarlyCohortBannerEligibility(variant: Int): Boolean
    fun getEarlyCohortInterstitialEligibility(variant: Int): Boolean
    fun getEarlyCohortVideoEligibility(variant: Int): Boolean

    fun getBaseDefaultEligibility(variant: Int, buildNum: Int): Boolean
    fun getDTBuildVideoEligibility(variant: Int): Boolean
    fun getDTBuildInterstitialEligibility(variant: Int): Boolean
    fun getDTBuildBannerEligibility(variant: Int): Boolean

    val priceCeilingBannerEligibility: Boolean
}
