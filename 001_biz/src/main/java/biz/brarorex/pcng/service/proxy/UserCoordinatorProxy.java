/*
 * Site-server side of user coordination: authentication, user creation, and card number and PIN
 * changes are forwarded to the primary's "/primary/user" resource. When the primary reports a user
 * as CREATED, importUserFromPrimary fetches the exported user, account and user-account link one
 * after another and writes each into the local database through DBSyncImport. A successful card
 * number or PIN change is also applied to the local user if one exists. The getExported* methods
 * here always return null because their effect is the import.
 */
package biz.brarorex.pcng.service.proxy;

import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.persistence.tools.DBSyncImport;
import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.UserManagerImpl;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.internal.util.collection.StringKeyIgnoreCaseMultivaluedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;

/**
 * Site server version of {@link UserCoordinator}
 */
@Profile("siteServer")
public class UserCoordinatorProxy extends ProxyBase implements UserCoordinator {

  private static final Logger logger = LoggerFactory.getLogger(UserCoordinatorProxy.class);

  private UserManager userManager; // spring
  private ServerConfig serverConfig; // spring

  public UserCoordinatorProxy() {
    super("/primary/user");
  }

  /**
   * Restrict special handling to password and card/pin numbers
   */
  @Override
  protected List<String> sensitiveAttributes() {
    // Overrides the ProxyBase hook that names which parameter names it treats as sensitive.
    return Arrays.asList("password", "cardNumber", "pin");
  }

  @Override
  public UserAuthenticationResponse authenticateDirectoryUser(String username, String password) {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("username", username);
    params.putSingle("password", password);

    String response = post("authenticateDirectoryUser", params, String.class);
    // The primary's reply is a marshalled string, unmarshalled here into the response object.
    return DomainMarshaller.unmarshalUserAuthenticationResponse(response);
  }

  @Override
  public boolean authenticateBuiltInAdmin(String username, String password, boolean allowExactMatch) {
    // A blank username or password returns false without contacting the primary.
    if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
      logger.warn("Admin user/password not configured. To use default admin user set values 'admin.username' and 'admin.password' in server.properties file.");
      return false;
    }

    // Usernames are compared case-insensitively with the locally configured admin name, so a wrong
    // username never reaches the primary; only the primary checks the password.
    boolean userMatched = StringUtils.equalsIgnoreCase(username, serverConfig.getAdminUserName());

    if (!userMatched) {
      logger.debug("Failed to authenticate built-in admin as username '{}' did not matched.", username);
      return false;
    }

    // Use server-to-server exchange
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("username", username);
    params.putSingle("password", password);
    params.putSingle("allowExactMatch", Boolean.toString(allowExactMatch));

