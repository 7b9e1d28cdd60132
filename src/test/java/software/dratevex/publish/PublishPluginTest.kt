/*
 * Loads a javaProject without running any task. It checks that the plugin registers its fixed
 * tasks, sets the project's group and version from properties, and picks a task type for each
 * declared Maven repository.
 */
package software.dratevex.publish

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PublishPluginTest {
    @Test
    fun `registers the publishing tasks and takes the group and version from GROUP and VERSION_NAME`(@TempDir tmp: Path) {
        val project = javaProject(tmp.resolve("lib"))
        listOf(
            "readPublication", "generateMavenPom", "generateModuleMetadata", "publishSources", "publishJavadoc",
            "signArtifacts", "publishToMavenLocal", "writeMavenMetadata",
        ).forEach { assertNotNull(project.tasks.findByName(it), it) }
        // javaProject sets GROUP=org.example and VERSION_NAME=1.0.
        assertEquals("org.example", project.group)
        assertEquals("1.0", project.version)
    }

    @Test
    fun `routes each repository by its host and credentials`(@TempDir tmp: Path) {
        // Two repositories share the pkg.dev host and differ only in their credentials, and the
        // file: URL is a local folder.
        val project = javaProject(
            tmp.resolve("lib"),
            build = """
            publishing.repositories {
                maven { name = 'gcp'; url = 'https://europe-maven.pkg.dev/project/repo/' }
                maven { name = 'gcpStatic'; url = 'https://europe-maven.pkg.dev/project/repo/'; credentials { username = 'u'; password = 'p' } }
                maven { name = 'central'; url = 'https://central.sonatype.com/' }
                maven { name = 'company'; url = 'https://repo.example.org/maven/' }
                maven { name = 'folder'; url = 'file:///tmp/repo/' }
            }
            """,
        )
        // pkg.dev without credentials gets the GCP task. With a username and password it gets the
        // generic task, as repo.example.org does.
        assertInstanceOf(PublishToGcpTask::class.java, project.tasks.getByName("publishToGcpRepository"))
        assertInstanceOf(PublishToCustomMavenTask::class.java, project.tasks.getByName("publishToGcpStaticRepository"))
        assertInstanceOf(PublishToMavenCentralTask::class.java, project.tasks.getByName("publishToCentralRepository"))
        assertInstanceOf(PublishToCustomMavenTask::class.java, project.tasks.getByName("publishToCompanyRepository"))
        // A file: repository gets no publishToFolderRepository task.
        assertNull(project.tasks.findByName("publishToFolderRepository"))
    }
}
