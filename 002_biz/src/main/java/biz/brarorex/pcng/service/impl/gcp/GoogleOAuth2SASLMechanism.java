/*
 * Implements the X-OAUTH2 SASL mechanism for the notification connection. authenticate asks a
 * statically held token provider for a token and sends a custom auth stanza. That stanza carries
 * Base64 auth data built from the authentication id and the token. The provider field is static
 * and shared by all instances, and GcpNotificationServiceImpl sets it before registering this
 * class with Smack.
 */
package biz.brarorex.pcng.service.impl.gcp;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.apache.commons.codec.binary.Base64;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleOAuth2SASLMechanism extends SASLMechanism {

    protected static final Logger logger = LoggerFactory.getLogger(GoogleOAuth2SASLMechanism.class);
    private static final String NAME = "X-OAUTH2";

    private static Callable<Optional<String>> accessTokenProvider;

    public GoogleOAuth2SASLMechanism(SASLAuthentication saslAuthentication) {
        super(saslAuthentication);
    }

    static void setAccessTokenProvider(Callable<Optional<String>> accessTokenProvider) {
        GoogleOAuth2SASLMechanism.accessTokenProvider = accessTokenProvider;
    }
    
    @Override
    protected String getName() {
        return NAME;
    }

    @Override
    protected void authenticate() throws IOException, SmackException.NotConnectedException {
        // An empty Optional becomes a null token in the auth data rather than aborting
        // authentication.
        final Optional<String> accessToken = getAccessToken();
        final Packet authPacket = new OAuth2AuthMechanism(authenticationId, accessToken.orElse(null));
        getSASLAuthentication().send(authPacket);
    }

    private Optional<String> getAccessToken() {
        Optional<String> accessToken = Optional.empty();
        try {
            // If no provider has been set, the resulting NullPointerException is caught like any
            // other provider failure, and the result stays empty.
            accessToken = GoogleOAuth2SASLMechanism.accessTokenProvider.call();
        } catch (Exception e) {
            logger.error("[GCP] Error obtaining access token for notification service", e);
        }
        return accessToken;
    }

    protected static class OAuth2AuthMechanism extends Packet {

        private static final String AUTH_STANZA_TEMPLATE = "<auth xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\" " +
                "xmlns:auth=\"http://www.google.com/talk/protocol/auth\" " +
                "mechanism=\"X-OAUTH2\" " +
                "auth:allow-generated-jid=\"true\" " +
                "auth:client-uses-full-bind-result=\"true\">%s</auth>";

        private static final String AUTH_DATA_TEMPLATE = "";
        private final String _authStanza;

        /**
         * Formats the id and token into the data template, Base64-encodes the result as UTF-8 and
         * places it in the auth stanza, all once at construction. toXML returns that stored text.
         */
        OAuth2AuthMechanism(String clientId, String accessToken) {
            final String authData = String.format(AUTH_DATA_TEMPLATE, clientId, accessToken);
            final String authDataBase64 = new String(Base64.encodeBase64(authData.getBytes(Charsets.UTF_8)), Charsets.UTF_8);
            _authStanza = String.format(AUTH_STANZA_TEMPLATE, authDataBase64);
        }

        @Override
        public String toXML() {
            return _authStanza;
        }
    }
}
