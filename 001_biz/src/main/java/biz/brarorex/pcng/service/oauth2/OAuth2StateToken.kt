/*
 * Builds OAuth2 state tokens as a random part, then "~", then the flow name, and reads the flow
 * back from the text after the last "~".
 */
package biz.brarorex.pcng.service.oauth2

import java.math.BigInteger
import java.security.SecureRandom

import mu.KotlinLogging

object OAuth2StateToken {

  private val logger = KotlinLogging.logger {}

  private const val delimiter = "~"

  fun generate(flow: String): String {
    logger.trace { "Generating state token using algorithm = " + SecureRandom().algorithm }

    // In base 32, 130 random bits give at most 26 characters from 0-9 and a-v, so no "~" appears
    // here.
    val state = BigInteger(130, SecureRandom()).toString(32)
    val token = state + delimiter + flow
    return token
  }

  fun getFlow(stateToken: String): String {
    val parts = stateToken.substringAfterLast(delimiter)
    return parts
  }
}
