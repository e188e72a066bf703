/*
 * Keeps a fixed in-memory registry of three OAuth client configurations, filled once in the
 * constructor and afterwards only read. getClient looks up a client by its id and returns null
 * when the id is unknown. Every client gets the same default and maximum token lifetimes; they
 * differ in response type, redirect template, the boolean flag, cookie path and login message key.
 */
package biz.brarorex.pcng.service.auth.impl;

import biz.brarorex.pcng.service.auth.OAuthClientConfig;
import biz.brarorex.pcng.service.auth.OAuthResponseType;
import biz.brarorex.pcng.service.auth.TrustedClientService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TrustedClientServiceImpl implements TrustedClientService {

    private static final Logger logger = LoggerFactory.getLogger(TrustedClientServiceImpl.class);

    /**
     * 60 * 60 = 3600 seconds, one hour; the maximum below is 60 * 60 * 24 = 86400 seconds, one
     * day.
     */
    private static final int DEFAULT_TOKEN_LIFETIME_SECONDS = 60 * 60;
    private static final int MAX_TOKEN_LIFETIME_SECONDS = 60 * 60 * 24;

    private static final String MOBILE_RELEASE_BASE_REDIRECT_URL = "/mobile/release";
    /**
     * These templates hold {port} and {authCode} placeholders; this class stores them unchanged.
     */
    private static final String PRINT_DEPLOY_BASE_REDIRECT_URL = "http://127.0.0.1:{port}/callback?code={authCode}";
    private static final String USER_CLIENT_BASE_REDIRECT_URL = "http://127.0.0.1:{port}/callback?code={authCode}";

    /**
     * Only the mobile-release client sets a cookie path; the other two pass null.
     */
    private static final String MOBILE_RELEASE_COOKIE_PATH = "/rpc/api/rest/internal/mobilerelease/api/login";

    private static final String LOGIN_MESSAGE_KEY_PC_CLIENT = "login.pc-client";
    private static final String LOGIN_MESSAGE_KEY_MOBILE_RELEASE = "login.mobile-release";
    private static final String LOGIN_MESSAGE_KEY_PRINT_DEPLOY = "login.print-deploy";

    /**
     * Keyed by client id and written only during construction, so lookups read a map that has
     * already been filled.
     */
    private final Map<String, OAuthClientConfig> clientMap = new ConcurrentHashMap<>();

    public TrustedClientServiceImpl() {
        logger.debug("Initializing TrustedClientRegistry with pre-defined clients.");

        register(new OAuthClientConfig(
                    "native-user-client-app",
                    OAuthResponseType.CODE,
                    USER_CLIENT_BASE_REDIRECT_URL,
                    true,
                    DEFAULT_TOKEN_LIFETIME_SECONDS,
                    MAX_TOKEN_LIFETIME_SECONDS,
                    null,
                    LOGIN_MESSAGE_KEY_PC_CLIENT
        ));

        register(new OAuthClientConfig(
                "internal-mobile-release",
                OAuthResponseType.ID_TOKEN,
                MOBILE_RELEASE_BASE_REDIRECT_URL,
                false,
                DEFAULT_TOKEN_LIFETIME_SECONDS,
                MAX_TOKEN_LIFETIME_SECONDS,

                MOBILE_RELEASE_COOKIE_PATH,
                LOGIN_MESSAGE_KEY_MOBILE_RELEASE
        ));

        register(new OAuthClientConfig(
                "8e4f2a1b-3c5d-4e6f-9a0b-1c2d3e4f5a6b",
                OAuthResponseType.CODE,
                PRINT_DEPLOY_BASE_REDIRECT_URL,
                false,
                DEFAULT_TOKEN_LIFETIME_SECONDS,
                MAX_TOKEN_LIFETIME_SECONDS,
                null,
                LOGIN_MESSAGE_KEY_PRINT_DEPLOY

        ));

        logger.debug("Successfully registered [{}] trusted clients.", clientMap.size());
    }

    @Override
    public OAuthClientConfig getClient(String clientId) {
        logger.debug("Looking up client configuration for ID: [{}]", clientId);
        // Returns null for an unknown id, and ConcurrentHashMap throws NullPointerException if
        // clientId is null.
        return clientMap.get(clientId);
    }

    /**
     * put replaces any earlier entry with the same client id, so the last registration wins.
     */
    private void register(OAuthClientConfig config) {
        clientMap.put(config.clientId(), config);
    }
}
