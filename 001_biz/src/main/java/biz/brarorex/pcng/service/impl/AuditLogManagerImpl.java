package biz.brarorex.pcng.service.impl;

import biz.brarorex.pcng.domain.AuditLogEntry;
import biz.brarorex.pcng.domain.AuditLogFilter;
import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserListFilter;
import biz.brarorex.pcng.persistence.AuditLogDAO;
import biz.brarorex.pcng.service.AuditLogManager;
import biz.brarorex.pcng.service.UserManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prepares audit-log filters and passes them to the DAO.
 */
public class AuditLogManagerImpl implements AuditLogManager {
	
	private static final Logger logger = LoggerFactory.getLogger(AuditLogManagerImpl.class); 

	private AuditLogDAO auditLogDAO;
	private UserManager userManager;	

	/**
	 * Setters
	 */ 
	public void setAuditLogDAO(AuditLogDAO auditLogDAO) {
		this.auditLogDAO = auditLogDAO;
	}

	public void setUserManager(UserManager userManager) { this.userManager = userManager; }

	/**
	 * Returns a list of audit log entries matching the filer options
	 *
	 * @param auditLogFilter			filters by user or group attributes
	 * @param sortColumn			name of column to sort audit logs
	 * @param sortOrder 			if true, sort is ascending order, otherwise,
	 *                    	      	sort is descending order w.r.t 'column'
	 * @return List<AuditLogEntry>
	 */
	@Override
	public List<AuditLogEntry> getAuditLogDetails(AuditLogFilter auditLogFilter, @Nullable String sortColumn,
												  boolean sortOrder, int nFirst, int nPageSize) {
		logger.debug("Retrieving data from Audit log");
		// If the search criteria - group is set, then we need to find the users in the group and
		// filter the audit log on those users.
		if (auditLogFilter.getEntityId() == null) {
			// Modifies the caller's filter in place. When an entity id is set, the filter is
			// passed through unchanged.
			auditLogFilter.setUserIds(null);
			if (CollectionUtils.isNotEmpty(auditLogFilter.getGroupNames())) {
				auditLogFilter.setUserGroupFilter(userManager.generateUserDAOGroupJoinFilter("user",
						auditLogFilter.getGroupNames()));
			}
		}
		return auditLogDAO.doFilteredQuery(auditLogFilter, sortColumn, sortOrder, nFirst, nPageSize);
	}

	/**
	 * Applies the same filter preparation as getAuditLogDetails, so the count matches the paged
	 * results. Keep the two in step.
	 */
	@Override
	public int getAuditLogResultRowCount(AuditLogFilter auditLogFilter) {
		// If the search criteria - group is set, then we need to find the users in the group and
		// filter the audit log on those users.
		if (auditLogFilter.getEntityId() == null ) {
			auditLogFilter.setUserIds(null);
			if (CollectionUtils.isNotEmpty(auditLogFilter.getGroupNames())) {
				auditLogFilter.setUserGroupFilter(userManager.generateUserDAOGroupJoinFilter("user",
						auditLogFilter.getGroupNames()));
			}
		}
		return auditLogDAO.count(auditLogFilter);
	}


	/**
	 * Returns null, never an empty set, when the filter has no group names or no users match.
	 */
	@Nullable
	private Set<Long> getUsersForTheAdmin(AuditLogFilter auditLogFilter) {
		Set<Long> userIds = null;
		if ( CollectionUtils.isNotEmpty(auditLogFilter.getGroupNames()) ) {
			// Collect the ids of all users in the filter's groups.
			UserListFilter userListFilter = new UserListFilter();
			userListFilter.setGroupNames(auditLogFilter.getGroupNames());
			List<User> userList = userManager.getUserList(userListFilter, 0, 0, null, false);

			if (!userList.isEmpty()) {
				userIds = new HashSet<>();
				for (User user : userList) {
					userIds.add(user.getId());
				}
			}
		}
		return userIds;
	}
}
