package software.dratevex.publish.security.signing

import java.nio.file.Path
import software.dratevex.publish.runCommand

/** Signs with the GnuPG [executable] as [keyName], in [homeDir] when it is set. */
class GpgSigner(
    private val executable: String,
    private val keyName: String,
    private val homeDir: Path?,
) : Signer {
    override fun sign(bytes: ByteArray): ByteArray {
        val home = homeDir?.let { listOf("--homedir", it.toString()) }.orEmpty()
        return runCommand(
            listOf(executable) + home + listOf("--batch", "--yes", "--armor", "--detach-sign", "--local-user", keyName),
            bytes,
        )
    }
}
