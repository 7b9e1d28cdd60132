package software.dratevex.publish

import kotlin.concurrent.thread

/**
 * Runs [command] with [input] on its standard input and returns its standard output. Input and
 * both outputs are streamed on their own threads, so a large file cannot deadlock the pipes; a
 * non-zero exit fails with the command's standard error.
 */
internal fun runCommand(command: List<String>, input: ByteArray = ByteArray(0)): ByteArray {
    val process = ProcessBuilder(command).start()
    var stderr = ByteArray(0)
    val errorReader = thread { stderr = process.errorStream.readAllBytes() }
    // A command that exits without reading all of its input closes the pipe; its exit code tells.
    thread { runCatching { process.outputStream.use { it.write(input) } } }
    val stdout = process.inputStream.readAllBytes()
    errorReader.join()
    val exitCode = process.waitFor()
    check(exitCode == 0) { "${command.first()} exited with $exitCode: ${String(stderr).trim()}" }
    return stdout
}
