/*
 * Updates the artifact-level maven-metadata-local.xml that sits beside the version folders. The
 * whole file is rewritten from the versions and release found in the old text by regex.
 */
package software.dratevex.publish.maven.local

import java.nio.file.Files
import java.nio.file.Path
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import software.dratevex.publish.Coordinates

/** The artifact-level `maven-metadata-local.xml` of a local Maven repository. */
object MavenMetadata {
    /** Adds [coordinates]' version to its artifact's metadata under [root], keeping the versions listed before. */
    fun writeForCoordinates(coordinates: Coordinates, root: Path) {
        // The artifact's folder is the parent of the version folder: org/example/greeting/1.0
        // gives org/example/greeting.
        val file = root.resolve(coordinates.path).parent.resolve("maven-metadata-local.xml")
        val old = if (Files.exists(file)) Files.readString(file) else ""
        // distinct keeps first occurrences, so republishing 1.0 over [1.0, 1.1-SNAPSHOT] leaves
        // both the list and its order unchanged.
        val versions = (Regex("<version>([^<]+)</version>").findAll(old).map { it.groupValues[1] } + coordinates.version).distinct()
        val release = if (coordinates.isSnapshot) {
            // A snapshot keeps the old release; with no old file, no release element is written.
            Regex("<release>([^<]+)</release>").find(old)?.groupValues?.get(1)
        } else {
            coordinates.version
        }
        val lastUpdated = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
        // Creates the artifact folder in case it does not exist yet.
        Files.createDirectories(file.parent)
        Files.writeString(
            file,
            buildString {
                appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
                appendLine("<metadata>")
                appendLine("  <groupId>${coordinates.groupId}</groupId>")
                appendLine("  <artifactId>${coordinates.artifactId}</artifactId>")
                appendLine("  <versioning>")
                // latest is the version published last, even when it is lower than a version
                // already listed.
                appendLine("    <latest>${coordinates.version}</latest>")
                release?.let { appendLine("    <release>$it</release>") }
                appendLine("    <versions>")
                versions.forEach { appendLine("      <version>$it</version>") }
                appendLine("    </versions>")
                appendLine("    <lastUpdated>$lastUpdated</lastUpdated>")
                appendLine("  </versioning>")
                appendLine("</metadata>")
            },
        )
    }
}
