/*
 * Obtains IMAP access tokens for email printing through the OAuth 2.0 device authorisation flow
 * against a Microsoft login host. The constructor resolves the regional login host and the scope
 * once. getAccessGrant then requests a device code, publishes the sign-in message through
 * EmailPrintingManager and returns the code. getAccessToken(false, code) exchanges that code for
 * tokens and returns empty with status WAITING while sign-in is still pending.
 * getAccessToken(true, ...) uses the refresh token that every successful exchange saves in config.
 * Both requests post multipart forms through the shared OkHttpClient, and their results feed back
 * into EmailPrintingManager status and messages.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.EmailPrintingManager;
import biz.brarorex.pcng.service.MailServerAuthorisationService;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Optional;

import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MSOAuthMailServerDeviceAuthorisationServiceImpl implements MailServerAuthorisationService {

    private static final Logger logger = LoggerFactory.getLogger(MSOAuthMailServerDeviceAuthorisationServiceImpl.class);

    public static final String HTTPS = "https";
    public static final String OAUTH_V_2_0 = "oauth2/v2.0/";
    public static final String DEVICECODE = "devicecode";
    public static final String TOKEN = "token";
    public static final String CLIENT_ID = "client_id";
    public static final String GRANT_TYPE = "grant_type";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String OAUTH_GRANT_TYPE_DEVICE_CODE = "urn:ietf:params:oauth:grant-type:device_code";
    public static final String DEVICE_CODE = "device_code";
    public static final String SCOPE = "scope";
    private final ConfigManager configManager;
    private final ApplicationLogManager applicationLogManager;
    private final OkHttpClient okHttpClient;
    private final EmailPrintingManager emailPrintingManager;
    /**
     * Login host for the configured region, set only by the constructor.
     */
    private String msLogin;
    /**
     * Requested scope: offline_access, so the response carries a refresh token, plus IMAP access
     * on the region's Outlook host.
     */
    private String accessAsUserAll;

    public MSOAuthMailServerDeviceAuthorisationServiceImpl(ConfigManager configManager, EmailPrintingManager emailPrintingManager, OkHttpClient okHttpClient, ApplicationLogManager _applicationLogManager) {
        this.configManager = configManager;
        this.emailPrintingManager = emailPrintingManager;
        this.okHttpClient = okHttpClient;
        this.applicationLogManager = _applicationLogManager;
        // The region is read only here, so a later change to auth.microsoft.region takes effect
        // only for a new instance.
        initialiseMSServiceRegion();
    }

    private void initialiseMSServiceRegion() {
        String region = configManager.getString("auth.microsoft.region");
        // A missing or blank region setting falls back to "global".
        if (StringUtils.isBlank(region)) {
            region = "global";
        }
        msLogin = AzureServiceAddresses.getLoginHostWithRegion(region);
        accessAsUserAll = "offline_access https://" +
                AzureServiceAddresses.getOutlookHostWithRegion(region) +
                "/IMAP.AccessAsUser.All";
        logger.debug("Azure service region: {}, MS Login address: {}, Access Scope: {}", region, msLogin, accessAsUserAll);

    }

    @Override
    public Optional<String> getAccessGrant()
            throws IOException {
        final HttpUrl httpUrlDevice = getHttpUrl(DEVICECODE);

        // Status becomes WAITING before the request is sent, so it is already set if the call
        // throws.
        emailPrintingManager.setStatus(EmailPrintingManager.EmailPrintingStatus.WAITING);

        RequestBody requestBodyDevice = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(CLIENT_ID, configManager.getString("email-printing.ms-imap-oauth.application-id"))
                .addFormDataPart(SCOPE, accessAsUserAll)
                .build();
        Request requestDevice = new Request.Builder()
                .url(httpUrlDevice.url())
                .post(requestBodyDevice)
                .build();
        // The call is synchronous, and network failures surface as IOException to the caller.
        Response responseDevice = okHttpClient.newCall(requestDevice).execute();

        if (responseDevice.body() == null) {
            throw new IOException("Unexpected null body on response from execute");
        }

        // Only the device code, its lifetime and the sign-in message are used. Extra JSON fields
        // are ignored because of ignoreUnknown.
        if (responseDevice.isSuccessful()) {
            String responseBody = responseDevice.body().string();
            DeviceCodeResponse deviceCodeResponse = new ObjectMapper().readValue(responseBody, DeviceCodeResponse.class);
            // expires_in is the device code lifetime in seconds, stored so other code can read it
            // from config.
            configManager.setInteger("email-printing.ms-imap-oauth.expires-in", deviceCodeResponse.expiresIn);

            logger.debug("Device Code is retrieved and expires in {} ", deviceCodeResponse.expiresIn);

            // Process the response and initiate device sign-in
            emailPrintingManager.setEmailPrintSignInMessage(deviceCodeResponse.message);
            // The message tells the administrator where to sign in and which code to enter. Status
            // stays WAITING until the token exchange succeeds or fails.
            emailPrintingManager.setStatus(EmailPrintingManager.EmailPrintingStatus.WAITING);

            return Optional.of(deviceCodeResponse.deviceCode);
        }

        // A non-success response is closed and yields empty, with no status change or log entry.
        responseDevice.close();
        return Optional.empty();

    }

    @Override
    public Optional<String> getAccessToken(boolean refresh, String deviceCode) throws IOException {
        final HttpUrl httpUrl = getHttpUrl(TOKEN);

        MultipartBody.Builder requestBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(CLIENT_ID, configManager.getString("email-printing.ms-imap-oauth.application-id"));

        // A refresh sends the refresh token saved by the last successful exchange instead of a
        // device code.
        if (refresh) {
            requestBuilder
                    .addFormDataPart(GRANT_TYPE, REFRESH_TOKEN)
                    .addFormDataPart(REFRESH_TOKEN, configManager.getLongString("email-printing.ms-imap-oauth.refresh-token", StringUtils.EMPTY));
        } else {
            // The first exchange sends the device code returned by getAccessGrant.
            requestBuilder
                    .addFormDataPart(GRANT_TYPE, OAUTH_GRANT_TYPE_DEVICE_CODE)
                    .addFormDataPart(DEVICE_CODE, deviceCode);
        }

        RequestBody requestBody = requestBuilder.build();

        final Request request = new Request.Builder()
                .url(httpUrl.url())
                .post(requestBody)
                .build();

        Response response = okHttpClient.newCall(request).execute();

        if (response.body() == null) {
            throw new IOException("Unexpected null body on response from execute");
        }

        if (response.isSuccessful()) {
            ObjectMapper objectMapper = new ObjectMapper();
            AuthResp authResp = objectMapper.readValue(response.body().string(), AuthResp.class);
            // Every success overwrites the stored refresh token, so the next refresh uses the
            // newest one.
            configManager.setLongString("email-printing.ms-imap-oauth.refresh-token", authResp.refreshToken);
            logger.debug("refreshToken saved");
            return Optional.of(authResp.accessToken);
        } else {

            String errorMsg;
            // OkHttp reports -1 for an unknown length, so a body without a declared length takes
            // the else branch and is not parsed.
            if (response.body().contentLength() > 0) {
                AuthErrorResp authErrorResp = new ObjectMapper().readValue(response.body().string(), AuthErrorResp.class);
                errorMsg = authErrorResp.errorDesc;

                // authorization_pending means sign-in is not finished yet. The service keeps
                // running, and the caller can repeat the exchange later.
                if (authErrorResp.error.equals("authorization_pending")) {
                    emailPrintingManager.setStatus(EmailPrintingManager.EmailPrintingStatus.WAITING);
                    logger.debug("Waiting for admin to sign in, authorization is pending");
                    applicationLogManager.logWarn(
                            EmailPrintingManagerImpl.class,
                            "EmailPrintingService.error-fetch-mail",
                            new String[]{errorMsg});
                    return Optional.empty();
                }
            } else {
                // With no error body, the response's own text (status line and URL) becomes the
                // message.
                errorMsg = response.toString();
                response.close();
            }
            // Any other error is shown as the sign-in message with an "Error " prefix, stops email
            // printing and is logged as an error.
            if (!StringUtils.isEmpty(errorMsg)) {
                emailPrintingManager.setEmailPrintSignInMessage("Error " + errorMsg);
                emailPrintingManager.stopService();
                applicationLogManager.logError(
                        EmailPrintingManagerImpl.class,
                        "EmailPrintingService.error-fetch-mail",
                        new String[]{errorMsg});
                return Optional.empty();
            }
        }

        // Reached only when an error response produced an empty message.
        return Optional.empty();
    }


    /**
     * The directory id is the first path segment. OAUTH_V_2_0 joined with the endpoint name is
     * split on its slashes and added as the following segments.
     */
    @NotNull
    private HttpUrl getHttpUrl(String endpoint) {
        return new HttpUrl.Builder()
                .scheme(HTTPS)
                .host(msLogin)
                .addPathSegment(configManager.getString("email-printing.ms-imap-oauth.directory-id"))
                .addPathSegments(OAUTH_V_2_0 + endpoint)
                .build();
    }

    /**
     * Success body of the token endpoint. getAccessToken reads the access and refresh tokens.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class AuthResp {
        @JsonProperty("access_token")
        String accessToken;

        @JsonProperty("token_type")
        String tokenType;

        @JsonProperty("refresh_token")
        String refreshToken;
    }

    /**
     * Body of the device code endpoint. getAccessGrant reads the device code, lifetime and
     * message.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class DeviceCodeResponse {
        @JsonProperty("user_code")
        String userCode;
        @JsonProperty("device_code")
        String deviceCode;
        @JsonProperty("expires_in")
        int expiresIn;
        @JsonProperty("interval")
        int interval;
        @JsonProperty("message")
        String message;
        @JsonProperty("verification_uri")
        String verificationUri;
    }

    /**
     * Error body of the token endpoint. error is the code compared against authorization_pending,
     * and the description becomes the displayed message.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class AuthErrorResp {
        @JsonProperty
        String error;
        @JsonProperty(value = "error_description")
        String errorDesc;
    }

}
