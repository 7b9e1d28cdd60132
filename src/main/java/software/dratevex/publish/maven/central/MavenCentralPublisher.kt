/*
 * Chooses how a module reaches Maven Central from whether its version is a snapshot. A snapshot
 * goes through SnapshotPublisher file by file. A release zips all its files under their repository
 * paths, wraps the zip by hand as a one-part multipart form, and POSTs it to the Portal's upload
 * endpoint in one request. The trimmed response body is then logged as the deployment.
 */
package software.dratevex.publish.maven.central

import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.gradle.api.logging.Logging
import software.dratevex.publish.Coordinates
import software.dratevex.publish.Publisher
import software.dratevex.publish.http.SnapshotPublisher
import software.dratevex.publish.security.auth.BasicAuthAccessToken

/**
 * A SNAPSHOT goes to [snapshotsUrl] file by file with HTTP Basic; a release goes to the Portal at
 * [portalUrl] as one bundle, published at once when [autoPublish], else left for the user to publish.
 */
fun mavenCentralPublisherFor(
    coordinates: Coordinates,
    portalUrl: URI,
    snapshotsUrl: URI,
    username: String,
    password: String,
    autoPublish: Boolean,
): Publisher =
    if (coordinates.isSnapshot) {
        SnapshotPublisher(snapshotsUrl, coordinates, BasicAuthAccessToken(username, password))
    } else {
        Publisher { artifacts ->
            val bundle = ByteArrayOutputStream()
            // Closing the zip writes its central directory, so the bundle's bytes are read only
            // after this block ends.
            ZipOutputStream(bundle).use { zip ->
                artifacts.flatMap { it.files }.forEach {
                    // For org.example:greeting:1.0, the jar's entry is
                    // org/example/greeting/1.0/greeting-1.0.jar.
                    zip.putNextEntry(ZipEntry("${coordinates.path}/${it.filename}"))
                    zip.write(it.bytes())
                }
            }
            // A random UUID makes it unlikely that the boundary text also occurs in the zip bytes.
            val boundary = "bundle-${UUID.randomUUID()}"
            val body = ByteArrayOutputStream().apply {
                write(
                    ("--$boundary\r\nContent-Disposition: form-data; name=\"bundle\"; filename=\"${coordinates.baseName}.zip\"\r\n" +
                        "Content-Type: application/octet-stream\r\n\r\n").toByteArray(),
                )
                write(bundle.toByteArray())
                write("\r\n--$boundary--\r\n".toByteArray())
            }
            val publishingType = if (autoPublish) "AUTOMATIC" else "USER_MANAGED"
            // The path is resolved by URI rules, so a portalUrl whose path lacks a trailing slash
            // loses its last segment.
            val request = HttpRequest.newBuilder(portalUrl.resolve("api/v1/publisher/upload?publishingType=$publishingType"))
                .header("Authorization", "Bearer " + BasicAuthAccessToken(username, password).encodedCredentials)
                .header("Content-Type", "multipart/form-data; boundary=$boundary")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                .build()
            val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
            // A failed upload throws IllegalStateException, not IOException, so a retrying wrapper
            // does not try it again.
            check(response.statusCode() in 200..299) {
                "Portal upload to ${request.uri()} failed with ${response.statusCode()}: ${response.body()}"
            }
            Logging.getLogger("software.dratevex.publish.maven.central")
                .lifecycle("Uploaded $coordinates to Maven Central as deployment ${response.body().trim()} ($publishingType)")
        }
    }
