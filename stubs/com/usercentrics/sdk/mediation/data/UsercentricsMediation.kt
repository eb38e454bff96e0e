/* Stand-in for Usercentrics' consent mediation: keeps the template id of the Firebase marketing
 * service. */
package com.usercentrics.sdk.mediation.data

object UsercentricsMediation {
    var firebaseTemplateId: String? = null
        private set

    fun setFirebaseTemplateId(templateId: String) {
        firebaseTemplateId = templateId
    }
}
