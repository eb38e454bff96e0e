package `in`.mellavo.admon.model

/**
 * One ad format on the mediation network, driven by placement name.
 */
interface AdModelInterface {
    fun initialize()
    fun updateAdUnit(placementName: String, adUnitIds: List<String>)
    fun load(placementName: String): Boolean
    fun isAvailable(placementName: String): Boolean
    fun show(placementName: String): Boolean
    fun hide(): Boolean
    fun reload(placementName: String)
}
