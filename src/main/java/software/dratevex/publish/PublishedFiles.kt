package software.dratevex.publish

import java.nio.file.Files
import java.nio.file.Path

/**
 * For [publication], build the per-coordinate lists of [Artifact]s that the
 * per-backend publishers consume. Each [SingleArtifact] is emitted as a
 * [ChecksummedArtifact] and, when present, followed by its detached OpenPGP
 * signature (`<file>.asc`), itself wrapped as a [ChecksummedArtifact].
 *
 * The output is keyed by [Coordinates] (in `publication.allCoordinates` order) so
 * each per-archive publish step consumes exactly its own entry.
 *
 * Independent of Gradle — every parameter is a resolved [Path]; POM and `.module`
 * files are read from disk.
 *
 * @param publication value object describing what to publish
 * @param primaryJar java archive artefact
 * @param classifiedJars classified JARs such as `-javadoc.jar` / `-sources.jar`
 * @param pomsByName POM files keyed by their on-disk filename (`<baseName>.pom`)
 * @param modulesByName `.module` files keyed by their on-disk filename
 * @param signaturesByName OpenPGP signatures keyed by the filename of the file they sign (`<file>.asc`)
 */
public fun aggregatePublishedFiles(
    publication: Publication,
    primaryJar: Path,
    classifiedJars: List<Path>,
    pomsByName: Map<String, Path>,
    modulesByName: Map<String, Path>,
    signaturesByName: Map<String, Path>,
): Map<Coordinates, List<Artifact>> =
    buildMap {
        // buildMap keeps insertion order, so the map follows allCoordinates. A repeated coordinate
        // would overwrite its earlier entry.
        publication.allCoordinates.forEach { coords ->
            val isPrimary = coords == publication.coordinates
            val baseArtifacts: List<SingleArtifact> = buildList {
                // Only the primary coordinate carries JARs. The other coordinates get a POM and an
                // optional module.
                if (isPrimary) {
                    add(FileArtifact("${coords.baseName}.jar", primaryJar))
                    // The same primary JAR is emitted a second time under a name suffixed with the
                    // groupId. For example, baseName "lib" and groupId "org.acme" give
                    // "lib-org.acme.jar".
                    add(FileArtifact("${coords.baseName}-${coords.groupId}.jar", primaryJar))
                    // Classified JARs keep their on-disk filename, which is also the key used for
                    // their signature lookup.
                    classifiedJars.forEach { add(FileArtifact(it.fileName.toString(), it)) }
                }
                // Every coordinate needs a POM. getValue throws NoSuchElementException when one is
                // missing, while a missing module is skipped.
                val pomText = Files.readString(pomsByName.getValue("${coords.baseName}.pom"))
                add(TextArtifact("${coords.baseName}.pom", pomText))
                modulesByName["${coords.baseName}.module"]?.let {
                    val moduleText = Files.readString(it)
                    add(TextArtifact("${coords.baseName}.module", moduleText))
                }
            }
            put(
                coords,
                baseArtifacts.flatMap { single ->
                    buildList {
                        // Each artefact is immediately followed by its own signature, when
                        // present. The signature is checksummed too, and a missing signature is
                        // silently skipped.
                        add(ChecksummedArtifact(single))
                        signaturesByName["${single.filename}.asc"]?.let { sigPath ->
                            add(ChecksummedArtifact(FileArtifact("${single.filename}.asc", sigPath)))
                        }
                    }
                },
            )
        }
    }
