/*
 * Holds one gateway call, which Jackson serializes into the JSON body the connection manager
 * posts. The request type picks the endpoint and stays out of the body, as do the user manager and
 * the username. The user's identifiers go out under "user", and job details, the top-up amount and
 * the order id only when set. setUserManager must come before setUsername, because setting the
 * username looks up the user and fills the map from the plugin's identifier list.
 */
package biz.brarorex.pcng.ext.paymentgateway.networkapi;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.service.UserManager;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.papercut.server.lang.service.ServiceException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkAPIRequest {

    private static final Logger logger = LoggerFactory.getLogger(NetworkAPIRequest.class);

    @JsonIgnore
    private RequestType requestType;

    @JsonProperty("user")
    private Map<String, String> userDetailsMap = new HashMap<>();

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Map<String, String> jobDetails;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("topUpAmount")
    private Double amount;

    @JsonIgnore
    private UserManager userManager;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String orderId;

    @JsonIgnore
    private String username; 

    /**
     * Has no NON_NULL rule, so with a default ObjectMapper an unset shared account is written as
     * null.
     */
    private NetworkAPISharedAccount sharedAccount;

    public RequestType getRequestType() {
        return requestType;
    }

    /**
     * Throws ServiceException for an unknown user. Each configured type with a non-null value is
     * stored under that type's key: with [EMAIL, PRIMARY_CARD] and a user who has an email but no
     * card, the map gets one entry.
     */
    private void buildUserInformationMap(String username) {
        User user = userManager.getUser(username);

        if (user == null) {
            throw new ServiceException("Cannot find user.");
        }
        for (UserInformationType informationType : NetworkAPIPlugin.getInstance().getUserInformationList()) {
            String value = null;
            switch (informationType) {
                case EMAIL:
                    value = user.getEmail();
                    break;

                case PRIMARY_CARD:
                    value = user.getCardNumber();
                    break;

                case SECONDARY_CARD:
                    value = user.getCardNumber2();
                    break;

                case USER_ALIAS:
                    value = user.getSecondaryUserName();
                    break;

                case USERNAME:
                    value = user.getUserName();
                    break;

                default:
                    break;
            }

            if (value != null) {
                userDetailsMap.put(informationType.getKey(), value);
            }
        }
    }

    public void setRequestType(RequestType requestType) {
        this.requestType = requestType;
    }

    public Map<String, String> getJobDetails() {
        return jobDetails;
    }

    public void setJobDetails(Map<String, String> jobDetails) {
        this.jobDetails = jobDetails;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    public void setUserManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
        // The map is filled only while it is empty. A second username does not replace the first
        // user's details, but a user who yielded no values leaves it empty, so the next call tries
        // again.
        if (userDetailsMap.isEmpty()) {
            buildUserInformationMap(this.username);
        }
    }

    public NetworkAPISharedAccount getSharedAccount() {
        return sharedAccount;
    }

    public void setSharedAccount(NetworkAPISharedAccount sharedAccount) {
        this.sharedAccount = sharedAccount;
    }
}
