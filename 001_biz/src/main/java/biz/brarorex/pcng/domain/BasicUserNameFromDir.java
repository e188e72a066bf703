/*
 * Immutable pairing of a username as it appears in a directory with the name its user source type
 * normalises it to, computed once in the constructor.
 */
package biz.brarorex.pcng.domain;

import com.google.common.base.MoreObjects;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class BasicUserNameFromDir {

	private final String userNameInDir;
	private final String userName;
	private final UserSourceType userSourceType;

	public BasicUserNameFromDir(final String userNameInDir, final UserSourceType userSourceType) {
		this.userNameInDir = userNameInDir;
		// normalizeUserName runs once here, and getUserName returns the stored result.
		this.userName = userSourceType.normalizeUserName(userNameInDir);
		this.userSourceType = userSourceType;
	}

	public UserSourceType getUserSourceType() {
		return userSourceType;
	}

	public String getUserNameInDir() {
		return userNameInDir;
	}

	public String getUserName() {
		return userName;
	}

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof BasicUserNameFromDir)) {
      return false;
    }

    final BasicUserNameFromDir that = (BasicUserNameFromDir) o;

    // All three fields take part, so the same raw name from two different source types gives two
    // unequal values. hashCode uses the same three fields to stay consistent with this.
    return new EqualsBuilder()
      .append(userNameInDir, that.userNameInDir)
      .append(userName, that.userName)
      .append(userSourceType, that.userSourceType)
      .isEquals();
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder(17, 37)
      .append(userNameInDir)
      .append(userName)
      .append(userSourceType)
      .toHashCode();
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("userNameInDir", userNameInDir)
				.add("userName", userName)
				.add("userSourceType", userSourceType)
				.toString();
	}
}
