package software.dratevex.publish.gmm

import java.nio.file.Files
import java.nio.file.Path
import software.dratevex.publish.hexDigest

/** One entry of a Gradle Module Metadata variant's `files`. */
data class GmmFile(
    val name: String,
    val uri: String,
    val size: Long,
    val sha512: String,
    val sha256: String,
    val sha1: String,
    val md5: String,
) {
    companion object {
        /** Names the file after [path]'s file name and digests its bytes. */
        fun fingerprint(path: Path): GmmFile {
            val bytes = Files.readAllBytes(path)
            val name = path.fileName.toString()
            return GmmFile(
                name = name,
                uri = name,
                size = bytes.size.toLong(),
                sha512 = hexDigest("SHA-512", bytes),
                sha256 = hexDigest("SHA-256", bytes),
                sha1 = hexDigest("SHA-1", bytes),
                md5 = hexDigest("MD5", bytes),
            )
        }
    }
}
