/*
 * Runs a dry-run test of the user directory sync settings and writes a readable report into a
 * TaskStatus. performTestSettingsTask reads users from the directory and the database and uses
 * SyncState to work out who would be added and who removed. It then appends counts plus short
 * samples of users, pending deletions and group names. appendUserDetails formats one user per line
 * and getMessage fetches localized text. The task is marked incomplete on entry and complete in
 * the finally block, so a reader polling the status sees it finish even when a step throws.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.domain.BasicUserDetails;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDB;
import biz.brarorex.pcng.domain.BasicUserDetailsFromDir;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.SynchronisationManager;
import biz.brarorex.pcng.service.UserDirectoryFactory;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.TaskStatus;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserSourceUtils
{
  private static final Logger logger = LoggerFactory.getLogger(UserSourceUtils.class);

  private final ConfigManager configManager;
  private final SynchronisationManager synchronisationManager;
  private final UserManager userManager;
  private final UserDirectoryFactory userDirectoryFactory;

  @Autowired
  public UserSourceUtils(final ConfigManager configManager,
                         final SynchronisationManager synchronisationManager,
                         final UserManager userManager,
                         final UserDirectoryFactory userDirectoryFactory)
  {
    this.configManager = configManager;
    this.synchronisationManager = synchronisationManager;
    this.userManager = userManager;
    this.userDirectoryFactory = userDirectoryFactory;
  }

  public void performTestSettingsTask(TaskStatus taskStatus)
  {
    // Cap on how many directory users and group names are listed; for example, 40 directory users
    // give a header stating 25 and then 25 user lines.
    final int maxItems = 25;
    try
    {
      taskStatus.setComplete(false);
      List<BasicUserDetailsFromDir> users = synchronisationManager.getAllUsersFromUserDirectory(taskStatus);

      final List<BasicUserDetailsFromDB> existingUserList = userManager.getAllUsersBasicDetails();

      SyncState syncState = new SyncState(users, existingUserList);
      int numberAdded = syncState.needAdding()
                                 .size();
      int numberRemoved = syncState.needRemoving()
                                   .size();

      taskStatus.appendStatusMessage("");
      taskStatus.appendStatusMessage(getMessage("UserSourceUtils.test-user-add-delete", String.valueOf(numberAdded), String.valueOf(numberRemoved)));

      if (numberRemoved > 0)
      {
        taskStatus.appendStatusMessage("");
        // The pending-deletion cap comes from configuration instead of maxItems; a negative value
        // makes Stream.limit throw IllegalArgumentException, which the catch below reports.
        final long limit = configManager.getInteger("user-source.test-sync.max-pending-deletion-entries-displayed");
        taskStatus.appendStatusMessage(getMessage("UserSourceUtils.test-user-deleted-list", String.valueOf(Math.min(numberRemoved, limit))));
        // needRemoving() is a Sets.difference view, so calling it again recomputes the difference;
        // it iterates in the order of the database list.
        syncState.needRemoving()
                 .stream()
                 .limit(limit)
                 .forEachOrdered(needRemoving -> appendUserDetails(taskStatus, needRemoving));
      }

      // how may users in the selected container
      taskStatus.appendStatusMessage("");
      taskStatus.appendStatusMessage(getMessage("UserSourceUtils.test-user-count", String.valueOf(users.size())));

      // list how many at most
      if (users.isEmpty() == false)
      {
        taskStatus.appendStatusMessage(getMessage("UserSourceUtils.test-user-list", String.valueOf(Math.min(users.size(), maxItems))));

        for (int i = 0; (i < maxItems) && (i < users.size()); i++)
        {
          BasicUserDetails u = users.get(i);
          appendUserDetails(taskStatus, u);
        }
      }

      // how may groups in the selected container
      taskStatus.appendStatusMessage("");
      taskStatus.appendStatusMessage("");
      // Groups come straight from the current directory instance, not from the sync manager used
      // for users.
      final List<String> groupNames = this.userDirectoryFactory.getInstance()
                                                               .getAllGroupNames();
      taskStatus.appendStatusMessage(getMessage("UserSourceUtils.test-group-count", String.valueOf(groupNames.size())));

      // list how many at most
      if (groupNames.isEmpty() == false)
      {
        taskStatus.appendStatusMessage(getMessage("UserSourceUtils.test-group-list", String.valueOf(Math.min(groupNames.size(), maxItems))));

        for (int i = 0; (i < maxItems) && (i < groupNames.size()); i++)
        {
          String groupName = groupNames.get(i);
          taskStatus.appendStatusMessage(groupName);
        }
      }
      taskStatus.appendStatusMessage("");
    }
    catch (Exception e)
    {
      // Any failure, from the directory, the database or configuration, ends the report with a
      // localized error line plus the exception message; lines written before it stay in place.
      taskStatus.appendStatusMessage(Messages.getString(UserSourceUtils.class, "UserSourceUtils.test-settings-error") + ":" + e.getMessage());
      logger.error("Error occurred testing user sync settings", e);
    }
    finally
    {
      taskStatus.setComplete(true);
    }
  }

  private static void appendUserDetails(final TaskStatus taskStatus, final BasicUserDetails u)
  {
    // Output is the user name followed, where non-blank after trimming, by full name, email and
    // card number, joined by ", "; user u1 with full name "Test User", no email and card " 42 "
    // gives "u1, Test User, 42".
    String cardId = StringUtils.trimToNull(u.getCardNumber());

    StringBuilder statusMessage = new StringBuilder();
    statusMessage.append(u.getUserName());

    // add some usual details to the output, like full name if it's available
    if (StringUtils.isNotBlank(StringUtils.trimToEmpty(u.getFullName())))
    {
      statusMessage.append(", ");
      statusMessage.append(StringUtils.trimToEmpty(u.getFullName()));
    }

    // add some usual details to the output, like email if it's available
    if (StringUtils.isNotBlank(StringUtils.trimToEmpty(u.getEmail())))
    {
      statusMessage.append(", ");
      statusMessage.append(StringUtils.trimToEmpty(u.getEmail()));
    }

    // add some usual details to the output, like card ID if it's available
    if (StringUtils.isNotBlank(StringUtils.trimToEmpty(cardId)))
    {
      statusMessage.append(", ");
      statusMessage.append(StringUtils.trimToEmpty(cardId));
    }
    taskStatus.appendStatusMessage(statusMessage.toString());
  }

  private static String getMessage(String key, String... args)
  {
    return Messages.getString(UserSourceUtils.class, key, args);
  }

  /**
   * Value class to encapsulate the difference between the sync source and our DB source users
   */
  static class SyncState
  {
    /**
     * Whether a directory user and a database user count as the same depends on equals and
     * hashCode of the detail classes, since every comparison here is a set difference.
     */
    private final Set<BasicUserDetails> syncSourceUsers;
    private final Set<BasicUserDetailsFromDB> dbUsers;
    private final Set<BasicUserDetailsFromDB> dbExternalUsers;

    SyncState(final List<BasicUserDetailsFromDir> syncUsers,
              final List<BasicUserDetailsFromDB> existingDbUsers)
    {
      // ImmutableSet.copyOf drops duplicates, keeps first-seen order and throws
      // NullPointerException on a null element.
      this.syncSourceUsers = ImmutableSet.copyOf(syncUsers);
      this.dbUsers = ImmutableSet.copyOf(existingDbUsers);
      Set<BasicUserDetailsFromDB> dbInternalUsers = existingDbUsers.stream()
                                                                   .filter(BasicUserDetailsFromDB::isInternal)
                                                                   .collect(Collectors.toSet());
      // difference is all db user objects minus the explicitly internal ones
      this.dbExternalUsers = Sets.difference(dbUsers, dbInternalUsers);
    }

    /**
     * Directory users missing from the database; internal database users are included in dbUsers,
     * so a directory user matching one of them is not counted as an addition.
     */
    Set<BasicUserDetails> needAdding()
    {
      return Sets.difference(syncSourceUsers, dbUsers);
    }

    Set<BasicUserDetailsFromDB> needRemoving()
    {
      // External database users absent from the directory; internal users are never proposed for
      // removal. With directory {a, b} and database {b, c, d} where d is internal, needAdding is
      // {a} and needRemoving is {c}.
      return Sets.difference(dbExternalUsers, syncSourceUsers);
    }
  }
}
