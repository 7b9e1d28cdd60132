package software.dratevex.publish.security.auth

import java.util.Base64

/** Gives the value of a request's `Authorization` header. */
fun interface AccessToken {
    fun authorizationHeader(): String
}

class BasicAuthAccessToken(username: String, password: String) : AccessToken {
    /** `base64(username:password)`, which Maven Central's Portal also takes as a Bearer value. */
    val encodedCredentials: String = Base64.getEncoder().encodeToString("$username:$password".toByteArray())

    override fun authorizationHeader(): String = "Basic $encodedCredentials"
}
