/*
 * Checks how a project's Gradle properties become a Publication, and how that Publication renders
 * a POM, Gradle module metadata and its own properties file. Three tests run the readPublication,
 * generateMavenPom and generateModuleMetadata tasks on a javaProject and read what they write
 * under build/publish. The rest call readPublication, renderPoms, renderGmm and PublicationFile
 * directly on hand-made values.
 */
package software.dratevex.publish

import groovy.json.JsonSlurper
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import software.dratevex.publish.example.runTasks
import software.dratevex.publish.gmm.GmmFile
import software.dratevex.publish.pom.PomDependency

class PublicationTest {
    /**
     * These are the shared coordinates of the direct tests. javaProject's GROUP and VERSION_NAME
     * give the same ones for a project in a folder named lib.
     */
    private val coordinates = Coordinates("org.example", "lib", "1.0")

    @Test
    fun `readPublication writes the known keys and the plugin ids`(@TempDir tmp: Path) {
        // POM_ARTIFACT_ID replaces the default artifactId, UNRELATED is not a publication key, and
        // the gradlePlugin block gives one plugin id.
        val project = javaProject(
            tmp.resolve("lib"),
            mapOf("POM_NAME" to "Lib", "POM_ARTIFACT_ID" to "library", "UNRELATED" to "x"),
            "apply plugin: 'java-gradle-plugin'\ngradlePlugin { plugins { greet { id = 'org.example.greet'; implementationClass = 'lib.Lib' } } }",
        )
        runTasks(project, listOf("readPublication"))
        val publication = PublicationFile.read(tmp.resolve("lib/build/publish/publication/publication.properties"))
        // Only POM_NAME stays in the map: the coordinate keys go into Coordinates and UNRELATED is
        // dropped.
        assertEquals(Publication(Coordinates("org.example", "library", "1.0"), mapOf("POM_NAME" to "Lib"), listOf("org.example.greet")), publication)
    }

    @Test
    fun `generateMavenPom lists api dependencies as compile and the other runtime ones as runtime`(@TempDir tmp: Path) {
        // opentest4j is an api dependency of every javaProject, and apiguardian-api is added here
        // as an implementation dependency.
        val project = javaProject(tmp.resolve("lib"), build = "dependencies { implementation 'org.apiguardian:apiguardian-api:1.1.2' }")
        runTasks(project, listOf("generateMavenPom"))
        val pom = Files.readString(tmp.resolve("lib/build/publish/pom/lib-1.0.pom"))
        assertTrue(pom.contains("<artifactId>opentest4j</artifactId>\n      <version>1.3.0</version>\n      <scope>compile</scope>"), pom)
        assertTrue(pom.contains("<artifactId>apiguardian-api</artifactId>\n      <version>1.1.2</version>\n      <scope>runtime</scope>"), pom)
        // opentest4j must appear only once: as compile, and not again as runtime.
        assertEquals(1, Regex("<artifactId>opentest4j</artifactId>").findAll(pom).count(), pom)
    }

    @Test
    fun `generateModuleMetadata fingerprints the jar and names the sources and javadoc jars`(@TempDir tmp: Path) {
        runTasks(javaProject(tmp.resolve("lib")), listOf("generateModuleMetadata"))
        @Suppress("UNCHECKED_CAST")
        val module = JsonSlurper().parse(tmp.resolve("lib/build/publish/gmm/lib-1.0.module").toFile()) as Map<String, Any>
        assertEquals("1.1", module["formatVersion"])
        val variants = (module["variants"] as List<Map<String, Any>>).associateBy { it["name"] }
        assertEquals(setOf("apiElements", "runtimeElements", "sourcesElements", "javadocElements"), variants.keys)
        // The api variant has exactly one file, the jar, whose sha256 and size must match the
        // built jar's bytes.
        val jar = (variants.getValue("apiElements")["files"] as List<Map<String, Any>>).single()
        val jarBytes = Files.readAllBytes(tmp.resolve("lib/build/libs/lib-1.0.jar"))
        assertEquals(hexDigest("SHA-256", jarBytes), jar["sha256"])
        assertEquals(jarBytes.size, jar["size"])
        assertEquals("lib-1.0-sources.jar", (variants.getValue("sourcesElements")["files"] as List<Map<String, Any>>).single()["name"])
    }

