/*
 * Describes one served ad. Every property except adPlacement has a default, so an implementer
 * needs to supply only that one.
 */
package `in`.mellavo.admon

interface AdmonAd {

    val adUnitId: String
        get() = ""

    val networkName: String
        get() = ""

    val adName: String
        get() = ""

    val networkPlacement: String
        get() = ""

    val revenue: String
        get() = "0.0"

    val adPlacement: String?

    val formatLabel: String?
        get() = null
}
