package software.dratevex.publish

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import software.dratevex.publish.gmm.GmmFile
import software.dratevex.publish.pom.PomDependency

/** The Maven coordinates of one published module. */
data class Coordinates(val groupId: String, val artifactId: String, val version: String) {
    /** `<artifactId>-<version>`, the stem of every file published under these coordinates. */
    val baseName: String get() = "$artifactId-$version"

    /** The Maven 2 folder of these coordinates, relative to a repository's root. */
    val path: String get() = "${groupId.replace('.', '/')}/$artifactId/$version"

    /** Whether [version] ends with `-SNAPSHOT`, case-sensitively: "1.0-snapshot" is a release. */
    val isSnapshot: Boolean get() = version.endsWith("-SNAPSHOT")

    override fun toString(): String = "$groupId:$artifactId:$version"
}

/** The files that a `.module` names: the jar, and the sources and javadoc jars when present. */
data class PublicationArtifacts(val jar: GmmFile, val sources: GmmFile?, val javadoc: GmmFile?)

/**
 * What is published: the root [coordinates], the POM metadata keyed by the `POM_*` Gradle property
 * it was read from (an unset key is absent), and the plugin ids of a java-gradle-plugin project.
 */
data class Publication(
    val coordinates: Coordinates,
    val metadata: Map<String, String>,
    val pluginIds: List<String>,
) {
    /** The root coordinates, then one plugin marker per plugin id. */
    val allCoordinates: List<Coordinates>
        get() = listOf(coordinates) + pluginIds.map { Coordinates(it, "$it.gradle.plugin", coordinates.version) }

    /**
     * One POM per coordinates. The root POM lists the [api] dependencies, then the [runtime] ones
     * whose group:artifact is not already an api one; a marker POM depends on the root alone.
     */
    fun renderPoms(api: List<PomDependency>, runtime: List<PomDependency>): Map<Coordinates, String> {
        val apiModules = api.map { "${it.groupId}:${it.artifactId}" }.toSet()
        val rootDependencies = api + runtime.filter { "${it.groupId}:${it.artifactId}" !in apiModules }
        val marker = listOf(with(coordinates) { PomDependency(groupId, artifactId, version, "compile") })
        return allCoordinates.associateWith {
            if (it == coordinates) renderPom(it, null, rootDependencies) else renderPom(it, "pom", marker)
        }
    }

    private fun renderPom(c: Coordinates, packaging: String?, dependencies: List<PomDependency>) = buildString {
        appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        appendLine(
            """<project xmlns="http://maven.apache.org/POM/4.0.0" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" """ +
                """xsi:schemaLocation="http://maven.apache.org/POM/4.0.0 https://maven.apache.org/xsd/maven-4.0.0.xsd">""",
        )
        elements(
            1, "modelVersion" to "4.0.0", "groupId" to c.groupId, "artifactId" to c.artifactId,
            "version" to c.version, "packaging" to packaging, "name" to metadata["POM_NAME"],
            "description" to metadata["POM_DESCRIPTION"], "url" to metadata["POM_URL"],
            "inceptionYear" to metadata["POM_INCEPTION_YEAR"],
        )
        section(
            1, listOf("licenses", "license"), "name" to metadata["POM_LICENSE_NAME"],
            "url" to metadata["POM_LICENSE_URL"], "distribution" to metadata["POM_LICENSE_DIST"],
        )
        section(
            1, listOf("developers", "developer"), "id" to metadata["POM_DEVELOPER_ID"],
            "name" to metadata["POM_DEVELOPER_NAME"], "email" to metadata["POM_DEVELOPER_EMAIL"],
            "url" to metadata["POM_DEVELOPER_URL"],
        )
        section(
            1, listOf("scm"), "url" to metadata["POM_SCM_URL"], "connection" to metadata["POM_SCM_CONNECTION"],
            "developerConnection" to metadata["POM_SCM_DEV_CONNECTION"],
        )
        if (dependencies.isNotEmpty()) {
            appendLine("  <dependencies>")
            dependencies.forEach {
                section(
                    2, listOf("dependency"), "groupId" to it.groupId, "artifactId" to it.artifactId,
                    "version" to it.version, "scope" to it.scope,
                )
            }
            appendLine("  </dependencies>")
        }
        appendLine("</project>")
    }

    /** Gradle Module Metadata 1.1 for the root coordinates; plugin markers get none. */
    fun renderGmm(
        api: List<PomDependency>,
        runtime: List<PomDependency>,
        artifacts: PublicationArtifacts,
    ): Map<Coordinates, String> {
        fun library(name: String, usage: String, dependencies: List<PomDependency>) = mapOf(
            "name" to name,
            "attributes" to mapOf(
                "org.gradle.category" to "library",
                "org.gradle.dependency.bundling" to "external",
                "org.gradle.libraryelements" to "jar",
                "org.gradle.usage" to usage,
            ),
            "dependencies" to dependencies.map {
                mapOf("group" to it.groupId, "module" to it.artifactId, "version" to mapOf("requires" to it.version))
            },
            "files" to listOf(artifacts.jar.toJsonMap()),
        )
        fun documentation(name: String, docsType: String, file: GmmFile?) = file?.let {
            mapOf(
                "name" to name,
                "attributes" to mapOf(
                    "org.gradle.category" to "documentation",
                    "org.gradle.dependency.bundling" to "external",
                    "org.gradle.docstype" to docsType,
                    "org.gradle.usage" to "java-runtime",
                ),
                "files" to listOf(it.toJsonMap()),
            )
        }
        val status = if (coordinates.isSnapshot) "integration" else "release"
        val module = mapOf(
            "formatVersion" to "1.1",
            "component" to mapOf(
                "group" to coordinates.groupId,
                "module" to coordinates.artifactId,
                "version" to coordinates.version,
                "attributes" to mapOf("org.gradle.status" to status),
            ),
            "variants" to listOfNotNull(
                library("apiElements", "java-api", api),
                library("runtimeElements", "java-runtime", runtime),
                documentation("sourcesElements", "sources", artifacts.sources),
                documentation("javadocElements", "javadoc", artifacts.javadoc),
            ),
        )
        return mapOf(coordinates to toJson(module) + "\n")
    }
}

