/*
 * Checks that the redirect a client configuration builds after login hands the state value back
 * intact. The state holds an ampersand, a plus and a hash, each of which would split or cut the
 * query if it were not encoded.
 */
package biz.brarorex.pcng.service.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

/** The redirect a trusted client gets back after login. */
class OAuthClientConfigTest {

    @Test
    void stateComesBackToTheClientUnchanged() {
        OAuthClientConfig client = new OAuthClientConfig("client", OAuthResponseType.CODE,
                "http://localhost:{port}/cb?code={authCode}", false, 60, 600, null, "login.message");

        // 4711 fills {port} and "xyz" fills {authCode} in the template, so the code parameter must
        // come back as xyz.
        UriComponents redirect = UriComponentsBuilder.fromUriString(client.buildRedirectUri(4711, "xyz", "a&b+c#d")).build();

        assertEquals("xyz", redirect.getQueryParams().getFirst("code"));
        // getQueryParams gives the values still encoded, so the state is decoded before it is
        // compared.
        assertEquals("a&b+c#d", UriUtils.decode(redirect.getQueryParams().getFirst(OAuthClientConfig.PARAM_STATE),
                StandardCharsets.UTF_8));
    }
}
