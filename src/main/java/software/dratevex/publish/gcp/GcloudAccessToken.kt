package software.dratevex.publish.gcp

import software.dratevex.publish.runCommand
import software.dratevex.publish.security.auth.AccessToken

/** A Bearer token minted by the Google Cloud CLI. */
class GcloudAccessToken(private val token: String) : AccessToken {
    override fun authorizationHeader(): String = "Bearer $token"

    companion object {
        /**
         * Runs `gcloud auth print-access-token` with the executable named by `gcp.gcloud.executable`,
         * as the service account `gcp.impersonateServiceAccount` when that is set.
         */
        fun fromProperties(getProperty: (String) -> String?): GcloudAccessToken {
            val impersonation = getProperty("gcp.impersonateServiceAccount")
                ?.let { listOf("--impersonate-service-account=$it") }.orEmpty()
            val command = listOf(getProperty("gcp.gcloud.executable") ?: "gcloud", "auth", "print-access-token") + impersonation
            return GcloudAccessToken(String(runCommand(command)).trim())
        }
    }
}
