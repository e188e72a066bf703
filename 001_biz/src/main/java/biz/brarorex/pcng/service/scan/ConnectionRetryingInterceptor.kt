/*
 * Re-sends an OkHttp request when proceeding the chain throws an exception of the configured class
 * or one of its subclasses. Before each repeat it sleeps a random 500 to 9999 ms. Any other
 * exception is rethrown at once. The loop ends either by returning the first successful response
 * or by rethrowing once the retry budget is used up.
 */
package biz.brarorex.pcng.service.scan

import com.google.common.util.concurrent.Uninterruptibles
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import mu.KotlinLogging
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Retries requests that fail with an exception of type [ex], up to [maxRetries] retries, waiting a random
 * delay before each retry.
 * Note, it does nothing to ensure servers do not process both requests.
 */
class ConnectionRetryingInterceptor(
    private val maxRetries: Int,
    private val ex: Class<out Exception>
) : Interceptor {

    private val logger = KotlinLogging.logger {}

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response: Response? = null
        var tryCount = 0
        var success: Boolean
        while (true) {
            if (tryCount > 0) {
                // The upper bound of nextLong is exclusive, so the delay is at least 500 ms and
                // below 10000 ms.
                val sleepFor = ThreadLocalRandom.current().nextLong(500L, 10000L)
                logger.info { "Retrying in $sleepFor ms: $request" }
                // Interrupts do not cut the delay short; Guava restores the thread's interrupt
                // flag after the sleep.
                Uninterruptibles.sleepUninterruptibly(sleepFor, TimeUnit.MILLISECONDS)
            }
            success = false
            // tryCount counts attempts, including the first one. With maxRetries = 2, attempts 1
            // and 2 may be retried, and attempt 3 fails because 3 > 2, which makes three tries in
            // total.
            ++tryCount
            try {
                response = chain.proceed(request)
                success = true
            } catch (e: Exception) {
                // isAssignableFrom also matches subclasses of ex, so an exception counts as
                // retryable when it is an ex or extends it.
                if (ex.isAssignableFrom(e::class.java)) {
                    if (canRetry(tryCount)) {
                        logger.warn { "Failed on attempt $tryCount for request '${request.url}', error: $e." }
                    } else {
                        logger.error { "Request failed after $tryCount tries: ${request.url}, error: $e" }
                        throw e
                    }
                } else {
                    logger.debug { "Not retrying request '${request.url}' as $e is not related to $ex" }
                    throw e
                }
            }
            if (success) {
                if (tryCount > 1) {
                    logger.info { "Recovered request and completed after $tryCount tries: ${request.url}" }
                }
                // response is non-null here because success is set only after proceed has
                // returned.
                return response!!
            }
        }
    }

    private fun canRetry(tryCount: Int): Boolean {
        return tryCount <= maxRetries
    }
}
