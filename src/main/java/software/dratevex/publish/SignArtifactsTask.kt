package software.dratevex.publish

import java.nio.file.Files
import java.nio.file.Path
import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.file.ProjectLayout
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.tasks.Classpath
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.bundling.Jar
import org.gradle.work.DisableCachingByDefault

import software.dratevex.publish.security.signing.GpgSigner
import software.dratevex.publish.security.signing.Signer

/**
 * Produces detached `.asc` GPG signatures for every artifact in the publication:
 * main JAR, classified JARs, the POM, and the `.module` file.
 *
 * Signing is gated on `signing.gnupg.keyName` being present. Without a key the task
 * logs a message and produces no signature files.
 *
 * The detached signature filename follows the `<artifact>.<ext>.asc` convention.
 */
@DisableCachingByDefault(because = "GPG signing reads private-key state external to Gradle inputs; caching would mask key changes")
abstract class SignArtifactsTask : DefaultTask() {
    /**
     * Destination directory for detached `.asc` signatures.
     */
    @get:OutputDirectory
    abstract val outputDir: DirectoryProperty

    /**
     * GPG executable name. Falls back to `gpg` so it resolves from the operator's `PATH`.
     */
    @get:Internal
    abstract val gpgExecutable: Property<String>

    /**
     * GPG key fingerprint or key-id used to sign artifacts. When unset, signing is
     * skipped and the task logs a message.
     */
    @get:Internal
    abstract val gpgKeyName: Property<String>

    /**
     * GPG home directory to point subprocesses at. Resolves to GPG's default when unset.
     */
    @get:Internal
    abstract val gpgHomeDir: Property<String>

    /**
     * Primary JAR file to sign.
     */
    @get:InputFile
    @get:Classpath
    abstract val primaryJar: RegularFileProperty

    /**
     * Classified JAR files to sign (sources, javadoc, etc.).
     */
    @get:InputFiles
    @get:Classpath
    abstract val classifiedJars: ConfigurableFileCollection

    /**
     * Serialized [Publication] descriptor file, used to derive the name of the extra
     * primary JAR signature (`<baseName>-<groupId>.jar.asc`).
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val publicationSource: ConfigurableFileCollection

    /**
     * Maven POM file(s) to sign.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val pomSource: ConfigurableFileCollection

    /**
     * Gradle Module Metadata file(s) to sign.
     */
    @get:InputFiles
    @get:PathSensitive(PathSensitivity.RELATIVE)
    abstract val moduleSource: ConfigurableFileCollection

    /**
     * @property layout The project's file layout service, injected by Gradle.
     */
    @get:Inject
    abstract val layout: ProjectLayout

    /**
     * @property providers The Gradle provider factory, injected by Gradle, used to read Gradle properties. */
    @get:Inject
    abstract val providers: ProviderFactory

    init {
        outputDir.convention(layout.buildDirectory.dir("publish/signatures"))
        // These settings are read lazily from Gradle properties, so values passed with -P or set
        // in gradle.properties apply.
        gpgExecutable.convention(providers.gradleProperty("signing.gnupg.executable"))
        gpgKeyName.convention(providers.gradleProperty("signing.gnupg.keyName"))
        gpgHomeDir.convention(providers.gradleProperty("signing.gnupg.homeDir"))
    }

