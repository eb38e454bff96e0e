/* Stand-in for the AudioMob SDK (an ad service, not rebuilt): its enums. */
package com.audiomob.sdk.enums

enum class BannerSize { NO_BANNER, MOBILE_LEADERBOARD, MEDIUM_RECTANGLE }

enum class LanguageType { JAVA, KOTLIN, UNITY }

enum class Placement { SKIPPABLE, REWARDED }

enum class PauseAdEnum { APP_PAUSED, USER_PAUSED, VOLUME_MUTED }
