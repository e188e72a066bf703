/*
 * Gives device login scripts a LoginWrapper, via getLogin(), whose calls record access decisions
 * in the shared DeviceLoginScriptState. Most calls just set a flag. setAvailableSharedAccounts
 * also resolves the given account names to ids through AccountManager before storing them. Nothing
 * here enforces the decisions; they stay in the state object.
 */
package biz.brarorex.pcng.scripting.device.login;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.scripting.device.DeviceScriptActions;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.NotificationManager;
import biz.brarorex.pcng.service.UserManager;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceLoginScriptActions extends DeviceScriptActions {

  private static final Logger logger = LoggerFactory.getLogger( DeviceLoginScriptActions.class );
  private final LoginWrapper _loginDetails;
  private final DeviceLoginScriptState _scriptState;
  private final AccountManager _accountManager;

  public DeviceLoginScriptActions( DeviceLoginScriptState scriptState,
                                   ApplicationLogManager appLogManager,
                                   UserManager userManager, ConfigManager configManager,
                                   NotificationManager notificationManager,
                                   AccountManager accountManager) {

    super( scriptState, appLogManager, userManager, configManager, notificationManager );
    this._accountManager = accountManager;
    this._scriptState = scriptState;
    this._loginDetails = new LoginWrapper();
  }

  public LoginWrapper getLogin() {return _loginDetails;}

  @SuppressWarnings("unused")
  public class LoginWrapper {
    /**
     * Each of these five calls logs at debug and sets one flag in the state; calling one twice has
     * the same effect as calling it once.
     */
    public void bypassLoginFilters() {
      logger.debug( "Bypass login filters" );
      _scriptState.bypassLoginFilters();
    }

    public void denyLoginAccess() {
      logger.debug( "Deny login access" );
      _scriptState.denyLoginAccess();
    }

    public void bypassColorCopyFilters() {
      logger.debug( "Bypass color copy filters" );
      _scriptState.bypassColorCopyFilters();
    }

    public void denyCopyAccess() {
      logger.debug( "Deny copy access entirely" );
      _scriptState.denyCopyAccess();
    }

    public void denyColorCopyAccess() {
      logger.debug( "Deny color copy access" );
      _scriptState.denyColorCopyAccess();
    }

    /**
     * Null or empty input is logged and ignored, leaving any earlier filter as it was.
     */
    public void setAvailableSharedAccounts(String[] parentNamesIn) {

      if (ArrayUtils.isEmpty(parentNamesIn)) {
        logger.error("Filtered account list is empty or null so ignoring.");
        return;
      }

      // Each name is reduced to its parent part, the first element of the split display name, and
      // collected into a set, so several child names under one parent produce a single lookup
      // name.
      Set<String> parentNames = Arrays.stream( parentNamesIn ).map((String name) -> {
        String[] splitNames = Account.splitSharedAccountDisplayName(name);
        return splitNames[0];
      }).collect( Collectors.toSet());

      List<Account> parentAccounts =
              _accountManager.getParentChildAccountsByParentNames(Lists.newArrayList( parentNames));

      // An empty lookup result stores nothing, so the device stays unrestricted rather than being
      // filtered down to zero accounts.
      if (parentAccounts == null || parentAccounts.isEmpty()) {
        logger.debug("No shared accounts found so not restricting shared accounts on device");
      } else {
        // Ids are taken from every account the lookup returned, in its order, and replace any list
        // stored by an earlier call.
        List<Long> accountIds = parentAccounts.stream().map(Account::getId)
                .collect( Collectors.toList());

        logger.debug( "Filtering available shared accounts at the MFD to the following: {}", parentAccounts );
        _scriptState.setActionFilterSharedAccounts(accountIds);
      }
    }
  }

  @Override
  public String toString() {
    return "DeviceLoginScriptActions";
  }
}
