package software.dratevex.publish.http

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import software.dratevex.publish.Artifact
import software.dratevex.publish.Coordinates
import software.dratevex.publish.Publisher
import software.dratevex.publish.security.auth.AccessToken

/**
 * PUTs every file into [coordinates]' folder of the Maven repository at [root]. A 5xx, a 429 or a
 * failed connection throws an [IOException], which a retry may cure; any other non-2xx does not.
 */
class ReleasePublisher(root: URI, coordinates: Coordinates, private val accessToken: AccessToken) : Publisher {
    private val folder = URI(root.toString().removeSuffix("/") + "/" + coordinates.path + "/")
    private val client = HttpClient.newHttpClient()

    override fun publish(artifacts: List<Artifact>) {
        artifacts.flatMap { it.files }.forEach {
            send(HttpRequest.newBuilder(folder.resolve(it.filename)).PUT(HttpRequest.BodyPublishers.ofByteArray(it.bytes())))
        }
    }

    /** The text of the folder's file [filename], or null when the repository has none. */
    internal fun fetch(filename: String): String? = send(HttpRequest.newBuilder(folder.resolve(filename)).GET(), missingOk = true)

    private fun send(builder: HttpRequest.Builder, missingOk: Boolean = false): String? {
        val request = builder.header("Authorization", accessToken.authorizationHeader()).build()
        val response = client.send(request, HttpResponse.BodyHandlers.ofString())
        val status = response.statusCode()
        return when {
            status in 200..299 -> response.body()
            status == 404 && missingOk -> null
            status >= 500 || status == 429 -> throw IOException("${request.method()} ${request.uri()} answered $status")
            else -> error("${request.method()} ${request.uri()} answered $status: ${response.body()}")
        }
    }
}
