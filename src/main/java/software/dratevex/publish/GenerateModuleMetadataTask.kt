/*
 * Turns a publication description and built JARs into Gradle Module Metadata JSON files. The
 * register function builds the task from upstream task providers, so Gradle runs those tasks
 * first. The generate action reads the single publication file and fingerprints the primary and
 * classified JARs. It then hands these fingerprints to the publication's renderer and writes each
 * rendered JSON string to disk.
 */
package software.dratevex.publish

import java.nio.file.Files
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.ProjectLayout
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.bundling.Jar
import org.gradle.work.DisableCachingByDefault
import software.dratevex.publish.gmm.GmmFile
import software.dratevex.publish.pom.PomDependency

/**
 * Renders Gradle Module Metadata (`.module`) for the publication. Emits one
 * `<baseName>.module` file per coordinates rendered by [Publication.renderGmm].
 */
@DisableCachingByDefault(because = "GMM rendering is cheap relative to upload-cache lookup; caching has no payoff here")
abstract class GenerateModuleMetadataTask : DefaultTask() {
    @get:Inject
    abstract val layout: ProjectLayout

    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val publicationSource: ConfigurableFileCollection

    @get:Input
    abstract val apiDependencies: ListProperty<PomDependency>

    @get:Input
    abstract val runtimeDependencies: ListProperty<PomDependency>

    @get:InputFile
    @get:Classpath
    abstract val primaryJar: RegularFileProperty

    @get:InputFiles
    @get:Classpath
    abstract val classifiedJars: ConfigurableFileCollection

    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    init {
        // Output defaults to build/publish/gmm unless a caller sets outputDir.
        outputDir.convention(layout.buildDirectory.dir("publish/gmm"))
    }

    @TaskAction
    fun generate() {
        // singleFile fails the task unless the read-publication output holds exactly one file.
        val publication = PublicationFile.read(publicationSource.asFileTree.singleFile.toPath())
        val out = outputDir.get().asFile.toPath()
        Files.createDirectories(out)

        // The primary JAR is declared as `<rootCoordinates.baseName>-<rootCoordinates.groupId>.jar`
        // so the fingerprint filename in the .module is the declared filename — not the local
        // Gradle archive name. The fingerprint itself is computed from the actual JAR.
        val rootCoords = publication.coordinates
        // For example, baseName "core" and groupId "org.acme" give "core-org.acme.jar", used as
        // both name and uri.
        val declaredJarName = "${rootCoords.baseName}-${rootCoords.groupId}.jar"
        val primaryFile = GmmFile.fingerprint(primaryJar.get().asFile.toPath())
            .copy(name = declaredJarName, uri = declaredJarName)

        // Keys come from classifierFor, so two JARs with the same classifier collapse to the later
        // one.
        val classifiedFiles = classifiedJars
            .associate { classifierFor(it.name) to GmmFile.fingerprint(it.toPath()) }

        // Only "sources" and "javadoc" are passed on; any other classifier is dropped, and an
        // absent one becomes null.
        val artifacts = PublicationArtifacts(
            jar = primaryFile,
            sources = classifiedFiles["sources"],
            javadoc = classifiedFiles["javadoc"],
        )

        val rendered = publication.renderGmm(
            apiDependencies.get(),
            runtimeDependencies.get(),
            artifacts,
        )
        for ((coords, json) in rendered) {
            // Entries that share a baseName write to the same path, so the last one wins.
            val moduleFile = out.resolve("${coords.baseName}.module")
            Files.writeString(moduleFile, json)
        }
    }

    /**
     * Takes the text after the last hyphen, e.g. "core-1.0-javadoc.jar" gives "javadoc"; a name
     * without a hyphen yields the whole stem.
     */
    private fun classifierFor(filename: String): String =
        filename.removeSuffix(".jar").substringAfterLast('-')

    companion object {
        fun register(
            project: Project,
            readPublicationTask: TaskProvider<ReadPublicationTask>,
            apiDependencies: Provider<List<PomDependency>>,
            runtimeDependencies: Provider<List<PomDependency>>,
            jarTask: TaskProvider<Jar>,
            classifiedJarTasks: List<TaskProvider<out Jar>>,
        ): TaskProvider<GenerateModuleMetadataTask> =
            project.tasks.register("generateModuleMetadata", GenerateModuleMetadataTask::class.java) { task ->
                task.group = "publishing"
                task.description = "Render Gradle Module Metadata (.module) to build/publish/gmm/."
                // Passing the provider makes that task's outputs the input and adds a task
                // dependency.
                task.publicationSource.from(readPublicationTask)
                task.apiDependencies.set(apiDependencies)
                task.runtimeDependencies.set(runtimeDependencies)
                // flatMap keeps the jar task as a dependency and resolves its archive path lazily.
                task.primaryJar.set(jarTask.flatMap { it.archiveFile })
                classifiedJarTasks.forEach { task.classifiedJars.from(it) }
            }
    }
}
