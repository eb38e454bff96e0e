/*
 * One service's consent entry, copied field by field from a Usercentrics service consent.
 */
package co.mellavo.crux_sdk_android.compliance.models

class ComplianceConsents(
    var dataProcessor: String,
    var isEssential: Boolean,
    var status: Boolean,
    var templateId: String,
    var version: String,
) {
}
