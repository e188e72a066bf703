/*
 * Pairs an authentication outcome with the user details that were looked up, if any, and a flag
 * for the built-in admin. The static factories build the inner UserAuthenticationResponse and then
 * wrap it. User name, error and validity are read back from that inner response. Details are
 * returned as an Optional because the failure and name-only paths store none.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.domain.UserDetails;

import com.google.common.base.MoreObjects;

import java.util.Optional;

import javax.annotation.Nullable;

public class UserDetailsAuthenticationResponse {

	private final UserAuthenticationResponse response;

	/**
	 * Null for failures and for the name-only factories; only success(UserDetails) sets it.
	 */
	private final UserDetails userDetails;

	/**
	 * True only when success(String, boolean) is passed true; every other factory passes false.
	 */
	private final boolean builtInAdmin;

	private UserDetailsAuthenticationResponse(final UserAuthenticationResponse response,
		@Nullable final UserDetails userDetails,
		final boolean builtInAdmin
	) {
		this.response = response;
		this.userDetails = userDetails;
		this.builtInAdmin = builtInAdmin;
	}

	/**
	 * Copies the three references, so the copy shares the same inner response and details objects.
	 */
	UserDetailsAuthenticationResponse(final UserDetailsAuthenticationResponse userDetailsAuthenticationResponse) {
		this.response = userDetailsAuthenticationResponse.response;
		this.userDetails = userDetailsAuthenticationResponse.userDetails;
		this.builtInAdmin = userDetailsAuthenticationResponse.builtInAdmin;
	}

	public static UserDetailsAuthenticationResponse fail(@Nullable final String error) {
		UserAuthenticationResponse response = UserAuthenticationResponse.fail(error);
		return new UserDetailsAuthenticationResponse(response, null, false);
	}

	public static UserDetailsAuthenticationResponse success(final UserDetails userDetails) {

		// The name is taken from the details, so the inner response and the stored details name
		// the same user.
		UserAuthenticationResponse response = UserAuthenticationResponse.success(userDetails.getUserName());
		return new UserDetailsAuthenticationResponse(response, userDetails, false);
	}

	public static UserDetailsAuthenticationResponse success(final String userName) {
		UserAuthenticationResponse response = UserAuthenticationResponse.success(userName);
		return new UserDetailsAuthenticationResponse(response, null, false);
	}

	public static UserDetailsAuthenticationResponse success(final String userName, final boolean builtInAdmin) {
		UserAuthenticationResponse response = UserAuthenticationResponse.success(userName);
		return new UserDetailsAuthenticationResponse(response, null, builtInAdmin);
	}

	public String getUserName() {
		// Returns getRealUserName from the inner response, since this class holds no name of its
		// own.
		return response.getRealUserName();
	}

	public Optional<UserDetails> getUserDetails() {
		return Optional.ofNullable(userDetails);
	}

	public String getError() {
		return response.getError();
	}

	public boolean isValid() {
		return response.isValid();
	}

	public boolean isBuiltInAdmin() {
		return builtInAdmin;
	}

	@Override public String toString() {

		return MoreObjects.toStringHelper(this)
			.add("response", response)
			.add("buildInAdmin", builtInAdmin)
			.toString();
	}
}
