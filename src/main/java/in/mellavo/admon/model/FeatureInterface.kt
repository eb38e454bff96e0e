/*
 * Declares how one feature sets up, refreshes eligibility and loads runtime, reporting the result
 * as a Boolean.
 */
package `in`.mellavo.admon.model

interface FeatureInterface {
    fun initialize()
    fun updateEligibility()
    fun loadRuntime(): Boolean
}
