/*
 * Implements the user directory for when no user source is configured. Every lookup yields an
 * empty list, null or false, and login always fails with a fixed message, so callers see the
 * answers of a directory with nothing in it.
 */
package biz.brarorex.pcng.service.userSync;

import biz.brarorex.pcng.domain.BasicUserDetailsFromDir;
import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.UserAuthenticationResponse;
import biz.brarorex.pcng.service.UserDirectory;

import java.util.Collections;
import java.util.List;

public final class NoConfiguredUserDirectory implements UserDirectory {
    @Override
    public List<BasicUserDetailsFromDir> getAllUsers() {
        return Collections.emptyList();
    }

    @Override
    public List<String> getAllGroupNames() {
        return Collections.emptyList();
    }

    @Override
    public List<String> getGroupMemberUserNames(String groupName) {
        return Collections.emptyList();
    }

    @Override
    public List<BasicUserDetailsFromDir> getGroupMembers(String groupName) {
        return Collections.emptyList();
    }

    @Override
    public BasicUserDetailsFromDir getUserDetails(String externalUserName) {
        // Returns null rather than throwing, so an unknown user and an unconfigured source look
        // alike to callers.
        return null;
    }

    @Override
    public boolean isUserInGroup(String externalUserName, String groupName) {
        return false;
    }

    @Override
    public boolean isUserSourceValid(OptionsUserSourceType userSource) {
        // Reports every source type as invalid, including whichever one is asked about.
        return false;
    }

    @Override
    public UserAuthenticationResponse authenticateUser(String networkUserName, String password) {
        // Fails each login attempt without examining the user name or password.
        return UserAuthenticationResponse.fail("User Source is not configured.");
    }

    @Override
    public String toString() {
        return "NoConfiguredUserDirectory";
    }
}
