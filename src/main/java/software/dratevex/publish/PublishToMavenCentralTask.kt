/*
 * Uploads a publication's artefacts to a Maven Central-style repository from a Gradle task. The
 * companion's register() copies the repository's URL and credentials into the task during
 * configuration. At execution, publish() normalises the portal URL and derives the snapshots URL
 * from it. It then reads the auto-publish flag, checks the credentials and gives each coordinate's
 * artefact list to its own publisher, one after another.
 */
package software.dratevex.publish

import java.net.URI
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.provider.Property
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.TaskProvider
import org.gradle.work.DisableCachingByDefault
import software.dratevex.publish.maven.central.mavenCentralPublisherFor

/**
 * Per-publication task that uploads every artefact to a Sonatype Central-protocol-shaped
 * Maven repo via the configured repository's URL and credentials. Releases go through the
 * Portal bundle upload, snapshots through per-file PUTs under `repository/maven-snapshots/`.
 */
@DisableCachingByDefault(
    because = "Uploading to Maven Central is a network side-effect, not a deterministic " +
        "transform — caching has no semantic meaning",
)
public abstract class PublishToMavenCentralTask : DefaultTask(), ArtifactInputProperties {

    /**
     * Abstract so that Gradle injects it; it is used only to read the auto-publish Gradle
     * property.
     */
    @get:Inject
    public abstract val providers: ProviderFactory

    /**
     * Marked Internal, so this URL and both credential properties stay out of the task's input
     * fingerprint.
     */
    @get:Internal
    public abstract val portalUrl: Property<String>

    @get:Internal
    public abstract val repositoryUsername: Property<String>

    @get:Internal
    public abstract val repositoryPassword: Property<String>

    /** Uploads every artefact to the configured Maven Central repository. */
    @TaskAction
    public fun publish() {
        val publication = publicationDescriptor()
        // The trailing slash matters for the resolve on the next line. A base path /api resolves
        // to /repository/maven-snapshots/, while /api/ resolves to
        // /api/repository/maven-snapshots/.
        val portal = normalizeTrailingSlash(URI(portalUrl.get()))
        val snapshotsUrl = portal.resolve("repository/maven-snapshots/")
        // An absent property means false. toBoolean ignores case, so true or TRUE enables it and
        // any other text, such as yes, leaves it off.
        val autoPublish = providers.gradleProperty("MAVEN_CENTRAL_AUTO_PUBLISH").orNull?.toBoolean() ?: false

        val username = repositoryUsername.orNull
        val password = repositoryPassword.orNull
        // This check runs before any upload, so a missing or blank token fails the task with
        // IllegalArgumentException and nothing is uploaded.
        require(!username.isNullOrBlank() && !password.isNullOrBlank()) {
            "credentials.username and credentials.password must both be configured with a " +
                "Sonatype Central Portal user token for the '$name' repository (portal=$portal). " +
                "Generate one at https://central.sonatype.com/account → 'Generate User Token'."
        }

        // Coordinates are published in turn. An exception stops the loop and leaves the earlier
        // coordinates already uploaded.
        aggregateArtifacts(publication).forEach { (coords, artifacts) ->
            mavenCentralPublisherFor(
                coordinates = coords,
                portalUrl = portal,
                snapshotsUrl = snapshotsUrl,
                username = username,
                password = password,
                autoPublish = autoPublish,
            ).publish(artifacts)
        }

        logger.lifecycle("Published ${publication.coordinates} to Maven Central ($portal)")
    }

    private fun normalizeTrailingSlash(uri: URI): URI =
        if (uri.toString().endsWith("/")) uri else URI("$uri/")

    /** Companion factory contributing the per-repo upload task to the build lifecycle. */
    public companion object {
        internal fun register(
            project: Project,
            taskName: String,
            repository: MavenArtifactRepository,
            tasks: PublicationTasks,
        ): TaskProvider<PublishToMavenCentralTask> =
            project.tasks.register(taskName, PublishToMavenCentralTask::class.java) { task ->
                task.group = "publishing"
                task.description = "Publish JAR + POM + .module + checksums + signatures to Sonatype " +
                    "Maven Central via the '${repository.name}' repository (release: Portal bundle " +
                    "upload; SNAPSHOT: per-file PUT to /repository/maven-snapshots/)."

                tasks.wireInto(task)
                task.portalUrl.set(repository.url.toString())
                // Null credentials leave the properties unset, so the error shows up at execution
                // in the require check rather than at configuration.
                repository.credentials.username?.let { task.repositoryUsername.set(it) }
                repository.credentials.password?.let { task.repositoryPassword.set(it) }
            }
    }
}
