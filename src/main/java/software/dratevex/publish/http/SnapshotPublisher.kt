/*
 * Uploads a -SNAPSHOT as a Maven unique snapshot through a ReleasePublisher that PUTs into the
 * version folder. Each publish renames every file from the -SNAPSHOT version to one timestamped,
 * numbered version that stays fixed for the instance. The first publish then uploads the folder's
 * maven-metadata.xml and its checksums, naming that timestamp and build number.
 */
package software.dratevex.publish.http

import java.net.URI
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import software.dratevex.publish.Artifact
import software.dratevex.publish.ChecksummedArtifact
import software.dratevex.publish.Coordinates
import software.dratevex.publish.Publisher
import software.dratevex.publish.SingleArtifact
import software.dratevex.publish.TextArtifact
import software.dratevex.publish.security.auth.AccessToken

/**
 * Publishes a `-SNAPSHOT` as a Maven unique snapshot: every file that this instance uploads, from
 * any thread, carries one timestamp and one build number, which the version folder's
 * `maven-metadata.xml` names so that consumers resolve the `-SNAPSHOT` version.
 */
class SnapshotPublisher(root: URI, private val coordinates: Coordinates, accessToken: AccessToken) : Publisher {
    private val release = ReleasePublisher(root, coordinates, accessToken)
    /**
     * This is UTC and fixed at construction, so every file and the metadata share it. The
     * metadata's lastUpdated is the same text without its dot.
     */
    private val timestamp = ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMdd.HHmmss"))

    /** One more than the build number in the version folder's metadata, else 1. */
    private val buildNumber by lazy {
        // This is read on first use, before any upload. A missing file, or one with no
        // buildNumber, gives 1; a stored 7 gives 8.
        release.fetch("maven-metadata.xml")
            ?.let { Regex("<buildNumber>(\\d+)</buildNumber>").find(it) }
            ?.let { it.groupValues[1].toInt() + 1 } ?: 1
    }

    /**
     * The body runs only once, on the first metadata.value, so later publish calls do not upload
     * the metadata again.
     */
    private val metadata = lazy {
        val xml = buildString {
            appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
            appendLine("""<metadata modelVersion="1.1.0">""")
            appendLine("  <groupId>${coordinates.groupId}</groupId>")
            appendLine("  <artifactId>${coordinates.artifactId}</artifactId>")
            appendLine("  <version>${coordinates.version}</version>")
            appendLine("  <versioning>")
            appendLine("    <snapshot>")
            appendLine("      <timestamp>$timestamp</timestamp>")
            appendLine("      <buildNumber>$buildNumber</buildNumber>")
            appendLine("    </snapshot>")
            appendLine("    <lastUpdated>${timestamp.replace(".", "")}</lastUpdated>")
            appendLine("  </versioning>")
            appendLine("</metadata>")
        }
        release.publish(listOf(ChecksummedArtifact(TextArtifact("maven-metadata.xml", xml))))
    }

    override fun publish(artifacts: List<Artifact>) {
        val uniqueVersion = "${coordinates.version.removeSuffix("-SNAPSHOT")}-$timestamp-$buildNumber"
        release.publish(
            artifacts.flatMap { it.files }.map { file ->
                object : SingleArtifact {
                    // Every occurrence of the version in the name is replaced: with build 8,
                    // lib-1.0-SNAPSHOT.jar becomes lib-1.0-<timestamp>-8.jar.
                    override val filename = file.filename.replace(coordinates.version, uniqueVersion)

                    override fun bytes() = file.bytes()
                }
            },
        )
        // This is forced only after the files are uploaded, so the metadata is written after the
        // files it names.
        metadata.value
    }
}
