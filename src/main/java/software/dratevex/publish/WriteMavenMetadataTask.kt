package software.dratevex.publish

import java.nio.file.Path

import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.provider.Property
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.TaskProvider
import org.gradle.work.DisableCachingByDefault

import software.dratevex.publish.maven.local.MavenMetadata

/**
 * Updates each coordinate's `maven-metadata-local.xml` after publishing.
 *
 * Declares task-finalization semantics: after [PublishToMavenLocalTask] completes, this task runs and writes
 * metadata for the just-published coordinates. Not cacheable because it deliberately writes to the local Maven
 * repository as a side effect.
 */
@DisableCachingByDefault(because = "Writing maven-metadata-local.xml is a filesystem side-effect, not a deterministic transform")
abstract class WriteMavenMetadataTask : DefaultTask() {
  @get:InputFiles
  @get:PathSensitive(PathSensitivity.RELATIVE)
  abstract val publicationSource: ConfigurableFileCollection

  /**
   * Internal keeps the repository root out of input fingerprinting.
   */
  @get:Internal
  abstract val mavenLocalRoot: Property<String>

  /** Registers the task and wires up finalization of [publishTask]. */
  companion object {
    fun register(
      project: Project,
      readPublicationTask: TaskProvider<ReadPublicationTask>,
      publishTask: TaskProvider<PublishToMavenLocalTask>,
      mavenLocalRoot: String,
    ): TaskProvider<WriteMavenMetadataTask> {
      val provider = project.tasks.register("writeMavenMetadata", WriteMavenMetadataTask::class.java) { task ->
        task.group = "publishing"
        task.description = "Update <groupPath>/<artifactId>/maven-metadata-local.xml with the version that was just installed."
        // Passing the task provider uses its outputs and adds an implicit dependency on it.
        task.publicationSource.from(readPublicationTask)
        task.mavenLocalRoot.set(mavenLocalRoot)
        task.dependsOn(publishTask)
      }
      // finalizedBy makes this run whenever publishing runs, even if only the publish task was
      // requested. The dependsOn above orders it after publishing when this task is requested
      // directly.
      publishTask.configure { it.finalizedBy(provider) }
      return provider
    }
  }

  @TaskAction
  fun write() {
    // singleFile throws unless the read task produced exactly one file, so an empty or multi-file
    // output fails the task here rather than writing partial metadata.
    val publication = PublicationFile.read(publicationSource.asFileTree.singleFile.toPath())
    val root = Path.of(mavenLocalRoot.get())
    publication.allCoordinates.forEach { coordinates ->
      MavenMetadata.writeForCoordinates(coordinates, root)
      logger.lifecycle("Updated $coordinates maven-metadata-local.xml under $root")
    }
  }
}
