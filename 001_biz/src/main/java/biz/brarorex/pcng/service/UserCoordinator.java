package biz.brarorex.pcng.service;

import biz.brarorex.pcng.ext.device.CardPinValidity;
import biz.brarorex.pcng.service.impl.UserManagerImpl;

import javax.annotation.Nullable;

/**
 * Acts as an interface between the UserManager and other modules.
 */
public interface UserCoordinator {

  /**
   * On success the response's real user name is the name to use from then on; on failure it is
   * empty and getError() holds the trimmed reason.
   */
  UserAuthenticationResponse authenticateDirectoryUser(
      String userName, String password);

  boolean authenticateBuiltInAdmin(String userName, String password,
      boolean authByAdmin);

  UserManagerImpl.UserCreationEnum createInternalUser(String userName,
      @Nullable String password);

  UserManagerImpl.UserCreationEnum createUserIfRequired(String userName);

  UserManagerImpl.UserCreationEnum createUserIfRequired(String userName, boolean adminEvent);

  /**
   * For given user name retrieve the appropriate account name.
   *
   * @return account name, if any.
   */
  @Nullable
  String getExportedAccount(String username);

  @Nullable
  String getExportedUserAccountLink(String username);

  @Nullable
  String getExportedUser(String username);

  boolean setUserCardNumber(
      long userId, String cardNumber, boolean update);

  CardPinValidity setUserPin(long userId, String pin);
}
