/*
 * Declares operations that control users' network access. Callers can check by user name or by
 * User whether access is allowed, disable access until a date, re-enable it, and force or list
 * group changes, the list being asked for by server session id. UserNetStatus pairs a user name
 * with an access flag.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.User;

import java.util.Date;
import java.util.List;

public interface NetControlManager {

  public static class UserNetStatus {
    private String _userName;
    private boolean _hasNetAccess;

    public UserNetStatus(String userName, boolean hasNetAccess) {
      _userName = userName;
      _hasNetAccess = hasNetAccess;
    }

    public boolean hasNetAccess() {
      return _hasNetAccess;
    }

    public String getUserName() {
      return _userName;
    }

    /**
     * Renders as the name and flag in brackets, for example "[name, true]".
     */
    public String toString() {
      return "[" + _userName + ", " + _hasNetAccess + "]";
    }
  }

  public List<UserNetStatus> getUsersThatRequireGroupChange(int notifiedByServerSessionId);

  public boolean isUserAllowedNetAccess(String userName);

  public boolean isUserAllowedNetAccess(User user);

  public void disableNetForUser(User user, Date untilDate);

  public boolean isNetCurrentlyDisabledForUser(User user);

  public void enableNetForUser(User user);

  public void forceAllUsersToHaveGroupUpdate();

  public void forceAllUsersToHaveGroupUpdateIfGroupUpdatesEnabled();

  public boolean isIgnoredUser(String userName);

  public boolean isNetModuleEnabled();

}
