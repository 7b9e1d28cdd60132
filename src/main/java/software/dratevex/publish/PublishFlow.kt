package software.dratevex.publish

import java.net.URI
import org.gradle.api.logging.Logger
import software.dratevex.publish.http.ReleasePublisher
import software.dratevex.publish.http.SnapshotPublisher
import software.dratevex.publish.security.auth.AccessToken

/**
 * Upload every artifact of [publication] to the remote [`root`][root] URI over [accessToken].
 *
 * Artifacts are aggregated by coordinate via [aggregateArtifacts], then routed to
 * [publisherFor] based on the version suffix: a `-SNAPSHOT` suffix selects
 * [SnapshotPublisher]; anything else selects [ReleasePublisher]. Each publisher is
 * wrapped with [transientIoRetry] and parallelized.
 *
 * The [logger] receives a one-line summary on completion.
 */
internal fun publishAllArtifacts(
    root: URI,
    accessToken: AccessToken,
    publication: Publication,
    inputs: ArtifactInputProperties,
    logger: Logger,
) {
    // Coordinates are uploaded one after another. If publish throws, later coordinates are skipped
    // and no summary is logged.
    for ((coordinates, artifacts) in inputs.aggregateArtifacts(publication)) {
        publisherFor(coordinates = coordinates, root = root, accessToken = accessToken)
            .retrying(transientIoRetry)
            .parallelized()
            .publish(artifacts)
    }
    // Names only the root coordinates, even when several were uploaded.
    logger.lifecycle("Published ${publication.coordinates} to $root")
}

/**
 * Resolve the [Publisher] for [coordinates] — selects [SnapshotPublisher] for a
 * `-SNAPSHOT` [Coordinates.version] and [ReleasePublisher] otherwise.
 */
fun publisherFor(
    coordinates: Coordinates,
    root: URI,
    accessToken: AccessToken,
): Publisher =
    if (coordinates.isSnapshot) {
        // The match is case-sensitive and checks only the suffix, so "1.0-snapshot" goes to
        // ReleasePublisher.
        SnapshotPublisher(root, coordinates, accessToken)
    } else {
        ReleasePublisher(root, coordinates, accessToken)
    }
