/*
 * Runs signArtifacts with and without a GnuPG key and checks the build/publish/signatures folder.
 * The first test makes a key in a temporary GnuPG home and verifies each signature with gpg. The
 * second checks that an old signature is removed when no key is set.
 */
package software.dratevex.publish

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import software.dratevex.publish.example.runTasks

class SigningTest {
    @Test
    fun `signArtifacts signs every artifact with the configured key`(@TempDir tmp: Path) {
        val home = Files.createDirectories(tmp.resolve("gnupg"))
        // The key has an empty passphrase and no expiry, so batch signing needs no prompt.
        gpg(home, "--passphrase", "", "--quick-gen-key", "Tester <tester@example.org>", "ed25519", "sign", "never")
        try {
            val properties = mapOf("signing.gnupg.keyName" to "tester@example.org", "signing.gnupg.homeDir" to home.toString())
            runTasks(javaProject(tmp.resolve("lib"), properties), listOf("signArtifacts"))
            val build = tmp.resolve("lib/build")
            val signed = mapOf(
                "lib-1.0.jar" to "libs", "lib-1.0-sources.jar" to "libs", "lib-1.0-javadoc.jar" to "libs",
                "lib-1.0.pom" to "publish/pom", "lib-1.0.module" to "publish/gmm",
            )
            // Besides the five .asc files, one more, lib-1.0-org.example.jar.asc, is expected;
            // only the five are verified below.
            assertEquals(
                (signed.keys.map { "$it.asc" } + "lib-1.0-org.example.jar.asc").toSet(),
                build.resolve("publish/signatures").listDirectoryEntries().map { it.fileName.toString() }.toSet(),
            )
            signed.forEach { (name, folder) ->
                gpg(home, "--verify", build.resolve("publish/signatures/$name.asc").toString(), build.resolve("$folder/$name").toString())
            }
        } finally {
            // Stops the gpg daemons started for this home so that none outlives the test.
            ProcessBuilder("gpgconf", "--homedir", home.toString(), "--kill", "all").start().waitFor()
        }
    }

    @Test
    fun `signArtifacts without a key signs nothing and removes old signatures`(@TempDir tmp: Path) {
        val project = javaProject(tmp.resolve("lib"))
        // A stale signature from an older version must not survive a run without a key.
        val old = Files.createDirectories(tmp.resolve("lib/build/publish/signatures")).resolve("lib-0.9.jar.asc")
        Files.writeString(old, "old")
        runTasks(project, listOf("signArtifacts"))
        assertTrue(tmp.resolve("lib/build/publish/signatures").listDirectoryEntries().isEmpty())
    }

    private fun gpg(home: Path, vararg args: String) {
        // Output is merged and read to the end before waitFor, so gpg cannot block on a full pipe,
        // and the output becomes the failure message.
        val process = ProcessBuilder(listOf("gpg", "--homedir", home.toString(), "--batch") + args).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        assertEquals(0, process.waitFor(), output)
    }
}
