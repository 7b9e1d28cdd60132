package software.dratevex.publish

import java.nio.file.Path
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.FileTree
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity

/**
 * The artifact-level input properties shared by the tasks that consume a
 * publication's built artifacts: every file they read is declared here in
 * exactly one place.
 *
 * [publicationSource] holds [PublicationTasks.readPublicationTask]'s output
 * and is read back by [publicationDescriptor].
 */
internal interface ArtifactInputProperties {
    /**
     * Must resolve to exactly one file, since publicationDescriptor reads it with singleFile,
     * which throws on zero or several. RELATIVE sensitivity keeps the cache key stable when the
     * project directory moves.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    val publicationSource: ConfigurableFileCollection

    @get:InputFile
    @get:Classpath
    val primaryJar: RegularFileProperty

    @get:InputFiles
    @get:Classpath
    val classifiedJars: ConfigurableFileCollection

    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    val pomSource: ConfigurableFileCollection

    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    val moduleSource: ConfigurableFileCollection

    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    val signatureSource: ConfigurableFileCollection
}

/** Wires the outputs of these publication tasks into [target]'s shared
 * artifact inputs. */
internal fun PublicationTasks.wireInto(target: ArtifactInputProperties) {
    // Passing a task provider adds its outputs plus an implicit task dependency, so no explicit
    // dependsOn is needed.
    target.publicationSource.from(readPublicationTask)
    // flatMap keeps the jar task as the file's producer, preserving that dependency.
    target.primaryJar.set(jarTask.flatMap { it.archiveFile })
    classifiedJarTasks.forEach { target.classifiedJars.from(it) }
    target.pomSource.from(generatePomTask)
    target.moduleSource.from(generateGmmTask)
    target.signatureSource.from(signTask)
}

/**
 * Reads [ArtifactInputProperties.publicationSource] back out as a
 * [Publication].
 */
internal fun ArtifactInputProperties.publicationDescriptor(): Publication =
    PublicationFile.read(publicationSource.asFileTree.singleFile.toPath())

/**
 * Aggregates these artifact inputs (primary jar, classified jars, POMs,
 * module files and signatures) into [Coordinates]-classified groups for
 * [publication].
 */
internal fun ArtifactInputProperties.aggregateArtifacts(
    publication: Publication,
): Map<Coordinates, List<Artifact>> = aggregatePublishedFiles(
    publication = publication,
    primaryJar = primaryJar.get().asFile.toPath(),
    classifiedJars = classifiedJars.map { it.toPath() },
    pomsByName = pomSource.asFileTree.filesByName(".pom"),
    modulesByName = moduleSource.asFileTree.filesByName(".module"),
    signaturesByName = signatureSource.asFileTree.filesByName(".asc"),
)

/** Maps the file name of every file in this tree ending with [suffix] to its path. */
private fun FileTree.filesByName(suffix: String): Map<String, Path> =
    filter { it.name.endsWith(suffix) }.files.associate { it.name to it.toPath() }
