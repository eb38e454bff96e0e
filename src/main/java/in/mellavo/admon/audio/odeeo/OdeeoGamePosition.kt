/*
 * Works out where and how large the audio ad icon should be drawn for a given game id and UI
 * variant, and applies that to an AdUnit. setLogoPosition first calls updateLogoPosition, which
 * writes position, offsets and size into the fields, and then reads those fields back into
 * setIconPosition and setIconSize, so the fields only carry state between those two steps. On
 * phones, game 22 and game 11 or 15 with variant 10 read the display cutout's safe inset on API 29
 * and above. That inset is converted from pixels to dp and used to push the icon clear of the
 * cutout.
 */
package `in`.mellavo.admon.audio.odeeo

import android.app.Activity
import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics
import android.view.DisplayCutout

import `in`.mellavo.admon.AdmonMediationSettings
import `in`.mellavo.admon.util.AndroidDeviceUtil
import `in`.mellavo.admon.util.Logger

import io.odeeo.sdk.AdPosition
import io.odeeo.sdk.AdUnit

import kotlin.math.max

class OdeeoGamePosition {
    /**
     * Null until updateLogoPosition runs, but every branch of its when assigns it, so the non-null
     * assertion in setLogoPosition holds after that call.
     */
    private var position: AdPosition.IconPosition? = null
    /**
     * Every branch also assigns both offsets, so no value from a previous game or variant carries
     * over into the next call.
     */
    private var xOffset: Int = 0
    private var yOffset: Int = 0
    private var size: Int = 0

    private fun updateLogoPosition(gameId: Int, uiVariant: Int) {
        val isTablet = AndroidDeviceUtil.isTablet()
        // Height over width as a double, so that integer division does not truncate it; for
        // example 2340 / 1080 ≈ 2.17. Only game 17 with variant 1 on phones reads it.
        val screenRatio = AndroidDeviceUtil.getScreenHeight().toDouble() / AndroidDeviceUtil.getScreenWidth()

        when (gameId) {
            11, 15 -> {
                xOffset = 0
                when (uiVariant) {
                    2 -> {
                        position = AdPosition.IconPosition.CenterLeft
                        yOffset = if (isTablet) -60 else -20
                    }
                    10 -> {
                        position = AdPosition.IconPosition.BottomRight
                        if (isTablet) {
                            yOffset = 10
                        } else {
                            // Keep the icon above the bottom display cutout
                            var safeInsetBottom = 0
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    // A null activity throws here; the catch below logs it and
                                    // leaves safeInsetBottom at 0.
                                    val activity: Activity = AdmonMediationSettings.getInstance().activity!!
                                    val displayCutout: DisplayCutout? = activity.windowManager.defaultDisplay.cutout
                                    val metrics: DisplayMetrics = Resources.getSystem().displayMetrics
                                    if (displayCutout != null) {
                                        // Dividing by density turns cutout pixels into dp; for
                                        // example 84 px at density 2.625 rounds to 32.
                                        safeInsetBottom = Math.round(displayCutout.safeInsetBottom / metrics.density)
                                    }
                                }
                            } catch (exception: Exception) {
                                Logger.e("Audio:", "Error in setting odeeo audio ads UI", exception)
                            }
                            // The offset is the inset plus 10, but never below 15: an inset of 0
                            // gives 15, and an inset of 32 gives 42.
                            yOffset = max((safeInsetBottom + 10).toDouble(), 15.0).toInt()
                        }
                    }
                    else -> {
                        position = AdPosition.IconPosition.CenterRight
                        yOffset = if (isTablet) -60 else -20
                    }
                }
            }
            22 -> {
                position = AdPosition.IconPosition.TopRight
                xOffset = 0
                if (isTablet) {
                    yOffset = 135
                } else {
                    // Keep the icon below the top display cutout
                    var tempY = 0
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val activity: Activity = AdmonMediationSettings.getInstance().activity!!
                            val displayCutout: DisplayCutout? = activity.windowManager.defaultDisplay.cutout
                            val metrics: DisplayMetrics = Resources.getSystem().displayMetrics
                            if (displayCutout != null) {
                                tempY = Math.round(displayCutout.safeInsetTop / metrics.density)
                            }
                        }
                    } catch (exception: Exception) {
                        Logger.e("Audio:", "Odeeo: exception while updating Odeeo logo ad position", exception)
                    }
                    // The offset is the inset plus 66, with a floor of 85: no cutout gives 85, and
                    // a 30 dp inset gives 96.
                    yOffset = max(66 + tempY, 85)
                }
            }
            9, 14 -> {
                xOffset = 0
                position = AdPosition.IconPosition.CenterRight
                yOffset = if (isTablet) -60 else -20
            }
            17 -> {
                if (uiVariant == 1) {
                    position = AdPosition.IconPosition.CenterLeft
                    if (isTablet) {
                        xOffset = 5
                        yOffset = 210
                    } else {
                        xOffset = 2
                        yOffset = 140
                        // Shorter screens move the icon up: a ratio of 1920/1080 = 1.78 (at most
                        // 16/9) gives 110, a ratio up to 17/9 ≈ 1.89 gives 125, and taller screens
                        // keep 140.
                        if (screenRatio <= 16 / 9.toDouble()) {
                            yOffset = 140 - 30
                        } else if (screenRatio <= 17 / 9.toDouble()) {
                            yOffset = 140 - 15
                        }
                    }
                } else {
                    position = AdPosition.IconPosition.TopRight
                    if (isTablet) {
                        xOffset = 5
                        yOffset = 5
                    } else {
                        xOffset = 0
                        yOffset = 0
                    }
                }
            }
            else -> {
                position = AdPosition.IconPosition.TopLeft
                xOffset = 0
                yOffset = 0
            }
        }
        // The size depends only on the device type: 70 on phones and 90 on tablets, for every
        // game.
        size = 70
        if (isTablet) {
            size = 90
        }
    }

    fun setLogoPosition(adUnit: AdUnit, gameId: Int, uiVariant: Int) {
        updateLogoPosition(gameId, uiVariant)
        adUnit.setIconPosition(position!!, xOffset, yOffset)
        adUnit.setIconSize(size)
    }
}
