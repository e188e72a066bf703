/*
 * Builds a map from each user name to that user's email addresses, using one join query over
 * UserEmailAddress and the user it belongs to.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.UserEmailAddress;
import biz.brarorex.pcng.persistence.UserEmailAddressDAO;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("userEmailAddressDAO")
public class UserEmailAddressHibernateDAO extends HibernateDAOBase<UserEmailAddress>
            implements UserEmailAddressDAO {

    public UserEmailAddressHibernateDAO() {
        super(UserEmailAddress.class);
    }

    @Override
    public Map<String, Collection<String>> getUserToEmailsMap() {
        // Each row is a two-element array: the user name, then one email address.
        final List<Object[]> results = findQuery(
            Object[].class,
                "select user.userName, userEmailAddress.emailAddress"
                        + " from UserEmailAddress userEmailAddress "
                        + " join userEmailAddress.user user", null,
            -1, -1);

        // LinkedListMultimap keeps rows in query order and keeps repeated values. asMap groups the
        // addresses under each user name, and because the join is inner, users with no address
        // have no key.
        final Multimap<String, String> multimap = LinkedListMultimap.create();
        for (final Object[] result : results) {
            multimap.put((String)result[0], (String)result[1]);
        }

        return multimap.asMap();
    }
}
