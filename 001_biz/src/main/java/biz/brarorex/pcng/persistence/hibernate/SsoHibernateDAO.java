/*
 * Looks up, lists and soft-deletes SSO entries through Hibernate; both read methods leave out rows
 * flagged deleted. getSsoByName resolves a name shared by several rows to the first one and logs
 * an error.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.Sso;
import biz.brarorex.pcng.persistence.SsoDAO;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository("ssoDAO")
public class SsoHibernateDAO extends HibernateDAOBase<Sso> implements SsoDAO {

    private static final Logger logger = LoggerFactory.getLogger(SsoHibernateDAO.class);

    public SsoHibernateDAO() {
        super(Sso.class);
    }

    @Nullable
    @Override
    public Sso getSsoByName(final String name) {
        final String query = "from Sso s where s.deleted = 'N' AND s.name = :name";

        final Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        final List<Sso> list = this.findQuery(query, params, 0, 2);

        return getSingleSso(name, list);
    }

    @Override
    public List<Sso> listSsos(final boolean enabledOnly) {
        String hql = "from Sso s where s.deleted = 'N'";
        final Map<String, Object> params = new HashMap<>();

        if (enabledOnly) {
            hql += " and s.enabled = 'Y'";
        }

        // Results come back in ordinal order whether or not enabledOnly is set. params stays empty
        // because every condition is literal.
        hql += " order by s.ordinal";

        return findQuery(hql, params, -1, -1);
    }

    @Override
    public void delete(final Sso sso) {
        if (logger.isDebugEnabled()) {
            logger.debug("Deleting SSO: {}", sso.getName());
        }

        //change enabled to false here as well
        sso.setEnabled(false);
        sso.setDeleted(true);
        sso.setDeletedDate(new Date());

        this.save(sso);
    }


    /**
     * A null or empty list gives null. Two or more matches are logged with their count, and the
     * first is returned.
     */
    @Nullable
    private Sso getSingleSso(final String name, final List<Sso> list) {
        if (CollectionUtils.isEmpty(list)) {
            return null;
        } else if (list.size() == 1) {
            return list.getFirst();
        }

        logger.error("Found {} SSOs with name: {}", list.size(), name);
        return list.getFirst();
    }

}
