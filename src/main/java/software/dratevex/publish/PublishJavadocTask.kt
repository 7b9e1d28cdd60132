package software.dratevex.publish

import org.gradle.api.Project
import org.gradle.api.tasks.CacheableTask
import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.bundling.Jar
import org.gradle.api.tasks.javadoc.Javadoc

/**
 * Assembles a JAR from the raw Javadoc output.
 *
 * [register] reads [Javadoc.getDestinationDir] directly at configuration time.
 */
@CacheableTask
public abstract class PublishJavadocTask : Jar() {
    init {
        // Produces `-javadoc.jar` names, which GenerateModuleMetadataTask maps to its javadoc
        // artifact.
        archiveClassifier.set("javadoc")
    }

    public companion object {
        /**
         * Registers a `publishJavadoc` Jar task in [project].
         *
         * @return the task provider for the registered Jar task.
         */
        public fun register(project: Project): TaskProvider<PublishJavadocTask> =
            project.tasks.register("publishJavadoc", PublishJavadocTask::class.java) { task ->
                task.group = "publishing"
                task.description = "Assembles a JAR archive containing generated Javadoc."

                // Without a javadoc task, the JAR is built empty and has no task dependency.
                project.tasks.findByName("javadoc")?.let { javadocTask ->
                    task.dependsOn(javadocTask)
                    // Throws ClassCastException if the task named javadoc is not a Javadoc task.
                    task.from((javadocTask as Javadoc).destinationDir)
                }
            }
    }
}
