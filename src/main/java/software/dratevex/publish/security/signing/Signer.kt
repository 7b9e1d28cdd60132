package software.dratevex.publish.security.signing

/** Makes the armored detached signature of some bytes. */
interface Signer {
    fun sign(bytes: ByteArray): ByteArray
}
