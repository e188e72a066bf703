/*
 * Looks up a release station manager by dn and returns its user and printer restriction lists, or
 * throws NoSuchReleaseStationManagerException.
 */
package biz.brarorex.pcng.service;

import java.util.List;

public interface SystemPermissionsService {
    List<String> findReleaseStationManagerUsersRestriction(String dn) throws NoSuchReleaseStationManagerException;

    List<String> findReleaseStationManagerPrintersRestriction(String dn) throws NoSuchReleaseStationManagerException;
}
