/*
 * Counts restricted groups, restricted users and restricted shared accounts by delegating the work
 * to the group, user and account managers.
 */
package biz.brarorex.pcng.service.statistics;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.SharedAccountFilter;
import biz.brarorex.pcng.domain.UserListFilter;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.GroupManager;
import biz.brarorex.pcng.service.UserManager;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RestrictedStatistics {

    private final UserManager userManager;
    private final AccountManager accountManager;
    private final GroupManager groupManager;

    @Autowired
    public RestrictedStatistics(UserManager userManager, GroupManager groupManager, AccountManager accountManager) {
        this.userManager = userManager;
        this.groupManager = groupManager;
        this.accountManager = accountManager;
    }

    public long getRestrictedGroupCount() {
        List<Group> allGroups = groupManager.getAllGroups();
        // Loads every group into memory and counts those whose initially-restricted flag is set;
        // the filtering is not done in the database.
        return allGroups.stream().filter(Group::getInitiallyRestricted).count();
    }

    public long getRestrictedUserCount() {
        UserListFilter userListFilter = new UserListFilter();
        userListFilter.setAccountRestrictionStatus(true);

        // Only users whose account restriction status matches the filter are counted.
        return userManager.countUsersWithAccount(userListFilter);
    }

    public long getRestrictedAccountCount() {
        SharedAccountFilter sharedAccountFilter = new SharedAccountFilter();
        // Disabled shared accounts are excluded, so only enabled restricted accounts are counted.
        sharedAccountFilter.setDisabled(false);
        sharedAccountFilter.setAccountRestrictionStatus(true);

        return accountManager.countSharedAccounts(sharedAccountFilter);
    }
}
