/*
 * Renders POM XML files for a publication from its descriptor file and two dependency lists. The
 * companion's register wires the task: it takes the descriptor from the read-publication task's
 * output and fills both lists through providers, so configurations are read only when the inputs
 * are queried. At execution, generate reads the single descriptor, creates the output directory
 * and writes one .pom per coordinates entry from renderPoms. API entries come from declared
 * dependencies tagged compile, and runtime entries from resolved artifacts tagged runtime.
 */
package software.dratevex.publish

import java.nio.file.Files
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.artifacts.ResolvedArtifact
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.ProjectLayout
import org.gradle.api.provider.ListProperty
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.TaskProvider
import org.gradle.work.DisableCachingByDefault
import software.dratevex.publish.pom.PomDependency

@DisableCachingByDefault(
    because = "POM rendering is cheap relative to upload-cache lookup; caching has no payoff here",
)
abstract class GenerateMavenPomTask : DefaultTask() {
    @get:Inject
    abstract val layout: ProjectLayout

    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val publicationSource: ConfigurableFileCollection

    @get:Input
    abstract val apiDependencies: ListProperty<PomDependency>

    @get:Input
    abstract val runtimeDependencies: ListProperty<PomDependency>

    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    init {
        // Unless configured otherwise, output goes to publish/pom under the build directory.
        outputDir.convention(layout.buildDirectory.dir("publish/pom"))
    }

    @TaskAction
    fun generate() {
        // singleFile throws unless the descriptor tree holds exactly one file.
        val publication = PublicationFile.read(publicationSource.asFileTree.singleFile.toPath())
        val dir = outputDir.get().asFile.toPath().also { Files.createDirectories(it) }
        val api = apiDependencies.get()
        val runtime = runtimeDependencies.get()
        // Each file is named from the coordinates' baseName, and writeString replaces any existing
        // file with that name.
        publication.renderPoms(api, runtime).forEach { (coordinates, xml) ->
            Files.writeString(dir.resolve("${coordinates.baseName}.pom"), xml)
        }
    }

    companion object {
        /**
         * Registers the POM emitter. Dependency coordinates are read lazily
         * from the project's `api` and `runtimeClasspath` configurations.
         */
        fun register(
            project: Project,
            readPublicationTask: TaskProvider<ReadPublicationTask>,
        ): TaskProvider<GenerateMavenPomTask> =
            project.tasks.register("generateMavenPom", GenerateMavenPomTask::class.java) { task ->
                task.group = "publishing"
                task.description = "Render POM XML (and plugin marker POM, if applicable) to build/publish/pom/."
                task.publicationSource.from(readPublicationTask)
                task.apiDependencies.set(project.provider { declaredDependencies(project, "api") })
                task.runtimeDependencies.set(project.provider { resolveDependencies(project, "runtimeClasspath") })
            }

        /**
         * A missing configuration yields an empty list. Dependencies with no group or no version
         * are dropped, and among duplicates with the same group:artifact only the first is kept.
         */
        internal fun declaredDependencies(project: Project, configurationName: String): List<PomDependency> =
            project.configurations.findByName(configurationName)?.allDependencies.orEmpty()
                .filter { it.group != null && it.version != null }
                .map { PomDependency(it.group!!, it.name, it.version!!, "compile") }
                .distinctBy { "${it.groupId}:${it.artifactId}" }

        /**
         * Querying resolvedConfiguration resolves the configuration. A module with several
         * resolved artifacts collapses to a single entry through distinctBy on group:artifact.
         */
        internal fun resolveDependencies(project: Project, configurationName: String): List<PomDependency> =
            project.configurations.findByName(configurationName)?.resolvedConfiguration?.resolvedArtifacts
                .orEmpty().map(::toPomDependency).distinctBy { "${it.groupId}:${it.artifactId}" }

        private fun toPomDependency(artifact: ResolvedArtifact): PomDependency {
            val id = artifact.moduleVersion.id
            return PomDependency(id.group, id.name, id.version, "runtime")
        }
    }
}
