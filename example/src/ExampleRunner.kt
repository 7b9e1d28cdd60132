/*
 * The example's runner: it does Gradle's part, and no more, for a project on this machine, where
 * no Gradle distribution can be had. It makes the project with ProjectBuilder, loads its
 * gradle.properties and -P values as Gradle does, applies its build.gradle, fires afterEvaluate,
 * then runs the named tasks with their dependencies and finalizers. Gradle's compileJava, javadoc
 * and Copy tasks can't run under ProjectBuilder: their work is done here with the JDK's tools.
 *
 *   example/run [-Dkey=value…] [-Pkey=value…] TASK…
 */
package software.dratevex.publish.example

import java.io.File
import javax.tools.Tool
import javax.tools.ToolProvider
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.FileCollection
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.provider.DefaultValueSourceProviderFactory
import org.gradle.api.internal.provider.ValueSourceProviderFactory
import org.gradle.api.internal.tasks.TaskPropertyUtils
import org.gradle.api.tasks.Copy
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.api.tasks.javadoc.Javadoc
import org.gradle.initialization.GradlePropertiesController
import org.gradle.internal.file.TreeType
import org.gradle.internal.properties.OutputFilePropertyType
import org.gradle.internal.properties.PropertyValue
import org.gradle.internal.properties.PropertyVisitor
import org.gradle.internal.properties.bean.PropertyWalker
import org.gradle.testfixtures.ProjectBuilder

fun main(args: Array<String>) {
    val properties = mutableMapOf<String, String>()
    val taskNames = mutableListOf<String>()
    for (arg in args) {
        val (key, value) = arg.drop(2).split("=", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when {
            arg.startsWith("-D") -> System.setProperty(key, value)
            arg.startsWith("-P") -> properties[key] = value
            else -> taskNames += arg
        }
    }
    try {
        runTasks(loadProject(File("example/project").absoluteFile, properties), taskNames)
    } catch (e: Exception) {
        System.err.println("FAILED: " + generateSequence<Throwable>(e) { it.cause }.joinToString("\n  caused by: ") { "$it" })
        exitProcess(1)
    }
    exitProcess(0)
}

/**
 * Makes the project in [dir] as Gradle would: its gradle.properties and [properties] (the -P
 * values, which win) seen by findProperty and providers.gradleProperty, build.gradle applied,
 * afterEvaluate fired.
 */
fun loadProject(dir: File, properties: Map<String, String>): Project {
    // Named as Gradle names a root project: settings.gradle's rootProject.name, else the folder's name.
    val settings = File(dir, "settings.gradle").takeIf { it.exists() }?.readText().orEmpty()
    val project = ProjectBuilder.builder()
        .withName(Regex("""rootProject\.name\s*=\s*['"](.+?)['"]""").find(settings)?.groupValues?.get(1) ?: dir.name)
        .withProjectDir(dir)
        .withGradleUserHomeDir(File(dir, "build/gradle-user-home"))
        .build() as ProjectInternal
    project.gradle.startParameter.projectProperties = properties
    val gradleProperties = project.services.get(GradlePropertiesController::class.java)
    gradleProperties.loadGradlePropertiesFrom(dir, true)
    gradleProperties.gradleProperties.properties.forEach { (key, value) -> project.extensions.extraProperties.set(key, value) }
    // ProjectBuilder hands providers.gradleProperty an empty set of properties; Gradle hands it the loaded ones.
    DefaultValueSourceProviderFactory::class.java.getDeclaredField("gradleProperties").apply { isAccessible = true }
        .set(project.services.get(ValueSourceProviderFactory::class.java), gradleProperties.gradleProperties)
    project.apply(mapOf("from" to File(dir, "build.gradle")))
    project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)
    return project
}

/** Runs the tasks [names] with their dependencies and finalizers, each once, in dependency order. */
fun runTasks(project: Project, names: List<String>) {
    val ordered = LinkedHashSet<Task>()
    fun visit(task: Task) {
        if (task in ordered) return
        task.taskDependencies.getDependencies(task).forEach(::visit)
        ordered += task
        task.finalizedBy.getDependencies(task).forEach(::visit)
    }
    names.forEach { visit(project.tasks.getByName(it)) }
    ordered.forEach { task ->
        if (task.inputs.hasSourceFiles && task.inputs.sourceFiles.isEmpty) {
            println("> Task ${task.path} NO-SOURCE")
            return@forEach
        }
        println("> Task ${task.path}")
        makeOutputFolders(project, task)
        try {
            when (task) {
                is JavaCompile -> runTool(ToolProvider.getSystemJavaCompiler(), emptyList(), task.destinationDirectory.get().asFile, task.classpath, task.source.files)
                is Javadoc -> runTool(ToolProvider.getSystemDocumentationTool(), listOf("-quiet"), task.destinationDir!!, task.classpath, task.source.files)
                is Copy -> project.copy { it.from(task.source).into(task.destinationDir) }
                else -> task.actions.forEach { it.execute(task) }
            }
        } catch (e: Exception) {
            throw IllegalStateException("Task ${task.path} failed", e)
        }
    }
}

/** Makes each output folder of [task], and the folder of each output file, as Gradle does first. */
private fun makeOutputFolders(project: Project, task: Task) {
    val walker = (project as ProjectInternal).services.get(PropertyWalker::class.java)
    TaskPropertyUtils.visitProperties(walker, task as TaskInternal, object : PropertyVisitor {
        override fun visitOutputFileProperty(name: String, optional: Boolean, value: PropertyValue, type: OutputFilePropertyType) {
            project.files(value.call()).forEach { if (type.outputType == TreeType.DIRECTORY) it.mkdirs() else it.parentFile.mkdirs() }
        }
    })
}

private fun runTool(tool: Tool, options: List<String>, destination: File, classpath: FileCollection, sources: Set<File>) {
    val args = options + listOf("-d", destination.path, "-cp", classpath.asPath) + sources.map { it.path }
    check(tool.run(null, null, null, *args.toTypedArray()) == 0) { "$tool failed" }
}
