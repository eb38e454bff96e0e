package co.mellavo.crux_sdk_android.compliance

import co.mellavo.crux_sdk_android.utils.CruxNativeResponse

/**
 * What the CMP reports back; the game's bridge overrides the callbacks it needs.
 */
open class ComplianceCMPCallbacks {
    open fun onCMPInitialisedCallback(response: CruxNativeResponse) {}

    open fun onCMPResponseCallback(response: CruxNativeResponse) {}

    open fun onConsentsReceivedCallback(response: CruxNativeResponse) {}

    open fun onTCStringResponseCallback(response: CruxNativeResponse) {}
}
