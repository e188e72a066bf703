/*
 * Authentication response that also carries the user's access rights. Each factory builds the base
 * response through the parent's matching fail or success factory, then copies it in through the
 * parent's copying constructor and adds the rights. A failed response holds no rights, so
 * getAccessRights returns an empty Optional for it.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.UserDetails;
import biz.brarorex.pcng.domain.access.AccessRightList;

import java.util.Optional;

import javax.annotation.Nullable;

public class UserDetailsAndRightsAuthenticationResponse extends UserDetailsAuthenticationResponse {

    private final AccessRightList accessRights;

    private UserDetailsAndRightsAuthenticationResponse(final UserDetailsAuthenticationResponse response,
        @Nullable final AccessRightList accessRights) {
        super(response);
        this.accessRights = accessRights;
    }

    public static UserDetailsAndRightsAuthenticationResponse fail(@Nullable final String error) {
        final UserDetailsAuthenticationResponse response = UserDetailsAuthenticationResponse.fail(error);
        return new UserDetailsAndRightsAuthenticationResponse(response, null);
    }

    public static UserDetailsAndRightsAuthenticationResponse success(
        final UserDetails userDetails, final AccessRightList accessRights) {
        final UserDetailsAuthenticationResponse response = UserDetailsAuthenticationResponse.success(userDetails);
        return new UserDetailsAndRightsAuthenticationResponse(response, accessRights);
    }

    public static UserDetailsAndRightsAuthenticationResponse success(
        final String userName, final AccessRightList userRights) {

        final UserDetailsAuthenticationResponse response = UserDetailsAuthenticationResponse.success(userName);
        return new UserDetailsAndRightsAuthenticationResponse(response, userRights);
    }

    /**
     * Also empty when a success factory was given null rights.
     */
    public Optional<AccessRightList> getAccessRights() {
        return Optional.ofNullable(this.accessRights);
    }
}
