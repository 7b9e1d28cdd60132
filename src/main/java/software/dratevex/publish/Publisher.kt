package software.dratevex.publish

import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

/** Uploads [Artifact]s to one repository. */
fun interface Publisher {
    fun publish(artifacts: List<Artifact>)
}

/** How often a failed publish is tried, and how long to pause between tries. */
class RetryPolicy(val attempts: Int, val pauseMillis: Long)

/** The policy for transient I/O failures: three attempts. */
val transientIoRetry = RetryPolicy(attempts = 3, pauseMillis = 500)

/** Tries a publish that fails with an [IOException] again, up to [policy]'s attempts; other failures are not retried. */
fun Publisher.retrying(policy: RetryPolicy): Publisher = Publisher { artifacts ->
    var attempt = 1
    while (true) {
        try {
            return@Publisher publish(artifacts)
        } catch (e: IOException) {
            if (attempt++ >= policy.attempts) throw e
            Thread.sleep(policy.pauseMillis)
        }
    }
}

/** Publishes each artifact concurrently on a small pool, waits for all, and rethrows the first failure. */
fun Publisher.parallelized(): Publisher = Publisher { artifacts ->
    val pool = Executors.newFixedThreadPool(4)
    try {
        val failures = artifacts.map { pool.submit { publish(listOf(it)) } }
            .mapNotNull { runCatching { it.get() }.exceptionOrNull() }
        failures.firstOrNull()?.let { throw (it as? ExecutionException)?.cause ?: it }
    } finally {
        pool.shutdown()
    }
}
