package software.dratevex.publish

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.repositories.ArtifactRepository
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.plugins.PublishingPlugin
import org.gradle.api.tasks.bundling.Jar

/**
 * Umbrella plugin for publishing artifacts to GCP Artifact Registry, Maven Central /
 * Sonatype Central Portal, or any other Maven 2-layout HTTP repository.
 *
 * The publish task depends on which repository a URL points at:
 * - `https://<region>-maven.pkg.dev/...` → gcloud-minted Bearer token via [software.dratevex.publish.gcp.GcloudAccessToken].
 * - `https://central.sonatype.com` → the task is `PublishToMavenCentralTask`.
 * - Anything else → HTTP Basic via [publishing.repositories] credentials; task is `PublishToCustomMavenTask`.
 */
public class PublishPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.pluginManager.apply(PublishingPlugin::class.java)

        // The local repository is chosen once, when the plugin is applied: the `maven.repo.local`
        // system property first, then the `M2_REPO` environment variable, then `~/.m2/repository`
        // under `user.home`.
        val m2Repo: String = System.getProperty("maven.repo.local")
            ?: System.getenv("M2_REPO")
            ?: (System.getProperty("user.home") + "/.m2/repository")

        // Wiring waits until the `java` plugin is applied (or runs at once if it already is),
        // because the `jar` task and the `main` source set exist only then.
        project.pluginManager.withPlugin("java") {
            val jarTask = project.tasks.named("jar", Jar::class.java)
            val sources = PublishSourcesTask.register(project)
            val javadoc = PublishJavadocTask.register(project)
            val classifiedJarTasks = listOf(sources, javadoc)

            val readPublication = ReadPublicationTask.register(project)
            val generatePom = GenerateMavenPomTask.register(project, readPublication)
            val generateGmm = GenerateModuleMetadataTask.register(
                project = project,
                readPublicationTask = readPublication,
                apiDependencies = project.provider { GenerateMavenPomTask.declaredDependencies(project, "api") },
                runtimeDependencies = project.provider { GenerateMavenPomTask.resolveDependencies(project, "runtimeClasspath") },
                jarTask = jarTask,
                classifiedJarTasks = classifiedJarTasks,
            )
            val sign = SignArtifactsTask.register(
                project = project,
                jarTask = jarTask,
                classifiedJarTasks = classifiedJarTasks,
                generatePomTask = generatePom,
                generateGmmTask = generateGmm,
                readPublicationTask = readPublication,
            )

            val tasks = PublicationTasks(
                jarTask = jarTask,
                classifiedJarTasks = classifiedJarTasks,
                generatePomTask = generatePom,
                generateGmmTask = generateGmm,
                signTask = sign,
                readPublicationTask = readPublication,
            )

            // A task named `publishToMavenLocal` may already exist, and registering a second task
            // with the same name fails, so local tasks are added only when none exists.
            if (project.tasks.findByName("publishToMavenLocal") == null) {
                val toMavenLocal = PublishToMavenLocalTask.register(project, tasks, m2Repo)
                WriteMavenMetadataTask.register(project, readPublication, toMavenLocal, m2Repo)
            }

            // `all` also runs for repositories declared after this plugin is applied, so they
            // still get a publish task.
            project.extensions.getByType(PublishingExtension::class.java)
                .repositories
                .withType(MavenArtifactRepository::class.java)
                .all { repo ->
                    if (repo.url.scheme == "file") return@all
                    val taskName = publishTaskNameFor(repo)
                    // Order matters: the GCP check runs first, so a `pkg.dev` repository with full
                    // static credentials falls through to the HTTP Basic task.
                    when {
                        usesGcloud(repo) -> PublishToGcpTask.register(project, taskName, repo, tasks)
                        usesCentralPortal(repo) -> PublishToMavenCentralTask.register(project, taskName, repo, tasks)
                        else -> PublishToCustomMavenTask.register(project, taskName, repo, tasks)
                    }
                }
        }

        // This runs after the build script, so `GROUP` and `VERSION_NAME` override values set
        // there. A missing property leaves the project value unchanged.
        project.afterEvaluate {
            it.findProperty("GROUP")?.toString()?.let { v -> it.group = v }
            it.findProperty("VERSION_NAME")?.toString()?.let { v -> it.version = v }
        }
    }

    /**
     * Routes a repository to [PublishToGcpTask] when it looks like GCP Artifact Registry
     * (host ends with the configured suffix, default `.pkg.dev`), else falls back to
     * [PublishToCustomMavenTask]. The gcloud token is used unless both a static username and password are set.
     */
    private fun usesGcloud(repo: MavenArtifactRepository): Boolean {
        val hostSuffix = System.getProperty("software.dratevex.publish.gcp.hostSuffix") ?: ".pkg.dev"
        val host = repo.url.host.orEmpty()
        if (!host.endsWith(hostSuffix)) return false
        // If reading the credentials fails, the repository counts as having none, so the gcloud
        // token is used.
        val creds = runCatching { repo.credentials }.getOrNull() ?: return true
        return creds.username.isNullOrBlank() || creds.password.isNullOrBlank()
    }

    /**
     * Routes a repository to [PublishToMavenCentralTask] when its host ends with the configured
     * suffix (default `central.sonatype.com`), else falls back to [PublishToCustomMavenTask].
     */
    private fun usesCentralPortal(repo: MavenArtifactRepository): Boolean {
        val centralHostSuffix = System.getProperty("software.dratevex.publish.mavenCentral.hostSuffix") ?: "central.sonatype.com"
        val host = repo.url.host.orEmpty()
        return host.endsWith(centralHostSuffix)
    }

    private fun publishTaskNameFor(repo: ArtifactRepository): String {
        // Only the first character is uppercased. For example, repository `myRepo` gives task
        // `publishToMyRepoRepository`.
        val capitalized = repo.name.replaceFirstChar { it.uppercaseChar() }
        return "publishTo${capitalized}Repository"
    }
}
