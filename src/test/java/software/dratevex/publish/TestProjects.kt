package software.dratevex.publish

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import software.dratevex.publish.example.loadProject

/**
 * A java-library project named after [dir], with one class, the plugin applied as a build applies
 * it, an api dependency on opentest4j (from this machine's Maven repository) and [build] appended
 * to its build.gradle; `GROUP=org.example`, `VERSION_NAME=1.0` and [properties] are its Gradle properties.
 */
internal fun javaProject(dir: Path, properties: Map<String, String> = emptyMap(), build: String = ""): Project {
    Files.createDirectories(dir.resolve("src/main/java/lib"))
    Files.writeString(dir.resolve("src/main/java/lib/Lib.java"), "package lib;\n\n/** A class. */\npublic class Lib {\n}\n")
    val mavenRepository = Path.of(System.getProperty("user.home"), ".m2/repository").toUri()
    Files.writeString(
        dir.resolve("build.gradle"),
        """
        apply plugin: 'java-library'
        apply plugin: 'software.dratevex.publish'
        repositories { maven { url = '$mavenRepository' } }
        dependencies { api 'org.opentest4j:opentest4j:1.3.0' }
        $build
        """,
    )
    return loadProject(dir.toFile(), mapOf("GROUP" to "org.example", "VERSION_NAME" to "1.0") + properties)
}

/** Resolves [notation], without its dependencies, from the Maven repository at [url] as a Gradle consumer does; gives the files' names. */
internal fun resolveFrom(dir: Path, url: String, notation: String): List<String> {
    val consumer = ProjectBuilder.builder().withProjectDir(dir.toFile()).withGradleUserHomeDir(dir.resolve("home").toFile()).build()
    consumer.repositories.maven {
        it.url = URI(url)
        it.isAllowInsecureProtocol = true
    }
    val configuration = consumer.configurations.create("consumer") { it.isTransitive = false }
    consumer.dependencies.add("consumer", notation)
    return configuration.resolve().map { it.name }
}

/** stubs/RepositoryServer.java, started as the README says on a free port, its request lines collected. */
internal class StubServer(val root: Path, vararg options: String) : AutoCloseable {
    private val process = ProcessBuilder(
        listOf(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/RepositoryServer.java")
            + listOf("--root", root.toString(), "--port", "0", "--user", "deployer", "--password", "secret") + options,
    ).redirectErrorStream(true).start()

    val requests = CopyOnWriteArrayList<String>()

    /** The server's root URL on 127.0.0.1. */
    val url: String

    init {
        val output = process.inputStream.bufferedReader()
        url = Regex("http://\\S+/").find(output.readLine())!!.value
        thread(isDaemon = true) { output.forEachLine { requests += it } }
    }

    override fun close() {
        process.destroy()
    }
}
