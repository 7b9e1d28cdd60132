/*
 * Copies each coordinate's artefact list into a local Maven repository tree from a Gradle task.
 * register() stores the root as a string, and publish() turns it into a Path only at execution.
 * Each coordinate gets its own MavenLocalPublisher, and these run one after another.
 */
package software.dratevex.publish

import java.nio.file.Path
import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.TaskProvider
import org.gradle.work.DisableCachingByDefault
import software.dratevex.publish.maven.local.MavenLocalPublisher

/**
 * Per-publication task that writes a Maven-Central-shaped tree (jar, POM, `.module`,
 * checksums, detached signatures) under the configured local Maven repository root.
 */
@DisableCachingByDefault(
    because = "Writing to ~/.m2 is a filesystem side-effect, not a deterministic transform " +
        "— caching has no semantic meaning",
)
public abstract class PublishToMavenLocalTask : DefaultTask(), ArtifactInputProperties {

    @get:Internal
    public abstract val mavenLocalRoot: Property<String>

    @TaskAction
    public fun publish() {
        val publication = publicationDescriptor()
        // A relative root resolves against the process working directory, not the project
        // directory.
        val localRoot = Path.of(mavenLocalRoot.get())
        // An exception from one publisher stops the loop, and coordinates written before it stay
        // on disk.
        aggregateArtifacts(publication).forEach { (coords, artifacts) ->
            MavenLocalPublisher(localRoot, coords).publish(artifacts)
        }
        logger.lifecycle("Published ${publication.coordinates} to $localRoot")
    }

    /** Companion factory contributing the per-publication task to the build lifecycle. */
    public companion object {
        internal fun register(
            project: Project,
            tasks: PublicationTasks,
            mavenLocalRoot: String,
        ): TaskProvider<PublishToMavenLocalTask> =
            project.tasks.register("publishToMavenLocal", PublishToMavenLocalTask::class.java) { task ->
                task.group = "publishing"
                task.description = "Publish JAR + POM + .module + checksums (+ signatures if signed) to Maven Local."

                tasks.wireInto(task)
                task.mavenLocalRoot.set(mavenLocalRoot)
            }
    }
}