/**
 * Reads a [Publication] through [getProperty]: `GROUP` and `VERSION_NAME` are required, the
 * artifactId is `POM_ARTIFACT_ID` or else [artifactIdDefault].
 */
fun readPublication(getProperty: (String) -> String?, artifactIdDefault: String, pluginIds: List<String>): Publication {
    fun required(key: String) = requireNotNull(getProperty(key)) { "The Gradle property $key must be set to publish" }
    val coordinates = Coordinates(required("GROUP"), getProperty("POM_ARTIFACT_ID") ?: artifactIdDefault, required("VERSION_NAME"))
    val metadata = ReadPublicationTask.GRADLE_PROPERTY_KEYS
        .filter { it.startsWith("POM_") && it != "POM_ARTIFACT_ID" }
        .mapNotNull { key -> getProperty(key)?.let { key to it } }
        .toMap()
    return Publication(coordinates, metadata, pluginIds)
}

/** The [Publication] descriptor as a properties file, under the Gradle property keys it is read from. */
object PublicationFile {
    private const val PLUGIN_IDS = "PLUGIN_IDS"

    fun write(publication: Publication, path: Path) {
        val properties = Properties()
        properties.putAll(publication.metadata)
        properties["GROUP"] = publication.coordinates.groupId
        properties["POM_ARTIFACT_ID"] = publication.coordinates.artifactId
        properties["VERSION_NAME"] = publication.coordinates.version
        properties[PLUGIN_IDS] = publication.pluginIds.joinToString(",")
        Files.newBufferedWriter(path).use { properties.store(it, null) }
    }

    fun read(path: Path): Publication {
        val properties = Properties()
        Files.newBufferedReader(path).use { properties.load(it) }
        val pluginIds = properties.getProperty(PLUGIN_IDS).orEmpty().split(',').filter { it.isNotEmpty() }
        return readPublication({ properties.getProperty(it) }, "", pluginIds)
    }
}

private fun GmmFile.toJsonMap() = mapOf(
    "name" to name, "url" to uri, "size" to size, "sha512" to sha512, "sha256" to sha256, "sha1" to sha1, "md5" to md5,
)

/** Appends one element per pair whose value is set, its text XML-escaped. */
private fun StringBuilder.elements(depth: Int, vararg children: Pair<String, String?>) {
    for ((tag, value) in children) {
        if (value != null) appendLine("${"  ".repeat(depth)}<$tag>${escapeXml(value)}</$tag>")
    }
}

/** Appends [children] nested in [tags], outermost first, or nothing when none of them is set. */
private fun StringBuilder.section(depth: Int, tags: List<String>, vararg children: Pair<String, String?>) {
    if (children.all { it.second == null }) return
    tags.forEachIndexed { i, tag -> appendLine("${"  ".repeat(depth + i)}<$tag>") }
    elements(depth + tags.size, *children)
    tags.indices.reversed().forEach { i -> appendLine("${"  ".repeat(depth + i)}</${tags[i]}>") }
}

private fun escapeXml(text: String): String =
    text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")

/** Renders maps, lists, strings and numbers as indented JSON. */
private fun toJson(value: Any?, indent: String = ""): String {
    val inner = "$indent  "
    return when (value) {
        is Map<*, *> -> value.entries.joinToString(",\n", "{\n", "\n$indent}") { (k, v) -> "$inner${toJson(k.toString())}: ${toJson(v, inner)}" }
        is List<*> -> if (value.isEmpty()) "[]" else value.joinToString(",\n", "[\n", "\n$indent]") { inner + toJson(it, inner) }
        is String -> buildString {
            append('"')
            for (c in value) {
                when {
                    c == '"' || c == '\\' -> append('\\').append(c)
                    c < ' ' -> append("\\u%04x".format(c.code))
                    else -> append(c)
                }
            }
            append('"')
        }
        else -> value.toString()
    }
}
