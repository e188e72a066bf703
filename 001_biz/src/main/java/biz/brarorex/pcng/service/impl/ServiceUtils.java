/*
 * Static helpers shared by the service implementations. They run printer creation and user renames
 * under named locks from ServiceLocks, remove users from both the admin list and the user store,
 * and derive sheet and duplex-page counts for print jobs. They also choose a default length unit,
 * reassign finished usage logs to a configured user, check PIN access to an account through its
 * groups and users, look up the offline shared account and build a PrintEvent from a usage log.
 * The rename and delete methods are static synchronized, so they take the class monitor and run
 * one at a time within this JVM.
 */
package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.Account;
import biz.brarorex.pcng.domain.AccountSecurityAppliesToEnum;
import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.Printer;
import biz.brarorex.pcng.domain.PrinterUsageLog;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.AuthenticationManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.ServiceLocks;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.ReentrantLockHelper;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.service.ServiceException;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServiceUtils
{
  // Class Fields ------------------------------------------------------------------------------------------------------------------

  private static final Logger logger = LoggerFactory.getLogger(ServiceUtils.class);

  // Constructors ------------------------------------------------------------------------------------------------------------------

  private ServiceUtils()
  {
    // Utility class only
  }

  // Methods -----------------------------------------------------------------------------------------------------------------------

  public static Pair<Long, Boolean> createPrinterIfRequired(final PrinterManager printerManager, final String serverName, final String printerName,
      final String location, @Nullable final String serverRemoteAddress)
  {
    // The lock is keyed by the printer's display name, so requests for the same server and printer
    // pair run one at a time while different printers do not block each other; the manager's Pair
    // result is passed straight back.
    return ServiceLocks.runWithLock(ServiceLocks.LockType.CreatePrinter, Printer.makeDisplayName(serverName, printerName),
        (ReentrantLockHelper.RunnableWithResult<Pair<Long, Boolean>>) () -> printerManager.createPrinterIfRequired(serverName, printerName, location, serverRemoteAddress));
  }

  /**
   * The UserCreation lock is taken for the old name and then for the new name, so nothing else
   * holding either lock can run during the rename. Because the method is synchronized, two renames
   * never hold these locks in opposite order at once.
   */
  public static synchronized void renameUser(final UserManager userManager, final AuthenticationManager authenticationManager, final String currentUserName,
      final String newUserName)
  {
    ServiceLocks.runWithLock(ServiceLocks.LockType.UserCreation, currentUserName, (Runnable) () ->
    {
      ServiceLocks.runWithLock(ServiceLocks.LockType.UserCreation, newUserName, (Runnable) () ->
      {
        userManager.renameUser(currentUserName, newUserName);
        // The admin list is updated only after the rename, so the user is fetched by its new name;
        // if no user exists under that name an IllegalStateException stops the admin update.
        authenticationManager.renameAdminInList(getExistingUser(userManager, newUserName), currentUserName);
      });
    });
  }

  /**
   * Returns a non-null user or throws IllegalStateException naming the missing user, so callers
   * never receive null.
   */
  private static User getExistingUser(UserManager userManager, String userName)
  {
    User user = userManager.getUser(userName);
    Preconditions.checkState(user != null, "Target user '%s' required for operation not found", userName);
    return user;
  }

  /**
   * Throws IllegalStateException before anything is removed if no user has this name.
   */
  public static synchronized void deleteUser(final UserManager userManager, final AuthenticationManager authenticationManager, final String userName)
  {
    deleteUser(userManager, authenticationManager, getExistingUser(userManager, userName));
  }

  public static synchronized void deleteUser(final UserManager userManager, final AuthenticationManager authenticationManager, final User user)
  {
    Preconditions.checkNotNull(user, "Method invoked with null user ref");
    // The admin entry is removed before the user record, both by the user's id.
    authenticationManager.removeAdminUser(user.getId());
    userManager.deleteUser(user.getId());
  }

  /**
   * The 60L and 1000L make the product a long, so large intervals don't overflow int. Example: 15
   * minutes subtracts 900,000 ms from the current time.
   */
  public static Date getIntervalMinutesAsDate(final int intervalMins)
  {
    return new Date(System.currentTimeMillis() - (intervalMins * 60L * 1000L));
  }

  public enum LengthUnitEnum
  {
    MM, Inches
  }

  /**
   * A non-blank override setting wins: "mm" in any letter case gives MM, and any other non-blank
   * value gives Inches. Otherwise only the US and Canada country codes give Inches, and every
   * other country, including an empty one, gives MM.
   */
  public static LengthUnitEnum getDefaultLengthUnit(ConfigManager manager, Locale locale)
  {
    String lengthUnit = manager.getString("system.default-length-unit-override", null);
    if (StringUtils.isNotBlank(lengthUnit))
    {
      if (LengthUnitEnum.MM.name().equalsIgnoreCase(lengthUnit))
      {
        return LengthUnitEnum.MM;
      }
      else
      {
        return LengthUnitEnum.Inches;
      }
    }

    String country = locale.getCountry();
    if (!country.equals(Locale.US.getCountry()) && !country.equals(Locale.CANADA.getCountry()))
    {
      return LengthUnitEnum.MM;
    }
    return LengthUnitEnum.Inches;
  }

  /**
   * For duplex, pages are split evenly across copies by integer division, and each copy needs half
   * its pages rounded up. Copies below 1 count as 1. Example: 10 pages, 2 copies gives 5 pages per
   * copy, 3 sheets each, 6 sheets. Simplex returns the page count unchanged.
   */
  public static int calculatePrintJobSheets(int totalPages, int copiesIn, boolean duplex)
  {
    int totalSheets;
    if (duplex)
    {
      int copies = Math.max(1, copiesIn);

      int pagesPerCopy = totalPages / copies;
      int sheetsPerCopy = (pagesPerCopy / 2) + (pagesPerCopy % 2);
      totalSheets = (sheetsPerCopy * copies);
      logger.debug("Calculating sheets (duplex) - pages: {}, copies: {}, sheets: {}", totalPages, copiesIn, totalSheets);
    }
    else
    {
      totalSheets = totalPages;
    }
    return totalSheets;
  }

  /**
   * With an odd page count per copy, the last page of each copy is one-sided, so one page per copy
   * is subtracted. Copies below 1 count as 1. Example: 10 pages, 2 copies gives 5 per copy, which
   * is odd, so 10 - 2 = 8 duplex pages. Simplex gives 0.
   */
  public static int calculateDuplexPages(int totalPages, int copiesIn, boolean duplex)
  {
    int totalDuplexPages;
    if (duplex)
    {
      int copies = Math.max(1, copiesIn);

      int pagesPerCopy = totalPages / copies;
      if ((pagesPerCopy % 2) == 0)
      {
        totalDuplexPages = totalPages;
      }
      else
      {
        totalDuplexPages = totalPages - copies;
      }
      logger.debug("Calculating duplex pages: {}, copies: {}, duplex pages: {}", totalPages, copiesIn, totalDuplexPages);
    }
    else
    {
      totalDuplexPages = 0;
    }
    return totalDuplexPages;
  }

  /**
   * The user name defaults to "anonymous". A missing user is created through the coordinator and
   * read back. ServiceException is thrown if the user still cannot be found.
   */
  public static User getAnonymizeJobsUserCreateIfRequired(ConfigManager configManager, UserManager userManager, UserCoordinator userCoordinator)
      throws ServiceException
  {
    String username = configManager.getString("logging.reassign-user-when-job-complete.username", "anonymous");

    User user = userManager.getUser(username);
    if (user == null)
    {
      logger.info("Creating internal user \"{}\" for Anonymize Jobs feature.", username);
      userCoordinator.createInternalUser(username, null);
      user = userManager.getUser(username);
      if (user == null)
      {
        throw new ServiceException("Anonymize Jobs special user couldn't be created: " + username);
      }
    }
    return user;
  }

  /**
   * Acts only when the reassign setting is true. The client machine is cleared, and user and
   * last-activity are rewritten on the passed objects. The associated and charged accounts are
   * each replaced by the user's built-in account only when they are a user's personal account;
   * shared accounts are kept. No save happens here.
   */
  public static void performJobAnonymizationIfRequired(ConfigManager configManager, UserManager userManager, UserCoordinator userCoordinator, PrinterUsageLog pul)
  {
    // optionally reassign all jobs to a configured user
    if (configManager.getBoolean("logging.reassign-user-when-job-complete"))
    {
      User reassignToUser = ServiceUtils.getAnonymizeJobsUserCreateIfRequired(configManager, userManager, userCoordinator);

      logger.debug("Anonymize jobs option active, reassigning to {}", reassignToUser.getUserName());

      Account reassignToAccount = reassignToUser.getBuiltInUserAccount();

      pul.setClientMachine(null);
      pul.setUsedByUser(reassignToUser);

      reassignToUser.setLastUserActivity(pul.getUsageDate());

      if (pul.getAssociatedWithAccount().isAnyUserPersonalAccount())
      {
        pul.setAssociatedWithAccount(reassignToAccount);
      }
      if (pul.getChargedToAccount().isAnyUserPersonalAccount())
      {
        pul.setChargedToAccount(reassignToAccount);
      }
    }
  }

  /**
   * Access is granted when any of these holds: the user or account is null; the applies-to setting
   * is missing, unrecognised or LIST; the account has an all-users group; the account shares a
   * group id with the user; or the user is listed on the account. Otherwise it returns false.
   */
  public static boolean checkUserHasAccountToAccountByPIN(ConfigManager configManager, GroupManager groupManager, @Nullable User user, @Nullable Account account)
  {
    if (user == null || account == null)
    {
      // Called with a null account or user, go ahead and return true
      return true;
    }

    String s = configManager.getString("account.security.applies-to");
    AccountSecurityAppliesToEnum appliesTo = AccountSecurityAppliesToEnum.getEnum(s);

    if (appliesTo == null || appliesTo == AccountSecurityAppliesToEnum.LIST)
    {
      // OK to use, because no access controls in place
      return true;
    }

    logger.debug("Checking if user: {} has access to account: {} using PIN", user.getUserName(), account.getDisplayName());

    //
    // Check the group list for allusers
    //
    List<Group> accountGroups = account.getGroups();
    for (Group group : accountGroups)
    {
      if (group.isAllUsersGroup())
      {
        // OK to use, all users can use the PIN
        return true;
      }
    }

    //
    // Check for group membership
    //
    List<Group> userGroups = groupManager.getUsersGroups(user);
    for (Group userGroup : userGroups)
    {
      for (Group accountGroup : accountGroups)
      {
        // Groups are matched by id rather than by object, so different instances of the same group
        // still count as shared.
        if (userGroup.getId() == accountGroup.getId())
        {
          // OK to use, the user and account have a parent group in common.
          return true;
        }
      }
    }

    //
    // Check the user list
    //
    List<User> accountUsers = account.getUsers();
    for (User u : accountUsers)
    {
      // Users are compared by id, so a different object for the same user matches.
      if (user.getId() == u.getId())
      {
        // OK to use, the user's PIN is matched to the account which this user has been allocated to.
        return true;
      }
    }

    logger.debug("User: {} does not have permission to access: {} using PIN", user.getUserName(), account.getDisplayName());
    return false;
  }

  @Nullable
  public static Account getOfflineSharedAccount(ConfigManager cm, AccountManager accountManager, boolean shouldExist)
  {

    // Returns null if the setting is blank, if the name contains a backslash, or if no shared
    // account has this name. shouldExist only changes whether a missing account is logged as error
    // or debug.
    String acctName = cm.getString("system.site.unknown-offline-shared-account");
    if (StringUtils.isBlank(acctName))
    {
      logger.error("No offline shared account is configured");
      return null;
    }

    // Check that the account name is valid
    if (acctName.contains("\\"))
    {
      logger.error("Configured offline shared account name \"{}\" is invalid - must be a parent account", acctName);
      return null;
    }

    Account offlineAccount = accountManager.getSharedAccountByName(acctName, "");
    if (offlineAccount == null)
    {
      if (shouldExist)
      {
        logger.error("Configured offline shared account \"{}\" does not exist.", acctName);
      }
      else
      {
        logger.debug("Configured offline shared account \"{}\" does not exist.", acctName);
      }
    }

    return offlineAccount;
  }

  /**
   * Copies are fixed at 1, and the page totals come from the log as they are. Color pages are
   * marked as counted, not estimated. Paper size is normalized right after the paper size name is
   * set.
   */
  public static PrintEvent createPrintEvent(final PrinterUsageLog log)
  {
    PrintEvent event = new PrintEvent();

    event.setCopies(1);
    event.setPaperSizeName(log.getPaperSize().getName());
    event.normalizePaperSizeInformation();

    event.setTotalPages(log.getTotalPages());
    event.setTotalColorPages(log.getTotalColorPages());
    event.setColorPagesEstimated(false);

    event.setDuplex(log.isDuplex());

    event.setPrintJobType(log.getJobType());

    return event;
  }
}
