/*
 * Adds to the basic DAO one map from each user string to their email addresses.
 */
package biz.brarorex.pcng.persistence;

import biz.brarorex.pcng.domain.UserEmailAddress;

import java.util.Collection;
import java.util.Map;

public interface UserEmailAddressDAO extends DAO<UserEmailAddress> {
    Map<String, Collection<String>> getUserToEmailsMap();
}
