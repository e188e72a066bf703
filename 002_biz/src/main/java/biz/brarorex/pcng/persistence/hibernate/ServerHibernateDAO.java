/*
 * Finds and soft-deletes Server entities through the HibernateDAOBase query helpers. The UUID
 * lookup and both listing queries keep only rows whose deleted flag is 'N'. delete marks a server
 * disabled and deleted and saves it, so those queries stop returning it. getServersByModifiedDate
 * does not check the flag and still returns deleted servers.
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

public class ServerHibernateDAO extends HibernateDAOBase<Server> implements ServerDAO {

    private static final Logger logger = LoggerFactory.getLogger(ServerHibernateDAO.class);

    @Override
    @Nullable
    public Server getServerByUuid(final String uuid) {
        String query = "from Server s where s.deleted = 'N' AND s.uuid = :uuid";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("uuid", uuid);
        // The limit of two rows is enough for getSingleServer to tell a unique match from a
        // duplicate UUID.
        List<Server> list = findQuery(query, params, 0, 2);
        return getSingleServer(uuid, list);
    }

    @Override
    public List<Server> listServers(@Nullable ServerTypeEnum matchingServerType, boolean enabledOnly, boolean onlineOnly) {
        // Each filter is appended only when requested, and a parameter is bound only for the
        // filters that need one; with null, false and false every non-deleted server is returned.
        String hql = "from Server s where s.deleted = 'N'";
        final Map<String, Object> params = new HashMap<>();
        if (matchingServerType != null) {
            hql += " and s.serverType = :serverType";
            params.put("serverType", matchingServerType);
        }
        if (enabledOnly) {
            hql += " and s.enabled = 'Y'";
        }
        if (onlineOnly) {
            // Online here means any state other than OFFLINE.
            hql += " and s.serverState != :offlineState";
            params.put("offlineState", ServerStateEnum.OFFLINE);
        }
        List<Server> servers = findQuery(hql, params, -1, -1);
        return servers;
    }

    @Override
    public void delete(Server server) {
        if (logger.isDebugEnabled()) {
            logger.debug("Delete the server: " + server.getDisplayName());
        }
        // Soft delete: the row stays in the table and is only flagged, with the deletion time
        // recorded.
        server.setEnabled(false);
        server.setDeleted(true);
        server.setDeletedDate(new Date());
        save(server);
    }

    @Nullable
    private Server getSingleServer(String uuid, List<Server> list) {

        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        else if (list.size() == 1) {
            return list.get(0);
        }
        // A duplicate UUID is logged as an error, and the first row is returned rather than
        // failing; the query has no order by, so which row comes first is not fixed.
        logger.error("Found {} servers with uuid: {}", list.size(), uuid);
        return list.get(0);
    }

    @Override
    public List<Server> getAllServers() {
        StringBuilder hql = new StringBuilder();
        hql.append("from ");
        hql.append(getPersistentClassName());
        hql.append(" where deleted = 'N'");

        return findQuery(hql.toString());
    }

    @Override
    public List<Server> getServersByModifiedDate(Date from, Date to) {
        StringBuilder hql = new StringBuilder();
        final Map<String, Object> params = new HashMap<>();

        hql.append("from ");
        hql.append(getPersistentClassName());
        // Both bounds are inclusive, and the deleted flag is not checked, so soft-deleted servers
        // appear too.
        hql.append(" where modifiedDate >= :fromDate");
        hql.append(" and modifiedDate <= :toDate");
        params.put("fromDate", from);
        params.put("toDate", to);

        return findQuery(hql.toString(), params, 0, 0);
    }
}
