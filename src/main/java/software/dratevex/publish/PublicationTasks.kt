package software.dratevex.publish

import org.gradle.api.tasks.TaskProvider
import org.gradle.api.tasks.bundling.Jar

/**
 * Bag of task references the publication plugin produces while wiring up the lifecycle.
 */
internal data class PublicationTasks(
    val jarTask: TaskProvider<Jar>,
    val classifiedJarTasks: List<TaskProvider<out Jar>>,
    val generatePomTask: TaskProvider<GenerateMavenPomTask>,
    val generateGmmTask: TaskProvider<GenerateModuleMetadataTask>,
    val signTask: TaskProvider<SignArtifactsTask>,
    val readPublicationTask: TaskProvider<ReadPublicationTask>,
)
