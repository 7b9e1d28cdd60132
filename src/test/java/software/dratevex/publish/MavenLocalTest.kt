/*
 * Covers the local Maven repository output and the two wrappers that any Publisher can take. The
 * first two tests check the files and the maven-metadata-local.xml written by publishToMavenLocal
 * and MavenMetadata. The last two drive retrying and parallelized with lambdas that count calls or
 * record names, so they need no repository.
 */
package software.dratevex.publish

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import software.dratevex.publish.example.runTasks
import software.dratevex.publish.maven.local.MavenMetadata

class MavenLocalTest {
    @Test
    fun `publishToMavenLocal writes the Maven layout with checksums, then the metadata`(@TempDir tmp: Path) {
        val repository = tmp.resolve("m2")
        // The property is set only while the project loads and is cleared in finally. The files
        // below are still found under it, so the location is taken at load time.
        System.setProperty("maven.repo.local", repository.toString())
        val project = try {
            javaProject(tmp.resolve("lib"))
        } finally {
            System.clearProperty("maven.repo.local")
        }
        runTasks(project, listOf("publishToMavenLocal"))
        val dir = repository.resolve("org/example/lib/1.0")
        // Each of the five files has a .sha1 and a .sha512, each holding the hex digest of the
        // file's bytes.
        for (name in listOf("lib-1.0.jar", "lib-1.0.pom", "lib-1.0.module", "lib-1.0-sources.jar", "lib-1.0-javadoc.jar")) {
            val bytes = Files.readAllBytes(dir.resolve(name))
            assertEquals(hexDigest("SHA-1", bytes), Files.readString(dir.resolve("$name.sha1")), name)
            assertEquals(hexDigest("SHA-512", bytes), Files.readString(dir.resolve("$name.sha512")), name)
        }
        assertTrue(Files.readString(repository.resolve("org/example/lib/maven-metadata-local.xml")).contains("<version>1.0</version>"))
    }

    @Test
    fun `maven-metadata-local keeps the versions written before`(@TempDir tmp: Path) {
        // Writing 1.1-SNAPSHOT twice lists it only once, and the versions keep the order in which
        // they were first written.
        MavenMetadata.writeForCoordinates(Coordinates("org.example", "lib", "1.0"), tmp)
        MavenMetadata.writeForCoordinates(Coordinates("org.example", "lib", "1.1-SNAPSHOT"), tmp)
        MavenMetadata.writeForCoordinates(Coordinates("org.example", "lib", "1.1-SNAPSHOT"), tmp)
        val metadata = Files.readString(tmp.resolve("org/example/lib/maven-metadata-local.xml"))
        assertEquals(listOf("1.0", "1.1-SNAPSHOT"), Regex("<version>(.+)</version>").findAll(metadata).map { it.groupValues[1] }.toList())
        // latest is the newest version, SNAPSHOT included, while release skips the SNAPSHOT and
        // stays at 1.0.
        assertTrue(metadata.contains("<latest>1.1-SNAPSHOT</latest>") && metadata.contains("<release>1.0</release>"), metadata)
    }

    @Test
    fun `retrying tries an IOException again, up to the attempts, and nothing else`() {
        // pauseMillis = 0 keeps the retries from waiting.
        val policy = RetryPolicy(attempts = 3, pauseMillis = 0)
        val calls = AtomicInteger()
        // Calls 1 and 2 throw and call 3 succeeds, so there are three calls and no exception.
        Publisher { if (calls.incrementAndGet() < 3) throw IOException("transient") }.retrying(policy).publish(emptyList())
        assertEquals(3, calls.get())
        calls.set(0)
        // When every call fails, the IOException is rethrown after the third attempt.
        assertThrows(IOException::class.java) { Publisher { calls.incrementAndGet(); throw IOException("down") }.retrying(policy).publish(emptyList()) }
        assertEquals(3, calls.get())
        calls.set(0)
        // error() throws an IllegalStateException, which is not retried, so there is only one
        // call.
        assertThrows(IllegalStateException::class.java) { Publisher { calls.incrementAndGet(); error("401") }.retrying(policy).publish(emptyList()) }
        assertEquals(1, calls.get())
    }

    @Test
    fun `parallelized publishes every artifact and rethrows a failure`() {
        val failure = IllegalStateException("b failed")
        val published = java.util.concurrent.ConcurrentLinkedQueue<String>()
        val artifacts = listOf("a", "b", "c", "d", "e").map { TextArtifact(it, it) }
        val thrown = assertThrows(IllegalStateException::class.java) {
            // The lambda relies on parallelized passing each artifact in a list of its own.
            Publisher { list ->
                val name = (list.single() as SingleArtifact).filename
                if (name == "b") throw failure
                published += name
            }.parallelized().publish(artifacts)
        }
        // The caller gets the very exception that b threw, not a wrapper, and a, c, d and e are
        // still published.
        assertSame(failure, thrown)
        assertEquals(setOf("a", "c", "d", "e"), published.toSet())
    }
}
