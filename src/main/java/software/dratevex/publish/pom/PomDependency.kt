package software.dratevex.publish.pom

import java.io.Serializable

/** One `<dependency>` of a rendered POM; Serializable because Gradle fingerprints `@Input` lists. */
data class PomDependency(
    val groupId: String,
    val artifactId: String,
    val version: String,
    val scope: String,
) : Serializable