    return post("authenticateBuiltInAdmin", params, Boolean.class);
  }

  @Override
  public UserManagerImpl.UserCreationEnum createInternalUser(String username, @Nullable String password) {
    // Use server-to-server exchange
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("username", username);
    params.putSingle("password", password);

    String response = post("createInternalUser", params, String.class);
    UserManagerImpl.UserCreationEnum result = (UserManagerImpl.UserCreationEnum) DomainMarshaller.unmarshalSerializable(response);
    // Only CREATED triggers a local import. Any other result is returned without touching the
    // local database.
    if (result == UserManagerImpl.UserCreationEnum.CREATED) {
      importUserFromPrimary(username);
    }
    return result;
  }

  @Override
  public UserManagerImpl.UserCreationEnum createUserIfRequired(String username) {
    // Delegates with forceCreation set to false.
    return createUserIfRequired(username, false);
  }

  @Override
  public UserManagerImpl.UserCreationEnum createUserIfRequired(String username, boolean forceCreation) {
    // Use server-to-server exchange
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("username", username);
    params.putSingle("forceCreation", Boolean.toString(forceCreation));

    String response = post("createUserIfRequired", params, String.class);
    UserManagerImpl.UserCreationEnum result = (UserManagerImpl.UserCreationEnum) DomainMarshaller.unmarshalSerializable(response);
    if (result == UserManagerImpl.UserCreationEnum.CREATED) {
      importUserFromPrimary(username);
    }
    return result;
  }

  @Override
  @Nullable
  public String getExportedAccount(String username) {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("username", username);

    // With an empty reply nothing is imported. A false result from importAccount means the local
    // copy already matched, which is only logged.
    postWithOptionalResponse("getExportedAccount", params, String.class)
        .ifPresent(value -> {
          logger.debug("Importing account for user {} from the primary server", username);
          if (!DBSyncImport.importAccount(serverConfig, value)) {
            logger.debug("Account for user {} is already up to date", username);
          }
        });
    // Always null; the exported value is consumed by the import and not handed back.
    return null;
  }

  @Override
  @Nullable
  public String getExportedUserAccountLink(String username) {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("username", username);

    postWithOptionalResponse("getExportedUserAccountLink", params, String.class)
        .ifPresent(value -> {
          logger.debug("Importing user-account link for user {} from the primary server", username);
          if (!DBSyncImport.importUserAccount(serverConfig, value)) {
            logger.debug("User-Account link for user {} is already up to date", username);
          }
        });

    // Always null, like the other getExported methods.
    return null;
  }

  @Override
  @Nullable
  public String getExportedUser(String username) {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("username", username);

    postWithOptionalResponse("getExportedUser", params, String.class)
        .ifPresent(value -> {
          logger.debug("Importing user {} from the primary server", username);
          if (!DBSyncImport.importUser(serverConfig, value)) {
            logger.debug("User {} is already up to date", username);
          }
        });

    // Always null as well; importUserFromPrimary calls this first, before the account and the
    // link.
    return null;
  }

  @Override
  public boolean setUserCardNumber(long userId, String cardNumber, boolean useSecondary) {
    // Use server-to-server exchange
    MultivaluedMap<String, Object> params = new StringKeyIgnoreCaseMultivaluedMap<>();
    params.putSingle("userId", userId);
    params.putSingle("cardNumber", cardNumber);
    params.putSingle("useSecondary", useSecondary);

    boolean result = post("setUserCardNumber", params, Boolean.class);

    // Local state changes only when the primary reports success.
    if (result) {
      // If the card number was successfully set on the primary, also try to update the
      // local user if available
      User user = userManager.getUserById(userId);
      // A user not present locally is skipped, and the primary's result is returned unchanged.
      if (user != null) {
        //Do not save the user, the card number is persisted on the primary server. Just update in-memory
        logger.debug("Setting {} card number locally for user {}",
            useSecondary ? "secondary" : "primary", user.getUserName());
        // useSecondary selects the second card number field; false updates the primary one.
        if (useSecondary) {
          user.setCardNumber2(cardNumber);
        } else {
          user.setCardNumber(cardNumber);
        }
      }
    }

    return result;
  }

  @Override
  public CardPinValidity setUserPin(long userId, String pin) {
    // use server-to-server exchange
    MultivaluedMap<String, Object> params = new StringKeyIgnoreCaseMultivaluedMap<>();
    params.putSingle("userId", userId);
    params.putSingle("pin", pin);

    String response = post("setUserPin", params, String.class);
    // The unmarshalled validity object decides below whether the local user is updated.
    CardPinValidity result = (CardPinValidity) DomainMarshaller.unmarshalSerializable(response);

    if (result.isValid()) {
      // If the PIN was successfully set on the primary, also try to update the local user if available
      User user = userManager.getUserById(userId);
      if (user != null) {
        // In contrast to setUserCardNumber, the local user is saved here
        logger.debug("Setting PIN locally for user {}", user.getUserName());
        user.setCardPin(pin);
        // Saving makes the new PIN persist locally as well as on the primary.
        userManager.saveUser(user);
      }
    }

    return result;
  }

  // Spring setter

  public void setUserManager(UserManager userManager) {
    this.userManager = userManager;
  }

  public void setServerConfig(ServerConfig serverConfig) {
    this.serverConfig = serverConfig;
  }

  private void importUserFromPrimary(String username) {
    // Three separate primary requests, run in the order user, account, then user-account link. If
    // one throws, the later ones are not attempted.
    getExportedUser(username);
    getExportedAccount(username);
    getExportedUserAccountLink(username);
  }
}
