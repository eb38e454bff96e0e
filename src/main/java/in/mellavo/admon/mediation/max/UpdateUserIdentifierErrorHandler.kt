package `in`.mellavo.admon.mediation.max

import `in`.mellavo.admon.util.Logger

@Suppress("SpellCheckingInspection")
internal class UpdateUserIdentifierErrorHandler(private val userId: String) : (Exception) -> Unit {
    override fun invoke(error: Exception) {
        // Logs the caller's userId, not any fallback sync id actually sent.
        Logger.e(
            "Mediation: Max:",
            "MaxController: Could not set user sync id - $userId",
            error
        )
    }
}
