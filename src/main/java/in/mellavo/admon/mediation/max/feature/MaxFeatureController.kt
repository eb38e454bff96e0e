/*
 * Gathers the Max feature modules behind one FeatureControllerInterface. initialize starts the
 * optional modules according to config flags. The eligibility getters and properties forward to
 * the sub-controller that owns each feature. Lifecycle and impression events fan out to the
 * banner, interstitial and app-open controllers. Every sub-module is created along with this
 * controller, so its getters can be called before or without initialize, although a module skipped
 * by its flag never gets an initialize call. Config and application data are read through
 * AdmonMediation.instance with !!, so it must be set before initialize or
 * getBaseDefaultEligibility runs.
 */
package `in`.mellavo.admon.mediation.max.feature

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.mediation.max.feature.appOpen.MaxAppOpenFeatureController
import `in`.mellavo.admon.mediation.max.feature.appOpen.surfacing.SurfacingAppOpen
import `in`.mellavo.admon.mediation.max.feature.banner.MaxBannerFeatureController
import `in`.mellavo.admon.mediation.max.feature.banner.multipleBanners.MultipleBanner
import `in`.mellavo.admon.mediation.max.feature.banner.priceCeilingBanner.PriceCeilingBanner
import `in`.mellavo.admon.mediation.max.feature.dtBuild.DTBuild
import `in`.mellavo.admon.mediation.max.feature.earlyCohort.EarlyCohort
import `in`.mellavo.admon.mediation.max.feature.interstitial.MaxInterstitialFeatureController
import `in`.mellavo.admon.mediation.max.feature.interstitial.itCachingV3.ITCachingV3
import `in`.mellavo.admon.mediation.max.feature.selectiveInit.SelectiveInit
import `in`.mellavo.admon.model.FeatureControllerInterface
import `in`.mellavo.admon.util.Logger

class MaxFeatureController : FeatureControllerInterface {
    private var dtBuild: DTBuild = DTBuild()
    private var earlyCohort: EarlyCohort = EarlyCohort()
    val selectiveInit: SelectiveInit = SelectiveInit()

    private var maxBannerFeatureController: MaxBannerFeatureController = MaxBannerFeatureController()
    private var maxInterstitialFeatureController: MaxInterstitialFeatureController = MaxInterstitialFeatureController()
    private var maxAppOpenFeatureController: MaxAppOpenFeatureController = MaxAppOpenFeatureController()

    /**
     * Banner and interstitial controllers always initialize. DT build, early cohort and selective
     * init each depend on their own config flag. App open first needs mediationAppOpenEnabled, and
     * then featureAppOpenEnabled inside its own controller.
     */
    override fun initialize() {
        Logger.d(
            "Mediation: Max: Feature:",
            "MaxFeatureController: initialize"
        )
        if (AdmonMediation.instance!!.admonConfig.featureDTBuildEnabled()) {
            dtBuild.initialize()
        }
        if (AdmonMediation.instance!!.admonConfig.featureEarlyCohortEnabled()) {
            earlyCohort.initialize()
        }
        if (AdmonMediation.instance!!.admonConfig.featureSelectiveInitEnabled()) {
            selectiveInit.initialize()
        }

        maxBannerFeatureController.initialize()
        maxInterstitialFeatureController.initialize()

        if (AdmonMediation.instance!!.admonConfig.mediationAppOpenEnabled()) {
            maxAppOpenFeatureController.initialize()
        }
    }

    override fun getBaseDefaultEligibility(variant: Int, buildNum: Int): Boolean {
        // True only for variant 0 with a positive buildNum that is newer than the installed build.
        // For example, variant 0 with buildNum 120 and installed build 118 gives true, while
        // installed build 120 or buildNum 0 gives false.
        return (variant == 0 && buildNum > 0 && buildNum > AdmonMediation.instance!!.applicationData.buildNumber)
    }

    /**
     * The early-cohort and DT-build getters delegate even when that feature's flag kept it from
     * being initialized.
     */
    override fun getEarlyCohortBannerEligibility(variant: Int): Boolean {
        return earlyCohort.getBannerEligibility(variant)
    }

    override fun getEarlyCohortInterstitialEligibility(variant: Int): Boolean {
        return earlyCohort.getInterstitialEligibility(variant)
    }

    override fun getEarlyCohortVideoEligibility(variant: Int): Boolean {
        return earlyCohort.getVideoEligibility(variant)
    }

    override fun getDTBuildBannerEligibility(variant: Int): Boolean {
        return dtBuild.getBannerEligibility(variant)
    }

    override fun getDTBuildInterstitialEligibility(variant: Int): Boolean {
        return dtBuild.getInterstitialEligibility(variant)
    }

    override fun getDTBuildVideoEligibility(variant: Int): Boolean {
        return dtBuild.getVideoEligibility(variant)
    }

    override val iTCachingV3Eligibility: Boolean
        get() = maxInterstitialFeatureController.itCachingV3.isFeatureEnabled

    override val iTCachingV3MaxAdUnitCount: Int
        get() = maxInterstitialFeatureController.itCachingV3.maxInterstitialAdUnits

    override val multipleBannerEligibility: Boolean
        get() = maxBannerFeatureController.multipleBanner.isFeatureEnabled

    override val multipleBannerMaxAdUnitCount: Int
        get() = maxBannerFeatureController.multipleBanner.maxBannerAdUnits

    override val priceCeilingBannerEligibility: Boolean
        get() = maxBannerFeatureController.priceCeilingBanner.isFeatureEnabled()

    /**
     * These return the feature objects themselves, while the overridden properties above return
     * only their flags and ad-unit counts.
     */
    val itCachingV3: ITCachingV3
        get() = maxInterstitialFeatureController.itCachingV3

    val multipleBanner: MultipleBanner
        get() = maxBannerFeatureController.multipleBanner

    val priceCeilingBanner: PriceCeilingBanner
        get() = maxBannerFeatureController.priceCeilingBanner

    val surfacingAppOpen: SurfacingAppOpen
        get() = maxAppOpenFeatureController.surfacingAppOpen

    /**
     * Only banner impressions pass the cpm on, and interstitial impressions carry no value.
     * Placement types 3 and 4 are accepted and do nothing, and any other type is logged as an
     * error.
     */
    fun onImpressionReceived(placementType: Int, cpm: Double) {
        // placementType 1 -> Interstitial, 2 -> Banner; 3 and 4 need no feature handling
        when (placementType) {
            1 -> maxInterstitialFeatureController.onInterstitialImpressionReceived()

            2 -> maxBannerFeatureController.onBannerImpressionReceived(
                cpm
            )

            3,
            4 -> {

            }

            else -> Logger.e(
                "Feature:",
                "MaxFeatureController: Placement Type not matched any case in onImpressionReceived."
            )
        }
    }

    fun onPuzzleClear() {
        maxAppOpenFeatureController.onPuzzleClear()
    }

    /**
     * Pause reaches both the banner and app-open controllers, but resume reaches only app open.
     */
    override fun appPause() {
        maxBannerFeatureController.appPause()
        maxAppOpenFeatureController.appPause()
    }

    override fun appResume() {
        maxAppOpenFeatureController.appResume()
    }
}
