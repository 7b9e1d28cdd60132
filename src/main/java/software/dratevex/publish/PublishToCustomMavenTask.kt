package software.dratevex.publish

import java.net.URI

import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.TaskProvider
import org.gradle.work.DisableCachingByDefault

import software.dratevex.publish.security.auth.AccessToken
import software.dratevex.publish.security.auth.BasicAuthAccessToken

/**
 * Uploads the Maven artifact set to any Maven 2-layout HTTP repository with HTTP Basic
 * authentication, pulling credentials straight from the named [publishing.repositories] entry.
 * Wired as `publishTo<Name>Repository` for **every** non-Sonatype, non-GCP repository.
 *
 * For a github.com Maven repo, the recipe is:
 * ```kotlin
 * publishing.repositories {
 *   maven {
 *     name = "GitHubPackages"
 *     url = uri("https://maven.pkg.github.com/<user>/<repo>")
 *     credentials {
 *       username = providers.gradleProperty("gpr.user").orNull ?: providers.environmentVariable("GITHUB_ACTOR").get()
 *       password = providers.gradleProperty("gpr.key").orNull   ?: providers.environmentVariable("GITHUB_TOKEN").get()
 *     }
 *   }
 * }
 * ```
 * → runs `publishToGitHubPackagesRepository`.
 *
 * Credentials on the [MavenArtifactRepository] are wired in at registration time, so the task
 * itself just deploys. If `username` or `password` is missing/blank at upload time, the task
 * fails with a clear message instead of firing unauthenticated requests.
 */
@DisableCachingByDefault(because = "Uploading to a remote Maven repository is a network side-effect, not a deterministic transform — caching has no semantic meaning")
public abstract class PublishToCustomMavenTask : DefaultTask(), ArtifactInputProperties {

    @get:Internal
    public abstract val repositoryUrl: Property<String>

    @get:Internal
    public abstract val repositoryUsername: Property<String>

    @get:Internal
    public abstract val repositoryPassword: Property<String>

    @TaskAction
    public fun publish() {
        // A malformed URL string makes `URI` throw here, before any upload starts.
        val baseUri = URI(repositoryUrl.get())
        val username = repositoryUsername.orNull
        val password = repositoryPassword.orNull
        // Both values must be non-blank. Otherwise `require` fails the task with an
        // `IllegalArgumentException` before any request is sent. The message names the repository
        // and URL but not the credentials.
        require(!username.isNullOrBlank() && !password.isNullOrBlank()) {
            "credentials.username and credentials.password must both be configured for " +
                "the '$name' repository (url=$baseUri). HTTP Basic auth cannot be derived " +
                "from empty credentials."
        }
        val token: AccessToken = BasicAuthAccessToken(username, password)
        val publication = publicationDescriptor()
        // The task passes itself as `inputs` because it implements `ArtifactInputProperties`.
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
        ): TaskProvider<PublishToCustomMavenTask> =
            project.tasks.register(taskName, PublishToCustomMavenTask::class.java) { t ->
                t.group = "publishing"
                t.description =
                    "Publish JAR + POM + .module + checksums + signatures to the '${repository.name}' Maven repository via HTTP Basic from publishing.repositories."
                tasks.wireInto(t)
                // The URL and credentials are copied when the task is configured, not read from
                // the repository at upload time.
                t.repositoryUrl.set(repository.url.toString())
                val creds = repository.credentials
                // A null username or password leaves the property unset. Configuration still
                // succeeds, and the check in `publish` reports the problem when the task runs.
                creds.username?.let { t.repositoryUsername.set(it) }
                creds.password?.let { t.repositoryPassword.set(it) }
            }
    }
}
