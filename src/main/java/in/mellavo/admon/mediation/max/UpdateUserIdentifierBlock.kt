package `in`.mellavo.admon.mediation.max

import `in`.mellavo.admon.AdmonMediation
import `in`.mellavo.admon.util.MediationUtil

@Suppress("SpellCheckingInspection")
internal class UpdateUserIdentifierBlock(
    private val userId: String,
    private val controller: MaxController
) {
    /**
     * Must run inside a coroutine; userId is fixed when the block is built.
     */
    suspend operator fun invoke() {
        // Falls back to the configured sync id when no usable user id is given
        val syncId: String = if (MediationUtil.isValidString(userId)) userId else AdmonMediation.getInstance().admonConfig
            .syncId()
        // Only the resolved id reaches the platform, never an invalid userId.
        controller.maxPlatform.updateUserIdentifier(syncId)
    }
}
