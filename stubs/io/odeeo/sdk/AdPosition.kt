/* Stand-in for the Odeeo audio ad SDK: where an icon ad sits. */
package io.odeeo.sdk

class AdPosition {
    enum class IconPosition { TopLeft, TopCenter, TopRight, CenterLeft, Centered, CenterRight, BottomLeft, BottomCenter, BottomRight }
}
