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

import software.dratevex.publish.gcp.GcloudAccessToken
import software.dratevex.publish.security.auth.AccessToken

/**
 * Uploads the Maven artifact set to GCP Artifact Registry using a [GcloudAccessToken] minted when
 * the task runs. Wired as `publishTo<Name>Repository` for every repository that
 * [PublishPlugin.usesGcloud] classifies as a GCP registry. Repos on `pkg.dev` configured with
 * static credentials are NOT routed here — they flow through [PublishToCustomMavenTask].
 *
 * gcloud settings such as `gcp.impersonateServiceAccount` are read as Gradle properties.
 */
@DisableCachingByDefault(because = "Uploading to GCP Artifact Registry is a network side-effect, not a deterministic transform — caching has no semantic meaning")
public abstract class PublishToGcpTask : DefaultTask(), ArtifactInputProperties {

    /**
     * Gradle injects this factory, so Gradle properties are read when the task runs rather than
     * captured at configuration time.
     */
    @get:Inject
    public abstract val providers: ProviderFactory

    /** Artifact Registry repository URL (e.g. `https://us-central1-maven.pkg.dev/project/repo/`). */
    @get:Internal
    public abstract val registryUrl: Property<String>

    @TaskAction
    public fun publish() {
        val baseUri = URI(registryUrl.get())
        // The token is minted on each run, inside the task action. Each gcloud setting resolves to
        // null when its Gradle property is not set.
        val token: AccessToken = GcloudAccessToken.fromProperties { providers.gradleProperty(it).orNull }
        val publication = publicationDescriptor()
        publishAllArtifacts(
            root = baseUri,
            accessToken = token,
            publication = publication,
            inputs = this,
            logger = logger,
        )
    }

    public companion object {
        internal fun register(
            project: Project,
            taskName: String,
            repository: MavenArtifactRepository,
            tasks: PublicationTasks,
        ): TaskProvider<PublishToGcpTask> =
            project.tasks.register(taskName, PublishToGcpTask::class.java) { t ->
                t.group = "publishing"
                t.description =
                    "Publish JAR + POM + .module + checksums + signatures to the '${repository.name}' Maven repository via a gcloud-minted Bearer token. Configure gcp.gcloud.executable / gcp.impersonateServiceAccount to tune the gcloud call."
                tasks.wireInto(t)
                // Only the URL is copied from the repository. Authentication comes entirely from
                // the gcloud token, so any credentials on the repository are not used here.
                t.registryUrl.set(repository.url.toString())
            }
    }
}
