package software.dratevex.publish

import javax.inject.Inject

import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.file.ProjectLayout
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.MapProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.TaskProvider
import org.gradle.plugin.devel.GradlePluginDevelopmentExtension
import org.gradle.work.DisableCachingByDefault

/**
 * Materializes the project's `gradle.properties` metadata plus reflected Gradle Plugin
 * Development plugin IDs into a single [Publication] descriptor persisted to disk.
 */
@DisableCachingByDefault(because = "Reads gradle.properties + project coordinates; cheaper to recompute than to cache-look-up")
abstract class ReadPublicationTask : DefaultTask() {
    /**
     * Default artifact ID passed to [readPublication]. [register] sets it to the
     * project's Gradle name.
     */
    @get:Input
    abstract val artifactIdDefault: Property<String>

    /**
     * Values of the known publication keys found on the project.
     */
    @get:Input
    abstract val gradleProperties: MapProperty<String, String>

    /**
     * Plugin IDs discovered from a [GradlePluginDevelopmentExtension] — empty for
     * non-plugin projects.
     */
    @get:Input
    abstract val pluginIds: ListProperty<String>

    /**
     * Destination serialized [Publication] descriptor.
     */
    @get:OutputFile
    abstract val outputFile: RegularFileProperty

    /**
     * @property layout The project's file layout service, injected by Gradle.
     */
    @get:Inject
    abstract val layout: ProjectLayout

    /**
     * Defaults apply only when nothing is set. An empty plugin list lets run() call
     * pluginIds.get() without failing on projects that never set it.
     */
    init {
        outputFile.convention(
            layout.buildDirectory.file("publish/publication/publication.properties"),
        )
        pluginIds.convention(emptyList<String>())
    }

    /**
     * Executes the task: builds a [Publication] from inputs and writes it to
     * [outputFile].
     */
    @TaskAction
    fun run() {
        // A key absent from the map yields null, so readPublication sees a property that was never
        // set as missing.
        val getProperty: (String) -> String? = { key -> gradleProperties.get()[key] }
        val publication = readPublication(getProperty, artifactIdDefault.get(), pluginIds.get())
        PublicationFile.write(
            publication,
            outputFile.get().asFile.toPath(),
        )
    }

    companion object {
        /**
         * Only these keys are copied into the task input. Any other project property never reaches
         * readPublication and does not affect up-to-date checks.
         */
        internal val GRADLE_PROPERTY_KEYS =
            listOf(
                "GROUP",
                "VERSION_NAME",
                "POM_ARTIFACT_ID",
                "POM_NAME",
                "POM_DESCRIPTION",
                "POM_URL",
                "POM_INCEPTION_YEAR",
                "POM_LICENSE_NAME",
                "POM_LICENSE_URL",
                "POM_LICENSE_DIST",
                "POM_SCM_URL",
                "POM_SCM_CONNECTION",
                "POM_SCM_DEV_CONNECTION",
                "POM_DEVELOPER_ID",
                "POM_DEVELOPER_NAME",
                "POM_DEVELOPER_EMAIL",
                "POM_DEVELOPER_URL",
            )

        /**
         * Registers a `readPublication` task on [project].
         *
         * @param project The Gradle project to register the task for.
         * @return A [TaskProvider] for the registered task. */
        fun register(project: Project): TaskProvider<ReadPublicationTask> =
            project.tasks.register("readPublication", ReadPublicationTask::class.java) {
                it.group = "publishing"
                it.description = "Read the project's gradle.properties and emit a Publication descriptor."
                it.artifactIdDefault.set(project.name)
                // Property values are read once, when the task is configured, not when it runs.
                it.gradleProperties.set(project.collectGradleProperties())
                // The lookup runs lazily, so plugins declared after this registration are still
                // seen.
                it.pluginIds.set(project.provider { discoverPluginIds(project) })
            }

        /**
         * mapNotNull drops keys with no value, so the map only holds keys that are set. Non-string
         * values are stored through toString().
         */
        internal fun Project.collectGradleProperties(): Map<String, String> =
            GRADLE_PROPERTY_KEYS.mapNotNull { key ->
                findProperty(key)?.toString()?.let { key to it }
            }.toMap()

        /**
         * Projects without the plugin development extension yield an empty list.
         */
        internal fun discoverPluginIds(project: Project): List<String> {
            val ext =
                project.extensions.findByType(GradlePluginDevelopmentExtension::class.java)
                    ?: return emptyList()
            return ext.plugins.map { it.id }
        }
    }
}
