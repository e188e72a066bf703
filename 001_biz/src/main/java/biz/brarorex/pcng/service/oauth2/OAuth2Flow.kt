/*
 * Links OAuth2 flows to string codes; fromCode does an exact, case-sensitive match and returns
 * null for unknown codes.
 */
package biz.brarorex.pcng.service.oauth2

enum class OAuth2Flow(val code: String) {
  GOOGLE_LOGIN("google-login-flow"),
  GOOGLE_LOGIN_MOBILE_RELEASE("google-login-flow-mobile-release");

  companion object {
    fun fromCode(code: String): OAuth2Flow? {
      return values().firstOrNull { it.code == code }
    }
  }
}
