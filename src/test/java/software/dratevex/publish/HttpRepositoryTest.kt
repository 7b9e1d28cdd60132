/*
 * Publishes through the plugin's Gradle tasks to the local repository server and checks what lands
 * in its folder and in its request log. Each test starts a StubServer over a temporary folder and
 * closes it through use, so the server process ends even when an assertion fails. The server's
 * request lines, "METHOD URI STATUS", are how these tests see retries, refused credentials and
 * whether any request was sent at all.
 */
package software.dratevex.publish

import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import software.dratevex.publish.example.runTasks

class HttpRepositoryTest {
    /**
     * The password goes into the build script as a Groovy literal: "secret" becomes password =
     * 'secret', while null becomes password = null, which leaves the credentials without a
     * password.
     */
    private fun companyProject(dir: Path, url: String, password: String? = "secret", version: String = "1.0") = javaProject(
        dir,
        mapOf("VERSION_NAME" to version),
        "publishing.repositories { maven { name = 'company'; url = '$url'; credentials { username = 'deployer'; password = ${password?.let { "'$it'" }} } } }",
    )

    @Test
    fun `publishes a release and a SNAPSHOT by HTTP Basic that a consumer resolves`(@TempDir tmp: Path) {
        StubServer(tmp.resolve("server")).use { server ->
            runTasks(companyProject(tmp.resolve("lib"), server.url), listOf("publishToCompanyRepository"))
            // resolveFrom does not follow dependencies, so the one file is the published jar.
            assertEquals(listOf("lib-1.0.jar"), resolveFrom(tmp.resolve("consumer"), server.url, "org.example:lib:1.0"))
            assertTrue(Files.exists(server.root.resolve("org/example/lib/1.0/lib-1.0.module.sha256")))

            // Two projects in separate folders publish the same SNAPSHOT version, so the metadata
            // should end at build number 2, as checked below.
            runTasks(companyProject(tmp.resolve("snapshot/lib"), server.url, version = "1.1-SNAPSHOT"), listOf("publishToCompanyRepository"))
            runTasks(companyProject(tmp.resolve("snapshot2/lib"), server.url, version = "1.1-SNAPSHOT"), listOf("publishToCompanyRepository"))
            // Resolving finds no file named lib-1.1-SNAPSHOT.jar: only the metadata's timestamp and build number lead to one.
            assertEquals(listOf("lib-1.1-SNAPSHOT.jar"), resolveFrom(tmp.resolve("snapshot-consumer"), server.url, "org.example:lib:1.1-SNAPSHOT"))
            val folder = server.root.resolve("org/example/lib/1.1-SNAPSHOT")
            val metadata = Files.readString(folder.resolve("maven-metadata.xml"))
            // The timestamp is set at publish time, so it is read back from the metadata rather
            // than predicted. The jar is then named with the base version 1.1, that timestamp and
            // the build number.
            val timestamp = Regex("<timestamp>(.+)</timestamp>").find(metadata)!!.groupValues[1]
            assertTrue(metadata.contains("<buildNumber>2</buildNumber>"), metadata)
            assertTrue(Files.exists(folder.resolve("lib-1.1-$timestamp-2.jar")))
        }
    }

    @Test
    fun `publishes to GCP Artifact Registry with a token from gcloud`(@TempDir tmp: Path) {
        // Hosts ending in this suffix take the GCP route, and the server URL is rewritten to
        // localhost so that it matches. The property is JVM-wide, so the finally block below
        // clears it for later tests.
        System.setProperty("software.dratevex.publish.gcp.hostSuffix", "localhost")
        try {
            StubServer(tmp.resolve("server")).use { server ->
                val url = server.url.replace("127.0.0.1", "localhost")
                // This repository has no credentials: the Authorization value has to come from the
                // gcloud executable given as a property, with a service account to impersonate.
                val project = javaProject(
                    tmp.resolve("lib"),
                    mapOf("gcp.gcloud.executable" to Path.of("stubs/gcloud").toAbsolutePath().toString(), "gcp.impersonateServiceAccount" to "ci@example.iam"),
                    "publishing.repositories { maven { name = 'registry'; url = '$url' } }",
                )
                runTasks(project, listOf("publishToRegistryRepository"))
                assertTrue(Files.exists(server.root.resolve("org/example/lib/1.0/lib-1.0.jar")))
            }
        } finally {
            System.clearProperty("software.dratevex.publish.gcp.hostSuffix")
        }
    }

    @Test
    fun `missing credentials fail before any request`(@TempDir tmp: Path) {
        StubServer(tmp.resolve("server")).use { server ->
            val e = assertThrows(IllegalStateException::class.java) {
                // A null password leaves the credentials incomplete. The failure's cause names
                // credentials.password, and the empty request log shows it came before any upload.
                runTasks(companyProject(tmp.resolve("lib"), server.url, password = null), listOf("publishToCompanyRepository"))
            }
            assertTrue(e.cause!!.message!!.contains("credentials.password"), e.cause!!.message)
            assertEquals(emptyList<String>(), server.requests)
        }
    }

    @Test
    fun `a 500 is retried and a 401 is not`(@TempDir tmp: Path) {
        // --fail 1 makes the server answer 500 to the first PUT only.
        StubServer(tmp.resolve("server"), "--fail", "1").use { server ->
            runTasks(companyProject(tmp.resolve("lib"), server.url), listOf("publishToCompanyRepository"))
            // Dropping the status from the 500 line gives the request itself: "PUT /x 500" gives
            // "PUT /x". Finding the same line with 201 proves it was sent again and stored.
            val failed = server.requests.single { it.endsWith(" 500") }.removeSuffix(" 500")
            assertTrue(server.requests.contains("$failed 201"), failed)
        }
        StubServer(tmp.resolve("server2")).use { server ->
            assertThrows(IllegalStateException::class.java) {
                // The server takes only deployer:secret, so every PUT gets a 401.
                runTasks(companyProject(tmp.resolve("lib2"), server.url, password = "wrong"), listOf("publishToCompanyRepository"))
            }
            assertTrue(server.requests.isNotEmpty() && server.requests.all { it.endsWith(" 401") }, "${server.requests}")
            // No repeated request line means a 401 is not retried, and no org folder means nothing
            // was stored.
            assertEquals(server.requests.size, server.requests.toSet().size, "a request was sent again")
            assertFalse(Files.exists(server.root.resolve("org")))
        }
    }
}
