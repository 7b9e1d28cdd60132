/*
 * Registers a `publishSources` Jar task that packs the main source set's sources under the
 * `sources` classifier; PublishPlugin hands it to the metadata, signing and upload tasks as a
 * classified jar.
 */
package software.dratevex.publish

import org.gradle.api.Project
import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.bundling.Jar

/**
 * Bundles every file contributed by the `main` source set's `allSource` into a `*-sources.jar`.
 */
@CacheableTask
public abstract class PublishSourcesTask : Jar() {
    init {
        // Setting the classifier in `init` gives every instance the `-sources.jar` suffix without
        // per-registration setup.
        archiveClassifier.set("sources")
    }

    public companion object {
        public fun register(project: Project): TaskProvider<PublishSourcesTask> {
            // `getByType` throws without the Java extension; PublishPlugin calls this only inside
            // `withPlugin("java")`.
            val mainSourceSet = project.extensions
                .getByType(JavaPluginExtension::class.java)
                .sourceSets
                .named(SourceSet.MAIN_SOURCE_SET_NAME)

            return project.tasks.register("publishSources", PublishSourcesTask::class.java) { t ->
                t.group = "publishing"
                t.description = "Assembles a JAR archive containing the main source set's sources."
                // Mapping the provider keeps `allSource` lazy until the task is configured.
                t.from(mainSourceSet.map { it.allSource })
            }
        }
    }
}
