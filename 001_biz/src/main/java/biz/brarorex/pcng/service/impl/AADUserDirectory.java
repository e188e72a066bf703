/*
 * Connects an Azure AD tenant to the application's user-directory interface through OAuth2 and
 * paged OData REST calls over OkHttp. It can list users and groups, resolve group members, look up
 * one user, check group membership and verify a password. The constructors normalise the
 * configured field names and build the `$select` list once. Every read goes through makeRequest,
 * which gets an app-only bearer token from getToken. That token is cached in two atomic fields and
 * renewed by refreshToken when close to expiry. Each JSON reply is mapped onto the nested OData
 * classes, and user objects are turned into BasicUserDetailsFromDir by extractUserDetails.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.BasicUserDetailsFromDir;
import biz.brarorex.pcng.domain.UserSourceType;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserDirectory;
import biz.brarorex.pcng.service.network.NetworkSettings;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.TrustAllSSLSocketFactory;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AADUserDirectory implements UserDirectory {

    private static final Logger logger = LoggerFactory.getLogger(AADUserDirectory.class);

    /**
     * Safety margin in seconds: getToken only reuses the cached token while
     * DateTimeUtils.secondsBetween(expiry, now) is above this value.
     */
    private static final int TOKEN_EXPIRY_REM_TIME = 60;
    private static final String SCHEME = "https";
    /**
     * Appended after the tenant ID on the login host, giving a path of the form
     * `{tenant}/oauth2/v2.0/token`.
     */
    private static final String TOKEN_ENDPOINT = "oauth2/v2.0/token";
    private static final String USERS_ENDPOINT = "v1.0/users";
    private static final String GROUPS_ENDPOINT = "v1.0/groups";
    /**
     * Compared by exact, case-sensitive equality against AADUser.userType; users of this type are
     * always dropped during extraction.
     */
    private static final String AD_GUEST_USERTYPE = "Guest";
    /**
     * Used as the primary card-number attribute whenever the configured primary field is null or
     * empty.
     */
    public static final String DEFAULT_CARD_ID_FIELD = "employeeId";

    private final String tenantID;
    private final String appID;
    private final String clientSecret;
    private final boolean syncDisabledUsers;
    /**
     * Login and Graph host names, both resolved from the configured region in the constructor and
     * used for every URL this class builds.
     */
    private final String LOGIN_ADDRESS;
    private final String GRAPH_ADDRESS;
    /**
     * An empty configured value is stored as null, except that the primary card field falls back
     * to DEFAULT_CARD_ID_FIELD. These names are both requested in `$select` and read back from
     * AADUser.properties.
     */
    private final String userNameAliasField;
    private final String cardIdPrimaryField;
    private final String cardIdSecondaryField;
    private final String emailField;

    private final OkHttpClient client;
    private final ObjectMapper mapper;
    /**
     * A comma-separated `$select` value, built once in the constructor and reused by getAllUsers,
     * getGroupMembers and getUserDetails.
     */
    private final String userFieldsQuery;

    // Shared cache for token and expiry date
    private final AtomicReference<String> currentToken = new AtomicReference<>();
    /**
     * The token and its expiry are updated separately, so a reader may briefly see a new token
     * with the old expiry or the reverse; both start as an empty token and the construction time.
     */
    private final AtomicReference<ZonedDateTime> expiryDate = new AtomicReference<>();

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class OData {
        @JsonProperty("@odata.nextLink")
        public String nextLink;
    }

    /**
     * Body of the OAuth2 token endpoint reply. `expires_in` is kept as a string and parsed with
     * Integer.parseInt in refreshToken.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Token extends OData {

        @JsonProperty("expires_in")
        public String expiresInSeconds;

        @JsonProperty("access_token")
        public String accessToken;
    }

    @VisibleForTesting
    static class AADUser extends OData {

        @JsonProperty("id")
        public String id;

        @JsonProperty("givenName")
        public String givenName;

        @JsonProperty("surname")
        public String surName;

        @JsonProperty("displayName")
        public String displayName;

        @JsonProperty("userPrincipalName")
        public String userPrincipalName;

        @JsonProperty("officeLocation")
        public String officeLocation;

        @JsonProperty("department")
        public String department;

        @JsonProperty("userType")
        public String userType;

        /**
         * A primitive boolean, so a reply without `accountEnabled` maps to false, and such a user
         * is filtered out unless syncDisabledUsers is set.
         */
        @JsonProperty("accountEnabled")
        public boolean accountEnabled;

        // This is for non-default values, e.g. email and card number
        private final Map<String, String> properties = new HashMap<>();

        @JsonAnySetter
        public void add(String property, @Nullable Object value) {
            String strValue = ""; // Empty string will be used for null values
            if (value != null) {
                // Any other value is kept in its string form
                strValue = value.toString();
            }

            properties.put(property, strValue);
        }

        /**
         * Returns null when the property was absent from the reply and "" when it was present but
         * null; HashMap.get(null) also returns null when the field name is unset.
         */
        public String getProperty(String property) {
            return properties.get(property);
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class AADGroup extends OData {

        @JsonProperty("id")
        public String id;

        @JsonProperty("displayName")
        public String displayName;
    }

    /**
     * One page of a user collection. It is also used for group `members` replies, where entries
     * that are not users may come back without a userPrincipalName.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class AADUsers extends OData {

        @JsonProperty("value")
        public List<AADUser> users;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class AADGroups extends OData {

        @JsonProperty("value")
        public List<AADGroup> groups;
    }

    /**
     * Only `error_description` is read from a failed password-grant reply and passed to
     * UserAuthenticationResponse.fail.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class AuthErrorResp {

        @JsonProperty("error_description")
        String errorDesc;
    }

    /**
     * Reads every setting from configuration by key and delegates to the string-based constructor,
     * which builds the HTTP client from the network settings.
     */
    public AADUserDirectory(
            ConfigManager configManager,
            NetworkSettings networkSettings
    ) {
        this(
                configManager.getString("azure-ad-tenant-id-user-sync"),
                configManager.getString("azure-ad-app-id-user-sync"),
                configManager.getString("azure-ad-client-secret-user-sync"),
                configManager.getBoolean("azure-ad-sync-disabled-user"),
                configManager.getString("auth.microsoft.region"),
                configManager.getString("ldap.schema.secondary-username-field"),
                configManager.getString("ldap.schema.user-card-id-field"),
                configManager.getString("ldap.schema.user-second-card-id-field"),
                configManager.getString("ldap.schema.user-email-field"),
                configManager.getBoolean("azure-ad-user-sync-proxy-trust-all-certs"),
                networkSettings
        );
    }

    /**
     * Builds an OkHttpClient from the proxy settings, then passes it to the main constructor;
     * tests can call the main constructor directly with their own client.
     */
    public AADUserDirectory(
            String tenant, String appId, String secret, boolean syncDisabledUsers, String region,
            String userNameAliasField, String cardIdPrimaryField, String cardIdSecondaryField,
            String emailField, boolean trustAllCertsProxy, NetworkSettings networkSettings
    ) {
        this(
                tenant, appId, secret, syncDisabledUsers, region, userNameAliasField, cardIdPrimaryField, cardIdSecondaryField,
                emailField, createHttpClient(trustAllCertsProxy, networkSettings)
        );
    }

    /**
     * Stores settings and primes the token cache. Does no network I/O; the first token is fetched
     * lazily by getToken.
     */
    public AADUserDirectory(
            String tenant, String appId, String secret, boolean syncDisabledUsers, String region,
            String userNameAliasField, String cardIdPrimaryField, String cardIdSecondaryField,
            String emailField, OkHttpClient okHttpClient
    ) {
        logger.debug("Configuring AAD graph user directory, service region is {}", region);

        tenantID = tenant;
        appID = appId;
        clientSecret = secret;
        this.syncDisabledUsers = syncDisabledUsers;
        client = okHttpClient;
        mapper = new ObjectMapper();

        // initialise shared token cache fields
        currentToken.set("");
        // Setting the expiry to now gives getToken no remaining lifetime to reuse the empty
        // initial token.
        expiryDate.set(ZonedDateTime.now());

        LOGIN_ADDRESS = AzureServiceAddresses.getLoginHostWithRegion(region);
        GRAPH_ADDRESS = AzureServiceAddresses.getGraphHostWithRegion(region);

        // alternate user name field
        this.userNameAliasField = StringUtils.isNotEmpty(userNameAliasField) ? userNameAliasField : null;
        // user card ids
        this.cardIdPrimaryField = StringUtils.isNotEmpty(cardIdPrimaryField) ? cardIdPrimaryField : DEFAULT_CARD_ID_FIELD;
        // Empty strings are turned into null here so that later null checks, and the
        // Strings.isNullOrEmpty checks in buildUserFieldsQuery, treat "" and unset alike.
        this.cardIdSecondaryField = StringUtils.isNotEmpty(cardIdSecondaryField) ? cardIdSecondaryField : null;
        // user emails
        this.emailField = StringUtils.isNotEmpty(emailField) ? emailField : null;

        // Create query for fetching needed user details
        userFieldsQuery = buildUserFieldsQuery();
    }

    /**
     * Always routes through the configured proxy, which may be Proxy.NO_PROXY.
     */
    private static OkHttpClient createHttpClient(boolean trustAllCertsProxy, NetworkSettings networkSettings) {
        Proxy proxy = networkSettings.getProxy();

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().proxy(proxy);

        // Certificate and hostname checks are replaced only when a real proxy is in use and the
        // flag is set; with NO_PROXY the flag has no effect.
        if (proxy != Proxy.NO_PROXY && trustAllCertsProxy) {
            logger.debug("Trusting all certs for AAD User Directory proxy");
            clientBuilder.sslSocketFactory(TrustAllSSLSocketFactory.getDefault(), TrustAllSSLSocketFactory.getTrustAllTrustManager());
            clientBuilder.hostnameVerifier((hostname, session) -> true);
        }

        return clientBuilder.build();
    }

    /**
     * Returns the cached token while more than TOKEN_EXPIRY_REM_TIME seconds are reported between
     * expiry and now; otherwise it calls refreshToken, which may return "" on failure.
     */
    private String getToken() {
        long diff = DateTimeUtils.secondsBetween(expiryDate.get(), ZonedDateTime.now());
        if (diff > TOKEN_EXPIRY_REM_TIME) {
            return currentToken.get();
        } else {
            return refreshToken();
        }
    }

    /**
     * Makes a live token request and returns true only if a non-empty access token came back; as a
     * side effect, this refreshes the shared token cache.
     */
    public boolean isConfiguredCorrectly() {
        // try refreshing token
        return !Strings.isNullOrEmpty(refreshToken());
    }

    /**
     * Builds a throwaway instance from unsaved settings just to try a token request, so settings
     * can be checked before they are stored.
     */
    public static boolean checkConfiguration(
            String tenant, String appId, String secret, boolean syncDisabledUsers, String region,
            String userNameAliasField, String cardIdPrimaryField, String cardIdSecondaryField,
            String emailField, boolean trustAllCertsProxy, NetworkSettings networkSettings
    ) {
        return new AADUserDirectory(
                tenant,
                appId,
                secret,
                syncDisabledUsers,
                region,
                userNameAliasField,
                cardIdPrimaryField,
                cardIdSecondaryField,
                emailField,
                trustAllCertsProxy,
                networkSettings
        ).isConfiguredCorrectly();
    }

    private String refreshToken() {
        logger.debug("Getting new token for AAD graph user directory");

        HttpUrl httpUrl = new HttpUrl.Builder()
                .scheme(SCHEME)
                .host(LOGIN_ADDRESS)
                .addPathSegment(tenantID)
                .addPathSegments(TOKEN_ENDPOINT)
                .build();

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("client_id", appID)
                .addFormDataPart("client_secret", clientSecret)
                .addFormDataPart("scope", SCHEME + "://" + GRAPH_ADDRESS + "/.default")
                .addFormDataPart("grant_type", "client_credentials")
                .build();

        Request request = new Request.Builder().url(httpUrl.url()).post(requestBody).build();
        logger.debug(
                "New token request url: {}, tenant ID: {}, app ID: {}, for AAD graph user directory",
                httpUrl.url(), tenantID, appID
        );
        // make new request
        try (Response response = client.newCall(request).execute()) {
            // The cached token is cleared only on this path; the other failure paths below leave
            // the previous cached value in place.
            if (response.body() == null) {
                logger.error("Received empty response body for access token from url: {}", httpUrl.url());
                currentToken.set("");
                return "";
            }
            String jsonData = response.body().string();
            Token tokenData = mapper.readValue(jsonData, Token.class);

            if (StringUtils.isEmpty(tokenData.accessToken)) {
                logger.error("No access token received from url: {}", httpUrl.url());
                return "";
            }

            currentToken.set(tokenData.accessToken);
            // With no `expires_in`, the expiry is set to the current time so the token is not
            // counted as having lifetime left. For example, "3599" sets the expiry to now plus
            // 3599 seconds, so the token is reused until the margin check in getToken fails.
            if (StringUtils.isEmpty(tokenData.expiresInSeconds)) {
                expiryDate.set(ZonedDateTime.now());
            } else {
                expiryDate.set(DateTimeUtils.addSeconds(ZonedDateTime.now(), Integer.parseInt(tokenData.expiresInSeconds)));
            }
            return currentToken.get();
        } catch (JsonMappingException | JsonParseException e) {
            logger.error("Error parsing json data to token class {}", e.getMessage());
        } catch (IllegalStateException | IOException e) {
            logger.error("Wrong state for request call or IO error reading json data. Error: {}", e.getMessage());
        } catch (Exception e) {
            logger.error("Error while making request to url: {}, and reading json data. Error: {}", httpUrl.url(), e.getMessage());
        }
        return "";
    }

    @Nullable
    private <T> T makeRequest(URL url, Class<T> valueType) {
        T deserialisedData = null;
        try {
            // getToken is called for every request, so a near-expiry token is renewed here
            // transparently before any paged call.
            Request request = new Request.Builder().url(url).addHeader("Authorization", "Bearer " + getToken()).build();

            logger.debug("Making request with url: {}", request.url());
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    logger.debug("Error getting response {}", response.message());
                    return null;
                }
                if (response.body() != null) {
                    String jsonData = response.body().string();
                    deserialisedData = mapper.readValue(jsonData, valueType);
                }
            }
        } catch (JsonMappingException | JsonParseException e) {
            logger.error("Error parsing json data to type {}, error: {}", valueType.getSimpleName(), e.getMessage());
        } catch (Exception e) {
            logger.error("Error getting response {}", e.getMessage());
        }
        return deserialisedData;
    }

    @Override
    public List<BasicUserDetailsFromDir> getAllUsers() {
        logger.info("Getting all users details from AAD user directory");
        List<BasicUserDetailsFromDir> users = new ArrayList<>();

        try {
            HttpUrl httpUrl = new HttpUrl.Builder()
                    .scheme(SCHEME)
                    .host(GRAPH_ADDRESS)
                    .addPathSegments(USERS_ENDPOINT)
                    .addQueryParameter("$select", userFieldsQuery)
                    .addQueryParameter("$format", "json")
                    .build();
            URL url = httpUrl.url();

            AADUsers usersDetails;
            // Validate user data and follow nextLink only while it is non-null.
            // Return the list gathered so far if a page fails.
            do {
                usersDetails = makeRequest(url, AADUsers.class);
                if (!isUsersDataValid(usersDetails)) {
                    logger.debug("Failed getting all users details");
                    return users;
                }

                users.addAll(extractUsersDetails(usersDetails));
                if (usersDetails.nextLink != null) {
                    // nextLink is an absolute URL that already carries the `$select` and paging
                    // parameters, so it replaces the URL instead of being merged into it.
                    url = new URL(usersDetails.nextLink);
                }
            } while (usersDetails.nextLink != null);
        } catch (Exception e) {
            logger.error("Error getting all users {}", e.getMessage());
        }
        return users;
    }

    @Override
    public List<String> getAllGroupNames() {
        logger.info("Getting all group names from AAD user directory");
        HashSet<String> groupNames = new HashSet<>();
        try {
            HttpUrl httpUrl = new HttpUrl.Builder()
                    .scheme(SCHEME)
                    .host(GRAPH_ADDRESS)
                    .addPathSegments(GROUPS_ENDPOINT)
                    .addQueryParameter("$format", "json")
                    .build();
            URL url = httpUrl.url();

            AADGroups groupsRes;
            do {
                groupsRes = makeRequest(url, AADGroups.class);
                if (!isGroupsDataValid(groupsRes)) {
                    logger.debug("Failed getting all groups names");
                    // Unlike getAllUsers, this uses break, so whatever was collected is still
                    // sorted and returned.
                    break;
                }
                for (AADGroup group : groupsRes.groups) {
                    if (null != group.displayName) {
                        groupNames.add(group.displayName);
                    } else {
                        logger.debug("No display name for a group. Skipping group.");
                    }
                }
                if (groupsRes.nextLink != null) {
                    url = new URL(groupsRes.nextLink);
                }
            } while (groupsRes.nextLink != null);
        } catch (Exception e) {
            logger.error("Error getting all group names. {}", e.getMessage());
        }
        logger.debug("Group count: {}", groupNames.size());

        ArrayList<String> groupList = new ArrayList<>(groupNames);
        groupList.sort(String.CASE_INSENSITIVE_ORDER);

        return groupList;
    }

    /**
     * Returns every group whose display name exactly equals groupName; several groups can share
     * one display name. groupName must be non-null because isEmpty is called outside the try.
     */
    private List<AADGroup> getGroupsWithName(String groupName) {
        logger.debug("Getting all groups with name: {}", groupName);

        if (groupName.isEmpty()) {
            logger.debug("Empty groupName. Skipping search for groups with similar names.");
            return new ArrayList<>();
        }

        ArrayList<AADGroup> groupsList = new ArrayList<>();
        try {
            HttpUrl httpUrl = new HttpUrl.Builder()
                    .scheme(SCHEME)
                    .host(GRAPH_ADDRESS)
                    .addPathSegments(GROUPS_ENDPOINT)
                    .addQueryParameter("$select", "id,displayName")
                    // single quotes are doubled inside an OData string literal
                    .addQueryParameter("$filter", "displayName eq '" + groupName.replace("'", "''") + "'")
                    .addQueryParameter("$format", "json")
                    .build();
            URL url = httpUrl.url();

            AADGroups groupsRes;
            do {
                groupsRes = makeRequest(url, AADGroups.class);
                if (!isGroupsDataValid(groupsRes)) {
                    logger.debug("Failed getting all groups with name: {} ", groupName);
                    break;
                }
                groupsList.addAll(groupsRes.groups);
                if (groupsRes.nextLink != null) {
                    url = new URL(groupsRes.nextLink);
                }
            } while (groupsRes.nextLink != null);
        } catch (Exception e) {
            logger.debug("Error getting all groups with name {}, error: {}", groupName, e.getMessage());
        }
        logger.debug("Groups with name {}, count: {}", groupName, groupsList.size());

        return groupsList;
    }

    @Override
    public List<String> getGroupMemberUserNames(String groupName) {
        logger.debug("Getting all usernames within groups, with name: {}", groupName);

        // get list of groups with this name
        List<AADGroup> groupList = getGroupsWithName(groupName);

        if (groupList.isEmpty()) {
            logger.debug("Empty groups list for group name: {}. Skipping search for usernames within groups.", groupName);
            return new ArrayList<>();
        }

        HashSet<String> membersUserNames = new HashSet<>();
        try {
            for (AADGroup group : groupList) {
                HttpUrl httpUrl = new HttpUrl.Builder()
                        .scheme(SCHEME)
                        .host(GRAPH_ADDRESS)
                        .addPathSegments(GROUPS_ENDPOINT)
                        .addPathSegment(group.id)
                        .addPathSegment("members")
                        .addQueryParameter("$select", "userPrincipalName")
                        .addQueryParameter("$format", "json")
                        .build();
                URL url = httpUrl.url();
                AADUsers usersDetails;

                // Ensure a valid nextLink before calling it again
                do {
                    usersDetails = makeRequest(url, AADUsers.class);
                    if (!isUsersDataValid(usersDetails)) {
                        logger.debug("Failed getting all usernames within group name: {} ", groupName);
                        // A failed or empty page stops paging for this group only; the outer loop
                        // moves on to the next group with the same name.
                        break;
                    }
                    for (AADUser user : usersDetails.users) {
                        // Members that are not users, such as nested groups or devices, have no
                        // userPrincipalName and are skipped here.
                        if (user.userPrincipalName != null) {
                            membersUserNames.add(user.userPrincipalName);
                        }
                    }
                    if (usersDetails.nextLink != null) {
                        url = new URL(usersDetails.nextLink);
                    }
                } while (usersDetails.nextLink != null);
            }
        } catch (Exception e) {
            logger.debug("Error getting all usernames within group name {}, error: {}", groupName, e.getMessage());
        }
        logger.debug("Members count: {}", membersUserNames.size());

        ArrayList<String> membersList = new ArrayList<>(membersUserNames);
        membersList.sort(String.CASE_INSENSITIVE_ORDER);

        return membersList;
    }

    @Override
    public List<BasicUserDetailsFromDir> getGroupMembers(String groupName) {
        logger.debug("Getting all users details within groups, with name: {}", groupName);

        List<BasicUserDetailsFromDir> users = new ArrayList<>();

        // get list of groups with this name
        List<AADGroup> groupList = getGroupsWithName(groupName);
        if (groupList.isEmpty()) {
            logger.debug("No groups found with group name: {}. Skip fetching users details from groups", groupName);
            return users;
        }
        try {
            for (AADGroup group : groupList) {
                HttpUrl httpUrl = new HttpUrl.Builder()
                        .scheme(SCHEME)
                        .host(GRAPH_ADDRESS)
                        .addPathSegments(GROUPS_ENDPOINT)
                        .addPathSegment(group.id)
                        .addPathSegment("members")
                        .addQueryParameter("$select", userFieldsQuery)
                        .addQueryParameter("$format", "json")
                        .build();
                URL url = httpUrl.url();
                AADUsers usersRes;
                do {
                    usersRes = makeRequest(url, AADUsers.class);
                    if (!isUsersDataValid(usersRes)) {
                        logger.debug("Error getting all users details within group name {}", groupName);
                        break;
                    }
                    // extractUsersDetails also drops disabled accounts (unless configured), Guests
                    // and entries without a userPrincipalName, so the count can be lower than the
                    // member count.
                    users.addAll(extractUsersDetails(usersRes));
                    if (usersRes.nextLink != null) {
                        url = new URL(usersRes.nextLink);
                    }
                } while (usersRes.nextLink != null);
            }
        } catch (Exception e) {
            logger.debug("Error getting all users details within group name {}, error: {}", groupName, e.getMessage());
        }
        return users;
    }

    @Override
    @Nullable
    public BasicUserDetailsFromDir getUserDetails(String userPrincipalName) {
        logger.debug("Getting user details with user principal name: {}", userPrincipalName);
        if (userPrincipalName.isEmpty()) {
            logger.debug("No details returned. Empty userPrincipalName, for fetching user details.");
            return null;
        }

        BasicUserDetailsFromDir user = null;
        try {
            HttpUrl httpUrl = new HttpUrl.Builder()
                    .scheme(SCHEME)
                    .host(GRAPH_ADDRESS)
                    .addPathSegments(USERS_ENDPOINT)
                    .addPathSegment(userPrincipalName)
                    .addQueryParameter("$select", userFieldsQuery)
                    .addQueryParameter("$format", "json")
                    .build();
            URL url = httpUrl.url();

            AADUser userDetails = makeRequest(url, AADUser.class);
            // Set user details. Assuming there is only one value.
            user = extractUserDetails(userDetails);
        } catch (Exception e) {
            logger.error("Error getting user details for userPrincipalName: {}, error: {}", userPrincipalName, e.getMessage());
        }
        return user;
    }

    @Override
    @Nullable
    public BasicUserDetailsFromDir getUserDetailsByEmail(String email) {
        // this the same as searching by user principal name
        return getUserDetails(email);
    }

    @Override
    public boolean isUserInGroup(String externalUserName, String groupName) {

        if (groupName.isEmpty()) {
            logger.debug("Empty group name. Cannot search external username in AAD user directory.");
            return false;
        }

        if (externalUserName.isEmpty()) {
            logger.debug("Empty external username. Cannot search user in AAD user directory.");
            return false;
        }

        try {
            HttpUrl httpUrl = new HttpUrl.Builder()
                    .scheme(SCHEME)
                    .host(GRAPH_ADDRESS)
                    .addPathSegments(USERS_ENDPOINT)
                    .addPathSegment(externalUserName)
                    .addPathSegment("memberOf")
                    .addQueryParameter("$select", "displayName")
                    .addQueryParameter("$format", "json")
                    .build();
            URL url = httpUrl.url();

            AADGroups groupsRes;
            do {
                groupsRes = makeRequest(url, AADGroups.class);
                if (null == groupsRes) {
                    logger.debug("Error reading group memberships of user: {}", externalUserName);
                    return false;
                }
                // An empty page is only logged; the loop still follows nextLink, unlike the other
                // paging loops, which stop on an invalid page.
                if (!isGroupsDataValid(groupsRes)) {
                    logger.debug("Failed checking external username within group: {} ", groupName);
                } else {
                    for (AADGroup group : groupsRes.groups) {
                        if (group.displayName.equals(groupName)) {
                            return true;
                        }
                    }
                }
                if (groupsRes.nextLink != null) {
                    url = new URL(groupsRes.nextLink);
                }
            } while (groupsRes.nextLink != null);
        } catch (Exception e) {
            logger.error("Error checking if user: {}, in group: {}, error: {}", externalUserName, groupName, e.getMessage());
        }
        return false;
    }

    /**
     * Treats null replies, a missing `value` array and an empty array all as invalid, so every
     * paging loop stops on an empty first page.
     */
    private boolean isGroupsDataValid(@Nullable AADGroups groups) {
        return (groups != null && groups.groups != null && !groups.groups.isEmpty());
    }

    private boolean isUsersDataValid(@Nullable AADUsers users) {
        return (users != null && users.users != null && !users.users.isEmpty());
    }

    @VisibleForTesting
    public String buildUserFieldsQuery() {
        // Get declared fields i.e. "id,givenName,surname,displayName,userPrincipalName,officeLocation,department,userType,accountEnabled"
        String userFields = Arrays.stream(AADUser.class.getDeclaredFields())
                .filter(f -> f.isAnnotationPresent(JsonProperty.class))
                .map(f -> f.getAnnotation(JsonProperty.class).value())
                .filter(s -> !Strings.isNullOrEmpty(s)) // skip empty strings
                .collect(Collectors.joining(","));

        // Prepend the configured alias, card id and email fields, skipping the ones not set
        return String.format("%s%s%s%s%s",
                !Strings.isNullOrEmpty(this.userNameAliasField) ? this.userNameAliasField + "," : "",
                !Strings.isNullOrEmpty(this.cardIdPrimaryField) ? this.cardIdPrimaryField + "," : "",
                !Strings.isNullOrEmpty(this.cardIdSecondaryField) ? this.cardIdSecondaryField + "," : "",
                !Strings.isNullOrEmpty(this.emailField) ? this.emailField + "," : "",
                userFields
        );
    }

    /**
     * Converts one page to user details and silently drops entries for which extractUserDetails
     * returns null; an invalid page gives an empty list.
     */
    private List<BasicUserDetailsFromDir> extractUsersDetails(@Nullable AADUsers users) {
        List<BasicUserDetailsFromDir> usersDetails = new ArrayList<>();

        if (isUsersDataValid(users)) {
            for (AADUser user : users.users) {
                BasicUserDetailsFromDir userDetail = extractUserDetails(user);
                if (null != userDetail) {
                    usersDetails.add(userDetail);
                } else {
                    logger.debug("No user details extracted from user data. Skipping user");
                }
            }
        } else {
            logger.debug("Failed extracting users details.");
        }
        return usersDetails;
    }

    @Nullable
    private BasicUserDetailsFromDir extractUserDetails(@Nullable AADUser user) {
        if (user == null) {
            logger.debug("No user data. Cannot extract user details");
            return null;
        }
        if (user.userPrincipalName != null) {
            BasicUserDetailsFromDir userDetail = new BasicUserDetailsFromDir(
                    user.userPrincipalName,
                    UserSourceType.AZURE_AD_GRAPH
            );

            // user principal name is used as the default email address
            userDetail.setEmail(user.userPrincipalName);

            // filter out users if sync disabled users isn't enabled and account is disabled in AD
            if (!this.syncDisabledUsers && !user.accountEnabled) {
              logger.debug("User account is disabled, excluding from sync: {}", user.userPrincipalName);
              return null;
            }

            if (AD_GUEST_USERTYPE.equals(user.userType)) {
                logger.debug("User type is Guest, excluding from sync: {}", user.userPrincipalName);
                return null;
            }

            // user's full name
            if (user.givenName != null && user.surName != null) {
                // The full name is set only when both parts are present; a user with only a
                // displayName gets no full name.
                userDetail.setFullName(user.givenName + " " + user.surName);
            }

            // user's office location
            if (user.officeLocation != null) {
                userDetail.setOffice(user.officeLocation);
            }

            // user's alternate name
            String userNameAlias = user.getProperty(userNameAliasField);
            if (null != userNameAlias) {
                userDetail.setSecondaryUserName(userNameAlias);
            }

            // set primary card id
            String cardIdPrimary = user.getProperty(cardIdPrimaryField);
            // The primary card field is never null after construction, but the value can be
            // missing from the reply (null) or be "" when the attribute is JSON null; only the
            // missing case is skipped.
            if (null != cardIdPrimary) {
                userDetail.setCardNumber(cardIdPrimary);
            }

            // set secondary card id
            if (null != cardIdSecondaryField) {
                String cardIdSecondary = user.getProperty(this.cardIdSecondaryField);
                if (null != cardIdSecondary) {
                    userDetail.setCardNumber2(cardIdSecondary);
                }
            }

            // set user email
            if (null != this.emailField) {
                // When an email field is configured, its value replaces the principal-name
                // default. This happens even when the value is null because the attribute was
                // absent, or "" because it was JSON null.
                userDetail.setEmail(user.getProperty(this.emailField));
            }
            if (null != user.department) {
                userDetail.setDepartment(user.department);
            }
            return userDetail;
        } else {
            logger.error("No user principal name. Skipping this user data.");
            return null;
        }
    }

    @Override
    public boolean isUserSourceValid(OptionsUserSourceType userSource) {
        // All user sources supported for now
        return true;
    }

    @Override
    public UserAuthenticationResponse authenticateUser(String networkUserName, String password) {
        HttpUrl httpUrl = new HttpUrl.Builder()
                .scheme(SCHEME)
                .host(LOGIN_ADDRESS)
                .addPathSegment(tenantID)
                .addPathSegments(TOKEN_ENDPOINT)
                .build();

        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("client_id", appID)
                .addFormDataPart("client_secret", clientSecret)
                .addFormDataPart("scope", "user.read openid profile offline_access")
                .addFormDataPart("grant_type", "password")
                .addFormDataPart("username", networkUserName)
                .addFormDataPart("password", password)
                .build();

        Request request = new Request.Builder().url(httpUrl.url()).post(requestBody).build();
        logger.debug(
                "New auth request url: {}, tenant ID: {}, app ID: {}, user: {}, for AAD graph user directory",
                httpUrl.url(), tenantID, appID, networkUserName
        );

        // make new request
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                return UserAuthenticationResponse.success(networkUserName);
            } else if (response.body() != null) {
                AuthErrorResp authErrorResp = mapper.readValue(response.body().string(), AuthErrorResp.class);
                return UserAuthenticationResponse.fail(authErrorResp.errorDesc);
            } else {
                // Thrown only so that the catch below turns a status error with no body into a
                // failure response carrying this message.
                throw new IOException("Unexpected null body on response from execute");
            }
        } catch (IOException e) {
            return UserAuthenticationResponse.fail(e.getMessage());
        }
    }

}
