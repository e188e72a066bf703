/*
 * Adds to the user details a fixed flag for whether the user is internal. toString shows that flag
 * along with the username, full name, email, office and department.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.ObjectUtils;

public class BasicUserDetailsFromDB extends BasicUserDetails {

	private final boolean _internal;

	public BasicUserDetailsFromDB(final String userName, final boolean internal) {
		super(userName);
		_internal = internal;
	}

	public final boolean isInternal() {
		return _internal;
	}

	@Override
	public String toString() {
		return ObjectUtils.createToStringBuilder(this)
				.append("username", getUserName())
				.append("internal", _internal)
				.append("full-name", getFullName())
				.append("email", getEmail())
				.append("office", getOffice())
				.append("dept", getDepartment())
				.toString();
	}
}