    /**
     * Executes the task: produces `.asc` signatures for all input artifacts if a signing key is
     * configured. */
    @TaskAction
    fun sign() {
        val out = outputDir.get().asFile.toPath()
        Files.createDirectories(out)
        // Old signatures are removed before the key check. A run without a key therefore leaves no
        // `.asc` files from an earlier signed run.
        clearOldSignatures(out)
        // When there is no key, the task returns before any input file is read.
        val signer = signer() ?: run {
            logger.lifecycle("Signing skipped: signing.gnupg.keyName not set")
            return
        }

        val jarPath = primaryJar.get().asFile.toPath()
        signFile(signer, jarPath, out)
        // Also store the primary JAR's signature under a name derived from the publication coordinates.
        val publication = PublicationFile.read(publicationSource.asFileTree.singleFile.toPath())
        // For example, baseName "lib" and groupId "org.example" give "lib-org.example.jar.asc".
        val jarSigName = "${publication.coordinates.baseName}-${publication.coordinates.groupId}.jar.asc"
        Files.write(out.resolve(jarSigName), Files.readAllBytes(out.resolve("${jarPath.fileName}.asc")))

        // Classified JARs are signed without filtering. Inputs that share a file name write the
        // same `.asc`, and the last one wins.
        classifiedJars.forEach { signFile(signer, it.toPath(), out) }
        // Only `.pom` files are signed, so other files in the POM task's output are left unsigned.
        pomSource.asFileTree.filter { it.name.endsWith(".pom") }.forEach {
            signFile(signer, it.toPath(), out)
        }
        moduleSource.asFileTree.filter { it.name.endsWith(".module") }.forEach {
            signFile(signer, it.toPath(), out)
        }
    }

    private fun signer(): Signer? {
        // The key alone decides whether signing happens. The executable and home settings are only
        // read once a key is present.
        if (!gpgKeyName.isPresent) return null
        val exe = gpgExecutable.getOrElse("gpg")
        val key = gpgKeyName.get()
        // An unset home directory is passed on as null.
        val home = gpgHomeDir.orNull?.let { Path.of(it) }
        return GpgSigner(exe, key, home)
    }

    private fun signFile(signer: Signer, source: Path, targetDir: Path) {
        // For example, "lib-1.0.jar" becomes "lib-1.0.jar.asc". Files.write with default options
        // replaces any existing file.
        val sigFile = targetDir.resolve("${source.fileName}.asc")
        // The whole artifact is read into memory before signing.
        val bytes = Files.readAllBytes(source)
        val signed = signer.sign(bytes)
        Files.write(sigFile, signed)
    }

    private fun clearOldSignatures(dir: Path) {
        // The glob matches only `.asc` entries directly in this directory. Subdirectories and
        // other files are untouched.
        Files.newDirectoryStream(dir, "*.asc").use { stream ->
            for (entry in stream) Files.deleteIfExists(entry)
        }
    }

    companion object {
        /**
         * Registers a `signArtifacts` task on [project].
         *
         * @param project The Gradle project to register the task for.
         * @param jarTask The `jar` task producing the primary JAR artifact.
         * @param classifiedJarTasks The classified JAR task providers (sources,
         *   javadoc, etc.).
         * @param generatePomTask The task producing the POM.
         * @param generateGmmTask The task producing the `.module`
         *   file.
         * @param readPublicationTask The `readPublication` task producing the serialized
         *   publication descriptor.
         * @return A [TaskProvider] for the registered task. */
        fun register(
            project: Project,
            jarTask: TaskProvider<Jar>,
            classifiedJarTasks: List<TaskProvider<out Jar>>,
            generatePomTask: TaskProvider<GenerateMavenPomTask>,
            generateGmmTask: TaskProvider<GenerateModuleMetadataTask>,
            readPublicationTask: TaskProvider<ReadPublicationTask>,
        ): TaskProvider<SignArtifactsTask> =
            project.tasks.register("signArtifacts", SignArtifactsTask::class.java) {
                it.group = "publishing"
                it.description = "Produce armored detached signatures for the JAR + classified JARs + every POM + every .module produced upstream."
                // Adding the task provider uses its outputs and makes this task depend on
                // readPublication.
                it.publicationSource.from(readPublicationTask)
                // flatMap keeps the dependency on the jar task while the archive path is resolved
                // lazily.
                it.primaryJar.set(jarTask.flatMap { task -> task.archiveFile })
                classifiedJarTasks.forEach { taskProvider -> it.classifiedJars.from(taskProvider) }
                it.pomSource.from(generatePomTask)
                it.moduleSource.from(generateGmmTask)
            }
    }
}
