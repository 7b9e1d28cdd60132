package software.dratevex.publish.security.auth

import java.util.Base64

/** Gives the value of a request's `Authorization` header. */
fun interface AccessToken {
    fun authorizationHeader(): String
}

class BasicAuthAccessToken(private val username: String, private val password: String) : AccessToken {
    override fun authorizationHeader(): String =
        "Basic " + Base64.getEncoder().encodeToString("$username:$password".toByteArray())
}
