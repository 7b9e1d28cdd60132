package software.dratevex.publish

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest

/** What a [Publisher] uploads: one or more named files. */
interface Artifact {
    val files: List<SingleArtifact>
}

/** An [Artifact] that is one file: its [filename] in the repository and its bytes. */
interface SingleArtifact : Artifact {
    val filename: String

    fun bytes(): ByteArray

    override val files: List<SingleArtifact> get() = listOf(this)
}

class FileArtifact(override val filename: String, val path: Path) : SingleArtifact {
    override fun bytes(): ByteArray = Files.readAllBytes(path)
}

class TextArtifact(override val filename: String, val text: String) : SingleArtifact {
    override fun bytes(): ByteArray = text.toByteArray(Charsets.UTF_8)
}

/** [single], followed by its `.md5`, `.sha1`, `.sha256` and `.sha512` checksum files. */
class ChecksummedArtifact(val single: SingleArtifact) : Artifact {
    override val files: List<SingleArtifact>
        get() {
            val bytes = single.bytes()
            return listOf(single) + CHECKSUMS.map { (extension, algorithm) ->
                TextArtifact("${single.filename}.$extension", hexDigest(algorithm, bytes))
            }
        }

    private companion object {
        val CHECKSUMS = listOf("md5" to "MD5", "sha1" to "SHA-1", "sha256" to "SHA-256", "sha512" to "SHA-512")
    }
}

/** The lowercase hex [algorithm] digest of [bytes]. */
internal fun hexDigest(algorithm: String, bytes: ByteArray): String =
    MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }
