/*
 * Reads and soft-deletes Server records through Hibernate. The uuid lookup, the filtered list and
 * getAllServers leave out rows flagged deleted; getServersByModifiedDate does not. delete marks a
 * server deleted and disabled and saves it instead of removing the row.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.Server;
import biz.brarorex.pcng.domain.ServerStateEnum;
import biz.brarorex.pcng.domain.ServerTypeEnum;
import biz.brarorex.pcng.persistence.ServerDAO;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository("serverDAO")
public class ServerHibernateDAO extends HibernateDAOBase<Server> implements ServerDAO {

    private static final Logger logger = LoggerFactory.getLogger(ServerHibernateDAO.class);

    public ServerHibernateDAO() {
        super(Server.class);
    }

    @Nullable
    @Override
    public Server getServerByUuid(final String uuid) {
        final String query = "from Server s where s.deleted = 'N' AND s.uuid = :uuid";

        final Map<String, Object> params = new HashMap<>();
        params.put("uuid", uuid);
        final List<Server> list = findQuery(query, params, 0, 2);

        return getSingleServer(uuid, list);
    }

    /**
     * Each argument adds one condition: a server type match, enabled = 'Y', or a state other than
     * OFFLINE. Any state besides OFFLINE therefore counts as online. With null, false and false,
     * every non-deleted server is returned.
     */
    @Override
    public List<Server> listServers(@Nullable final ServerTypeEnum matchingServerType, final boolean enabledOnly, final boolean onlineOnly) {
        String hql = "from Server s where s.deleted = 'N'";
        final Map<String, Object> params = new HashMap<String, Object>();

        if (matchingServerType != null) {
            hql += " and s.serverType = :serverType";
            params.put("serverType", matchingServerType);
        }
        if (enabledOnly) {
            hql += " and s.enabled = 'Y'";
        }
        if (onlineOnly) {
            hql += " and s.serverState != :offlineState";
            params.put("offlineState", ServerStateEnum.OFFLINE);
        }

        return findQuery(hql, params, -1, -1);
    }

    @Override
    public void delete(final Server server) {
        if (logger.isDebugEnabled()) {
            logger.debug("Delete the server: {}", server.getDisplayName());
        }

        //change enabled to false here as well
        server.setEnabled(false);

        server.setDeleted(true);
        server.setDeletedDate(new Date());

        this.save(server);

    }


    /**
     * Returns null for a null or empty list, and otherwise the first element. More than one match
     * is logged as an error giving the count and the uuid, but still resolves to the first.
     */
    @Nullable
    private Server getSingleServer(final String uuid, final List<Server> list) {
        if (CollectionUtils.isEmpty(list)) {
            return null;
        } else if (list.size() == 1) {
            return list.getFirst();
        }

        logger.error("Found {} servers with uuid: {}", list.size(), uuid);
        return list.getFirst();
    }

    @Override
    public List<Server> getAllServers() {
        final String hql = "from " + domainClass.getName() + " where deleted = 'N'";

        return findQuery(hql);
    }

    @Override
    public List<Server> getServersByModifiedDate(final Date from, final Date to) {
        final Map<String, Object> params = new HashMap<String, Object>();

        // Both bounds are inclusive, and deleted servers are included because no deleted condition
        // is applied.
        final String hql = "from " + domainClass.getName() + " where modifiedDate >= :fromDate and modifiedDate <= :toDate";
        params.put("fromDate", from);
        params.put("toDate", to);

        return findQuery(hql, params, 0, 0);
    }

}
