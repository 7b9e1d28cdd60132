/*
 * Publishes to Maven Central's Portal as served by the local repository server, both through the
 * plugin's task and through mavenCentralPublisherFor directly. The Portal host suffix is set to
 * localhost before each test and cleared after it, since System properties are shared by the whole
 * JVM. A release is checked to go up as one POST upload and a SNAPSHOT as plain PUTs, while
 * missing or wrong credentials must fail.
 */
package software.dratevex.publish

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import software.dratevex.publish.example.runTasks
import software.dratevex.publish.maven.central.mavenCentralPublisherFor

class MavenCentralTest {
    @BeforeEach
    fun routeLocalhostToThePortal() {
        System.setProperty("software.dratevex.publish.mavenCentral.hostSuffix", "localhost")
    }

    @AfterEach
    fun clearRoute() {
        System.clearProperty("software.dratevex.publish.mavenCentral.hostSuffix")
    }

    private fun centralProject(dir: Path, url: String, properties: Map<String, String>, password: String = "secret") = javaProject(
        dir,
        properties,
        "publishing.repositories { maven { name = 'central'; url = '${url.replace("127.0.0.1", "localhost")}'; " +
            "credentials { username = 'deployer'; password = '$password' } } }",
    )

    @Test
    fun `a release lands as one bundle, published as MAVEN_CENTRAL_AUTO_PUBLISH says`(@TempDir tmp: Path) {
        StubServer(tmp.resolve("server")).use { server ->
            runTasks(centralProject(tmp.resolve("lib"), server.url, mapOf("MAVEN_CENTRAL_AUTO_PUBLISH" to "true")), listOf("publishToCentralRepository"))
            // The whole release is one request, and MAVEN_CENTRAL_AUTO_PUBLISH=true gives
            // publishingType=AUTOMATIC.
            assertEquals(listOf("POST /api/v1/publisher/upload?publishingType=AUTOMATIC 201"), server.requests)
            val dir = server.root.resolve("org/example/lib/1.0")
            // The server unzips the bundle under its root, so the files here are the bundle's
            // entries. The .md5 beside the POM must hold the POM's hex digest.
            assertEquals(hexDigest("MD5", Files.readAllBytes(dir.resolve("lib-1.0.pom"))), Files.readString(dir.resolve("lib-1.0.pom.md5")))
            assertTrue(Files.exists(dir.resolve("lib-1.0-sources.jar")))

            val coordinates = Coordinates("org.example", "other", "1.0")
            val portal = URI(server.url)
            // With autoPublish = false the same kind of upload is sent as USER_MANAGED.
            mavenCentralPublisherFor(coordinates, portal, portal, "deployer", "secret", autoPublish = false)
                .publish(listOf(TextArtifact("other-1.0.pom", "<project/>")))
            assertEquals("POST /api/v1/publisher/upload?publishingType=USER_MANAGED 201", server.requests.last())
            // The server compares the Bearer value with deployer:secret, so "wrong" gets a 401 and
            // an IllegalStateException even for an empty list.
            assertThrows(IllegalStateException::class.java) {
                mavenCentralPublisherFor(coordinates, portal, portal, "deployer", "wrong", autoPublish = false).publish(emptyList())
            }
        }
    }

    @Test
    fun `a SNAPSHOT lands file by file under repository maven-snapshots`(@TempDir tmp: Path) {
        StubServer(tmp.resolve("server")).use { server ->
            runTasks(centralProject(tmp.resolve("lib"), server.url, mapOf("VERSION_NAME" to "1.1-SNAPSHOT")), listOf("publishToCentralRepository"))
            val snapshots = server.url + "repository/maven-snapshots/"
            assertEquals(listOf("lib-1.1-SNAPSHOT.jar"), resolveFrom(tmp.resolve("consumer"), snapshots, "org.example:lib:1.1-SNAPSHOT"))
            // Only PUTs under repository/maven-snapshots/ and GETs may appear, so nothing goes to
            // the Portal's bundle endpoint.
            assertTrue(server.requests.all { it.startsWith("PUT /repository/maven-snapshots/") || it.startsWith("GET ") }, "${server.requests}")
        }
    }

    @Test
    fun `missing credentials fail before any request`(@TempDir tmp: Path) {
        StubServer(tmp.resolve("server")).use { server ->
            assertThrows(IllegalStateException::class.java) {
                // An empty password counts as missing: the task fails and the request log stays
                // empty.
                runTasks(centralProject(tmp.resolve("lib"), server.url, emptyMap(), password = ""), listOf("publishToCentralRepository"))
            }
            assertEquals(emptyList<String>(), server.requests)
        }
    }
}
