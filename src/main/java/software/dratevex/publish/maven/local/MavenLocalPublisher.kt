package software.dratevex.publish.maven.local

import java.nio.file.Files
import java.nio.file.Path
import software.dratevex.publish.Artifact
import software.dratevex.publish.Coordinates
import software.dratevex.publish.Publisher

/** Writes every file of the artifacts into [coordinates]' folder of the Maven repository at [root]. */
class MavenLocalPublisher(private val root: Path, private val coordinates: Coordinates) : Publisher {
    override fun publish(artifacts: List<Artifact>) {
        val dir = Files.createDirectories(root.resolve(coordinates.path))
        artifacts.flatMap { it.files }.forEach { Files.write(dir.resolve(it.filename), it.bytes()) }
    }
}
