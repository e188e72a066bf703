/*
 * Builds user details for a name read from a user source. The username is normalised by that
 * source's rules, and the raw name is kept as the external username.
 */
package biz.brarorex.pcng.domain;

public class BasicUserDetailsFromDir extends BasicUserDetails {

	private final UserSourceType userSourceType;

	public BasicUserDetailsFromDir(final String userNameFromDir, final UserSourceType userSourceType) {
		super(userSourceType.normalizeUserName(userNameFromDir));
		// Must run after super, which set the external name to the normalised name; this call
		// overwrites it with the raw one.
		setExternalUserName(userNameFromDir);
		this.userSourceType = userSourceType;
	}

	public BasicUserNameFromDir getUserNameInfo() {
		return new BasicUserNameFromDir(getExternalUserName(), userSourceType);
	}

	public UserSourceType getUserSourceType() {
		return userSourceType;
	}
	
	public void setAsPrimaryUserSourceUser() {
		setPrimaryUserSourceType(userSourceType);
	}
	
	public void setAsSecondaryUserSourceUser() {
		setSecondaryUserSourceType(userSourceType);
	}
}
