/*
 * Immutable result of an OAuth2 login check. Three factories fix the flag combinations: success
 * sets both flags with an empty error, unauthenticated clears both and leaves the username empty,
 * and unauthorized is authenticated but not authorized.
 */
package biz.brarorex.pcng.service.oauth2

import kotlin.jvm.JvmStatic

data class OAuth2AuthenticationResponse(
  val isAuthenticated: Boolean,
  val isAuthorized: Boolean,
  val error: String,
  val username: String = ""
) {
  /**
   * JvmStatic lets Java callers invoke these factories as static methods.
   */
  companion object {

    @JvmStatic
    fun success(username: String): OAuth2AuthenticationResponse {
      return OAuth2AuthenticationResponse(
          isAuthenticated = true,
          isAuthorized = true,
          error = "",
          username = username
      )
    }

    @JvmStatic
    fun unauthenticated(error: String): OAuth2AuthenticationResponse {
      return OAuth2AuthenticationResponse(
          isAuthenticated = false,
          isAuthorized = false,
          error = error
      )
    }

    @JvmStatic
    fun unauthorized(error: String, username: String = ""): OAuth2AuthenticationResponse {
      return OAuth2AuthenticationResponse(
          isAuthenticated = true,
          isAuthorized = false,
          error = error,
          username = username
      )
    }
  }
}