    @Test
    fun `readPublication fails on a missing required key and defaults the artifactId`() {
        val properties = mapOf("GROUP" to "org.example", "VERSION_NAME" to "1.0")
        // properties::get serves as the lookup. With no POM_ARTIFACT_ID, the artifactId falls back
        // to the "lib" passed in.
        assertEquals(coordinates, readPublication(properties::get, "lib", emptyList()).coordinates)
        listOf("GROUP", "VERSION_NAME").forEach { key ->
            val e = assertThrows(IllegalArgumentException::class.java) { readPublication((properties - key)::get, "lib", emptyList()) }
            assertTrue(e.message!!.contains(key), e.message)
        }
    }

    @Test
    fun `renderPoms escapes the metadata, keeps api over runtime and gives markers a dependency on the root`() {
        val publication = Publication(coordinates, mapOf("POM_NAME" to "Lib & <Co>"), listOf("org.example.greet"))
        val api = listOf(PomDependency("g", "a", "1", "compile"))
        // g:a is in both lists, at versions 1 and 2, while g:b is only at runtime.
        val runtime = listOf(PomDependency("g", "a", "2", "runtime"), PomDependency("g", "b", "1", "runtime"))
        val poms = publication.renderPoms(api, runtime)
        val root = poms.getValue(coordinates)
        assertTrue(root.contains("<name>Lib &amp; &lt;Co&gt;</name>"), root)
        // No <version>2</version> means the api entry for g:a wins, and there is no <scm> because
        // no SCM keys were given.
        assertFalse(root.contains("<scm>") || root.contains("<version>2</version>"), root)
        assertTrue(root.contains("<artifactId>b</artifactId>\n      <version>1</version>\n      <scope>runtime</scope>"), root)
        // A marker's groupId is the plugin id, its artifactId is the id plus .gradle.plugin, and
        // its version is the publication's.
        val marker = poms.getValue(Coordinates("org.example.greet", "org.example.greet.gradle.plugin", "1.0"))
        assertTrue(marker.contains("<packaging>pom</packaging>"), marker)
        // The marker POM has packaging pom and depends on the root coordinates.
        assertTrue(marker.contains("<groupId>org.example</groupId>\n      <artifactId>lib</artifactId>\n      <version>1.0</version>"), marker)
    }

    @Test
    fun `renderGmm marks a SNAPSHOT as integration, escapes strings and leaves out missing documentation`() {
        val snapshot = Coordinates("org.example", "lib", "1.0-SNAPSHOT")
        val jar = GmmFile("lib \"1\".jar", "lib \"1\".jar", 1, "a", "b", "c", "d")
        val rendered = Publication(snapshot, emptyMap(), listOf("org.example.greet"))
            .renderGmm(emptyList(), emptyList(), PublicationArtifacts(jar, null, null))
        // Only the root gets module metadata, even though a plugin id is given.
        assertEquals(setOf(snapshot), rendered.keys)
        @Suppress("UNCHECKED_CAST")
        val module = JsonSlurper().parseText(rendered.getValue(snapshot)) as Map<String, Map<String, Any>>
        // A -SNAPSHOT version gives the status integration.
        assertEquals(mapOf("org.gradle.status" to "integration"), module.getValue("component")["attributes"])
        // There are two variants here, against four in the generateModuleMetadata test, where
        // sources and javadoc exist.
        assertEquals(2, (module["variants"] as List<*>).size)
        // The quotes in the file name must be escaped as \" in the JSON.
        assertTrue(rendered.getValue(snapshot).contains("\"lib \\\"1\\\".jar\""))
    }

    @Test
    fun `the publication file gives back the publication it was written from`(@TempDir tmp: Path) {
        // Values with =, quotes and a colon, and plugin ids out of alphabetical order, must all
        // come back equal, order included.
        val publication = Publication(coordinates, mapOf("POM_NAME" to "Lib = \"x\"", "POM_URL" to "https://example.org"), listOf("b.plugin", "a.plugin"))
        PublicationFile.write(publication, tmp.resolve("publication.properties"))
        assertEquals(publication, PublicationFile.read(tmp.resolve("publication.properties")))
    }
}
