/*
 * Reads and writes scan actions through Hibernate, marking a scan action as deleted with a flag
 * instead of removing its row. getScanActionList and filteredScanActionCount both go through
 * doFilteredQuery, which builds one HQL string from a filter; they differ only in the select
 * clause, so a page of results and its total use the same conditions. A scan action's groups and
 * users are held in separate link entities. Link methods that take entities keep both sides'
 * in-memory collections in step, while the id-based methods work on the database only.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.Group;
import biz.brarorex.pcng.domain.ScanAction;
import biz.brarorex.pcng.domain.ScanActionGroupLink;
import biz.brarorex.pcng.domain.ScanActionListFilter;
import biz.brarorex.pcng.domain.ScanActionUserLink;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.persistence.ScanActionDAO;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository("ScanActionDAO")
public class ScanActionHibernateDAO extends FilterableHibernateDAOBase<ScanAction, ScanActionListFilter> implements ScanActionDAO {
    private static final Logger logger = LoggerFactory.getLogger(ScanActionHibernateDAO.class);

    public ScanActionHibernateDAO() {
        super(ScanAction.class);
    }

    @Override
    public List<ScanAction> getScanActionList(final ScanActionListFilter filter, final int startIndex, final int maxResults,
                                              @Nullable final String sortField, final boolean sortDescending) {
        // The distinct select removes repeats of one scan action that appear when the
        // user-or-group filter joins several links.
        return this.doFilteredQuery(ScanAction.class, "SELECT distinct sa ",
                filter, sortField, sortDescending, startIndex, maxResults, null);
    }

    /**
     * Builds "select ... FROM <entity> sa [joins] WHERE sa.deleted = 'N' [condition] [ORDER BY]"
     * and collects named parameters in params. The filter branches are exclusive, and only the
     * first that applies is used, in this order: user-and-groups, single group, label text, types.
     * A filter holding both a group id and a label name is restricted by group alone. A null
     * filter, or one with none of these set, matches every non-deleted scan action.
     */
    @Override
    protected <U> List<U> doFilteredQuery(final Class<U> clazz, final String selectClause, final ScanActionListFilter filter,
                                          @Nullable final String sortField, final boolean sortDescending, final int startIndex, final int maxResults,
                                          @Nullable final String hqlExtra) {
        final StringBuilder hql = new StringBuilder();
        final Map<String, Object> params = new HashMap<>();
        hql.append(selectClause);
        hql.append(" FROM ").append(domainClass.getName()).append(" sa");
        // Conditions go into a separate buffer because the joins must be appended to hql before
        // the WHERE text is added.
        final StringBuilder where = new StringBuilder();
        where.append(" WHERE sa.deleted = 'N'");
        if (filter != null) {
            // Left joins keep scan actions that are linked only to the user or only to one of the
            // groups, where inner joins would need both kinds of link. This branch needs both a
            // positive user id and a non-empty group id list.
            if (filter.getUserId() != null && filter.getUserId() > 0 && filter.getGroupIds() != null
                    && !filter.getGroupIds().isEmpty()) {

                // user or group
                hql.append(" left join sa.userLinks as ul");
                hql.append(" left join sa.groupLinks as gl");
                where.append(" AND (ul.user.id = :userId OR gl.group.id in (:groupIds)) ");
                params.put("userId", filter.getUserId());
                params.put("groupIds", filter.getGroupIds());

            } else if (filter.getGroupId() != null && filter.getGroupId() > 0) {
                hql.append(" join sa.groupLinks as gl");
                where.append(" AND gl.group.id = :groupId");
                params.put("groupId", filter.getGroupId());
            } else if (filter.getLikeLabelName() != null) {
                where.append(" AND LOWER(sa.label) LIKE :likeLabelName ");
                // Matching is a case-insensitive substring test: the filter text "Nightly" becomes
                // "%nightly%", which matches the label "NIGHTLY full scan" after LOWER.
                params.put("likeLabelName", "%" + filter.getLikeLabelName().toLowerCase() + "%");
            } else if (filter.getTypes() != null && !filter.getTypes().isEmpty()) {
                where.append(" AND sa.type in (:types) ");
                params.put("types", filter.getTypes());
            }
        }
        hql.append(where);
        hql.append(translateColAndBuildOrderBy(sortField, sortDescending));
        return findQuery(clazz, hql.toString(), params, startIndex, maxResults);
    }

    /**
     * Turns a requested sort field into an ORDER BY clause on the sa alias. "label" in any case
     * maps to sa.label. Any other value is used only if it is a dotted identifier path, so
     * "owner.name" with sortDescending gives " ORDER BY sa.owner.name desc ". "label desc" fails
     * because of the space, is logged at debug level and yields an empty string.
     */
    private String translateColAndBuildOrderBy(final String columnAlias, final boolean sortDescending) {
        if (StringUtils.isBlank(columnAlias)) {
            return "";
        }

        final StringBuilder orderBy = new StringBuilder(" ORDER BY ");
        final String order = sortDescending ? " desc " : " asc ";
        if (columnAlias.equalsIgnoreCase("label")) {
            orderBy.append("sa.label").append(order);
        } else if (isPropertyPath(columnAlias)) {
            orderBy.append("sa.").append(columnAlias).append(order);
        } else {
            logger.debug("Ignoring unsupported sort field: {}", columnAlias);
            return "";
        }

        return orderBy.toString();
    }

    /**
     * Accepts text made only of dot-separated Java identifiers. The -1 limit keeps trailing empty
     * pieces, so "a." and "a..b" both fail on an empty part. Characters that Java treats as
     * ignorable inside identifiers are also refused.
     */
    private static boolean isPropertyPath(final String path) {
        for (final String part : path.split("\\.", -1)) {
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                final char c = part.charAt(i);
                if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Soft-deletes the scan action: it sets the flag and the timestamp, saves the object, then
     * removes its group and user link rows with bulk delete queries. A scan action that is already
     * deleted returns early, which keeps its first deleted date and runs no queries. The bulk
     * deletes act on the database directly and leave the groupLinks and userLinks collections of
     * the passed object as they were.
     */
    @Override
    public void delete(final ScanAction scanAction) {

        if (scanAction.isDeleted()) {
            logger.debug("Scan action already deleted: id={}, label={}", scanAction.getId(), scanAction.getLabel());
            return;
        }

        logger.debug("Delete the scan action: id={}, label={}", scanAction.getId(), scanAction.getLabel());

        final Date deleteDate = new Date();
        scanAction.setDeleted(true);
        scanAction.setDeletedDate(deleteDate);
        save(scanAction);

        int deleted = getCurrentHibernateSession()
                .createMutationQuery("delete from " + ScanActionGroupLink.class.getName() + " sagl where sagl.scanAction = :scanAction")
                .setParameter("scanAction", scanAction).executeUpdate();
        logger.debug("deleted {} scanAction-group links", deleted);

        deleted = getCurrentHibernateSession()
                .createMutationQuery("delete from " + ScanActionUserLink.class.getName() + " saul where saul.scanAction = :scanAction")
                .setParameter("scanAction", scanAction).executeUpdate();

        logger.debug("deleted {} scanAction-user links", deleted);
    }

    @Override
    public List<ScanAction> getAllScanActions() {
        // Returns every non-deleted scan action, sorted by label, with no filter.
        final String query = "from " + ScanAction.class.getName() + " sa where sa.deleted = 'N' order by sa.label";
        return findQuery(query, 0, 0);
    }

    @Override
    public void linkScanActionToGroup(final ScanAction scanAction, final Group group) {
        // Passes dbOnly false, so the new link is also added to both entities' link collections
        // before it is saved.
        linkScanActionToGroup(scanAction, group, false);
    }

    /**
     * Loads both entities in the current session and throws IllegalArgumentException naming the
     * missing id if either is absent. It then saves a link without touching the loaded
     * collections.
     */
    @Override
    public void linkScanActionToGroup(final long scanActionId, final long groupId) {
        final ScanAction scanAction = getCurrentHibernateSession().get(ScanAction.class, scanActionId);
        if (scanAction == null) {
            throw new IllegalArgumentException("No scan action with id: " + scanActionId);
        }
        final Group group = getCurrentHibernateSession().get(Group.class, groupId);
        if (group == null) {
            throw new IllegalArgumentException("No group with id: " + groupId);
        }
        linkScanActionToGroup(scanAction, group, true);
    }

    /**
     * Creates one ScanActionGroupLink. With dbOnly false it is first added to the scan action's
     * groupLinks and the group's scanActionGroupLinks; it is saved in either case. There is no
     * check for an existing link, so two calls save two links.
     */
    private void linkScanActionToGroup(final ScanAction scanAction, final Group group, final boolean dbOnly) {
        final ScanActionGroupLink link = new ScanActionGroupLink(group, scanAction);
        if (!dbOnly) {
            scanAction.getGroupLinks().add(link);
            group.getScanActionGroupLinks().add(link);
        }
        saveAny(link);
    }

    @Override
    public void unlinkScanActionFromGroup(final long scanActionId, final long groupId) {
        final ScanAction scanAction = getCurrentHibernateSession().get(ScanAction.class, scanActionId);
        if (scanAction == null) {
            throw new IllegalArgumentException("No scan action with id: " + scanActionId);
        }
        final Group group = getCurrentHibernateSession().get(Group.class, groupId);
        if (group == null) {
            throw new IllegalArgumentException("No group with id: " + groupId);
        }
        // Deletes matching link rows with a bulk query. When no link exists, it affects zero rows
        // and returns without error.
        getCurrentHibernateSession()
                .createMutationQuery("delete from " + ScanActionGroupLink.class.getSimpleName()
                        + " sa where sa.scanAction = :scanAction and sa.group = :group")
                .setParameter("scanAction", scanAction, ScanAction.class)
                .setParameter("group", group, Group.class)
                .executeUpdate();
    }

    /**
     * Removes the link from both sides in memory, then deletes it. Each side is scanned by id, and
     * the first matching link is removed from that collection. If both sides hold a match, the
     * link found on the group side is the one deleted. If neither collection holds a match,
     * nothing is deleted.
     */
    @Override
    public void unlinkScanActionToGroup(final ScanAction scanAction, final Group group) {
        if (logger.isDebugEnabled()) {
            logger.debug("Unlink scanAction and group: {} (id: {}), {}", new Object[]{scanAction.getLabel(), scanAction.getId(), group.getGroupName()});
        }
        ScanActionGroupLink link = null;
        final Iterator<ScanActionGroupLink> iter = scanAction.getGroupLinks().iterator();
        while (iter.hasNext()) {
            final ScanActionGroupLink candidate = iter.next();
            if (candidate.getGroup().getId() == group.getId()) {
                link = candidate;
                iter.remove();
                break;
            }
        }
        final Iterator<ScanActionGroupLink> iter1 = group.getScanActionGroupLinks().iterator();
        while (iter1.hasNext()) {
            final ScanActionGroupLink candidate = iter1.next();
            if (candidate.getScanAction().getId() == scanAction.getId()) {
                link = candidate;
                iter1.remove();
                break;
            }
        }
        if (link != null) {
            deleteAnyDomain(link);
        }
    }

    @Override
    public void linkScanActionToUser(final ScanAction scanAction, final User user) {
        linkScanActionToUser(scanAction, user, false);
    }

    /**
     * Mirrors the group link helper. With dbOnly false the new ScanActionUserLink is added to the
     * scan action's userLinks and the user's scanActionLinks, and the link is saved either way,
     * even when one already exists.
     */
    private void linkScanActionToUser(final ScanAction scanAction, final User user, final boolean dbOnly) {
        final ScanActionUserLink link = new ScanActionUserLink(user, scanAction);
        if (!dbOnly) {
            scanAction.getUserLinks().add(link);
            user.getScanActionLinks().add(link);
        }
        saveAny(link);
    }

    /**
     * Works like unlinkScanActionToGroup: the first id match is removed from each side's
     * collection. When the user side holds a match, that link is the one deleted.
     */
    @Override
    public void unlinkScanActionToUser(final ScanAction scanAction, final User user) {
        if (logger.isDebugEnabled()) {
            logger.debug("Unlink scan action and user: {} (id: {}), {}", new Object[]{scanAction.getLabel(), scanAction.getId(), user.getUserName()});
        }
        ScanActionUserLink link = null;
        final Iterator<ScanActionUserLink> iter = scanAction.getUserLinks().iterator();
        while (iter.hasNext()) {
            final ScanActionUserLink candidate = iter.next();
            if (candidate.getUser().getId() == user.getId()) {
                link = candidate;
                iter.remove();
                break;
            }
        }
        final Iterator<ScanActionUserLink> iter1 = user.getScanActionLinks().iterator();
        while (iter1.hasNext()) {
            final ScanActionUserLink candidate = iter1.next();
            if (candidate.getScanAction().getId() == scanAction.getId()) {
                link = candidate;
                iter1.remove();
                break;
            }
        }
        if (link != null) {
            deleteAnyDomain(link);
        }
    }

    /**
     * Both entities are loaded only to confirm they exist; an unknown id throws
     * IllegalArgumentException before any link is saved.
     */
    @Override
    public void linkScanActionToUser(final long scanActionId, final long userId) {
        final ScanAction scanAction = getCurrentHibernateSession().get(ScanAction.class, scanActionId);
        if (scanAction == null) {
            throw new IllegalArgumentException("No scan action with id: " + scanActionId);
        }
        final User user = getCurrentHibernateSession().get(User.class, userId);
        if (user == null) {
            throw new IllegalArgumentException("No User with id: " + userId);
        }
        linkScanActionToUser(scanAction, user, true);
    }

    @Override
    public void unlinkScanActionFromUser(final long scanActionId, final long userId) {
        final ScanAction scanAction = getCurrentHibernateSession().get(ScanAction.class, scanActionId);
        if (scanAction == null) {
            throw new IllegalArgumentException("No scan action with id: " + scanActionId);
        }
        final User user = getCurrentHibernateSession().get(User.class, userId);
        if (user == null) {
            throw new IllegalArgumentException("No User with id: " + userId);
        }
        // Matches the link row by the two ids. Deleting a link that does not exist affects zero
        // rows and raises no error.
        getCurrentHibernateSession()
                .createMutationQuery("delete from " + ScanActionUserLink.class.getName()
                        + " link where link.scanAction.id = :scanActionId and link.user.id = :userId")
                .setParameter("scanActionId", scanAction.getId())
                .setParameter("userId", user.getId())
                .executeUpdate();
    }

    /**
     * Reaches the groups through the link entity, matching the scan action by id; a scan action
     * with no group links gives an empty list.
     */
    @Override
    public List<Group> getGroupsForScanAction(final ScanAction sa) {
        final Map<String, Object> params = new HashMap<>();
        final String hql = "select g from ScanActionGroupLink sagl " +
                " inner join sagl.scanAction as sa " +
                " inner join sagl.group as g " +
                " where sa.id = :scanActionId";
        params.put("scanActionId", sa.getId());

        return findQuery(Group.class, hql, params, -1, -1);
    }

    /**
     * Same approach as getGroupsForScanAction, returning users through ScanActionUserLink.
     */
    @Override
    public List<User> getUsersForScanAction(final ScanAction sa) {
        final Map<String, Object> params = new HashMap<>();
        final String hql = "select u from ScanActionUserLink saul " +
                " inner join saul.scanAction as sa " +
                " inner join saul.user as u " +
                " where sa.id = :scanActionId";
        params.put("scanActionId", sa.getId());

        return findQuery(User.class, hql, params, -1, -1);
    }

    /**
     * Runs the list query with a count(distinct sa) select, so each scan action counts once even
     * when the joins yield several rows. The null sort field keeps ORDER BY out, and
     * getCountResultFromList turns the single result into an int.
     */
    @Override
    public int filteredScanActionCount(final ScanActionListFilter filter) {
        return this.getCountResultFromList(this.doFilteredQuery(Number.class, "select count(distinct sa)",
                filter, null, false, 0, 1, null));
    }

}
