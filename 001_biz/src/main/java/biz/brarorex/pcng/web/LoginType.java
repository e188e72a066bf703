/*
 * Lists the three login areas, Admin, ReleaseStation and User. Each one fixes a start page name, a
 * URL suffix, the access rights it needs, a priority and whether it needs a valid license. A login
 * URL suffix is turned back into a type by a case-insensitive linear search. The types can also be
 * returned sorted by priority.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.domain.access.AccessRight;

import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

public enum LoginType {

    Admin("UserList", "admin", new AccessRight[] { AccessRight.Administrator }, 1, true), ReleaseStation(
            "ReleaseStationJobList", "release", new AccessRight[] { AccessRight.ReleaseStationManager }, 2,
            true), User("UserSummary", "user", new AccessRight[] { AccessRight.RegisteredUser }, 3, false);

    private String _loginURLSuffix;

    private AccessRight[] _requiredRights;

    private String _startPageName;

    // Sort order used by getLoginTypesInPreferredOrder()
    private int _loginPriority;

    private boolean _requiresValidLicense;

    /**
     * The first argument becomes _startPageName.
     */
    private LoginType(String firstPageName, String loginURLSuffix, AccessRight[] requiredRights, int loginPriority,
            boolean requiresValidLicense) {
        _startPageName = firstPageName;
        _loginURLSuffix = loginURLSuffix;
        _requiredRights = requiredRights;
        _loginPriority = loginPriority;
        _requiresValidLicense = requiresValidLicense;
    }

    public String getLoginURLSuffix() {
        return _loginURLSuffix;
    }

    public AccessRight[] getRequiredRights() {
        return _requiredRights;
    }

    public String getStartPageName() {
        return _startPageName;
    }

    public static LoginType getLoginTypeFromLoginURLSuffix(String urlSuffix) {

        // Trimming turns null into "" and strips spaces, so " ADMIN " matches Admin. Null, blank
        // or unknown suffixes match nothing and the method returns null.
        urlSuffix = StringUtils.trimToEmpty(urlSuffix);
        LoginType[] types = LoginType.values();

        for (int i = 0; i < types.length; i++) {

            if (types[i].getLoginURLSuffix().equalsIgnoreCase(urlSuffix)) {
                return types[i];
            }
        }

        return null;
    }

    public static LoginType[] getLoginTypesInPreferredOrder() {
        // values() gives a fresh array on each call, so sorting it in place leaves the enum's own
        // order unchanged.
        LoginType[] sorted = LoginType.values();
        Arrays.sort(sorted, new Comparator<LoginType>() {

            public int compare(LoginType o1, LoginType o2) {
                // A negative result puts the lower priority first. For example, Admin (1) against
                // User (3) gives -2, so Admin comes first.
                return o1._loginPriority - o2._loginPriority;
            }
        });

        return sorted;
    }

    public boolean requiresValidLicense() {
        return _requiresValidLicense;
    }

}
