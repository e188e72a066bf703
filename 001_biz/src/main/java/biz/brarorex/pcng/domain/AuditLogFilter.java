package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.persistence.UserDAOGroupJoinFilter;
import biz.brarorex.pcng.util.DateTimeUtils;

import java.util.Date;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class AuditLogFilter {

  private Long entityId;
  private Set<String> groupNames;
  private Set<Long> userIds;
  private Date minDate;
  private Date maxDate;
  private AuditLogActionEnum actionType;
  private String entityName;
  private String modifierName;

  private UserDAOGroupJoinFilter userGroupFilter;

  public Long getEntityId() {
    return entityId;
  }

  public void setEntityId(Long entityId) {
    this.entityId = entityId;
  }

  public Set<String> getGroupNames() {
    return groupNames;
  }

  public void setGroupNames(Set<String> groupNames) {
    this.groupNames = groupNames;
  }

  public Set<Long> getUserIds() {
    return userIds;
  }

  public void setUserIds(Set<Long> userIds) {
    this.userIds = userIds;
  }

  public Date getMinDate() {
    return minDate;
  }

  public void setMinDate(Date minDate) {
    this.minDate = minDate;
  }

  public Date getMaxDate() {
    return maxDate;
  }

  public void setMaxDate(Date maxDate) {
    // The time moves to the last second of the given day, so entries from that whole day fall
    // inside the range.
    this.maxDate = DateTimeUtils.getLastSecondOfDay(maxDate);
  }

  public AuditLogActionEnum getActionType() {
    return actionType;
  }

  public void setActionType(AuditLogActionEnum actionType) {
    this.actionType = actionType;
  }

  public String getEntityName() {
    return entityName;
  }

  public void setEntityName(String entityName) {
    this.entityName = entityName;
  }

  public String getModifierName() {
    return modifierName;
  }

  public void setModifierName(String modifierName) {
    this.modifierName = modifierName;
  }

  public void clearFilter() {
    setEntityId(null);
    // The set is emptied before it is dropped. The setters store the caller's set by reference, so
    // the caller's set is emptied too.
    if (groupNames != null) {
      groupNames.clear();
    }
    groupNames = null;

    if (userIds != null) {
      userIds.clear();
    }
    userIds = null;

    setMinDate(null);
    setMaxDate(null);
    setActionType(null);
    setEntityName(null);
    setModifierName(null);
    setUserGroupFilter(null);
  }

  /**
   * Convenience method to clean up filters to more efficient filter types
   *
   * @return boolean, true if only userIds or groups set
   */
  public boolean isOnlyUserIdsOrGroupNames() {
    // one of userIds or groupNames must be set
    if (!CollectionUtils.isNotEmpty(getGroupNames()) && !CollectionUtils.isNotEmpty(getUserIds())) {
      // An empty set counts as unset, the same as null.
      return false;
    }

    if (getEntityId() != null) {
      return false;
    }

    if (getMinDate() != null) {
      return false;
    }

    if (getMaxDate() != null) {
      return false;
    }

    if (getActionType() != null) {
      return false;
    }

    if (StringUtils.isNotEmpty(getEntityName())) {
      return false;
    }

    if (StringUtils.isNotEmpty(getModifierName())) {
      return false;
    }
    return true;
  }

  /**
   * Helper method to check for a filter being applied, check to see if any fields in the filter
   * have been set. You need to remember to add them to the method here if you add the a new filter
   * option!
   *
   * @return true if any of the filter options are present, otherwise false
   */
  public boolean isFilterApplied() {
    if (getEntityId() != null) {
      return true; // have an entity id
    }

    // An empty set does not count as an applied filter.
    if (CollectionUtils.isNotEmpty(getGroupNames())) {
      return true;
    }

    if (CollectionUtils.isNotEmpty(getUserIds())) {
      return true;
    }

    if (getMinDate() != null) {
      return true;
    }

    if (getMaxDate() != null) {
      return true;
    }

    if (getActionType() != null) {
      return true;
    }

    if (StringUtils.isNotEmpty(getEntityName())) {
      return true;
    }

    if (StringUtils.isNotEmpty(getModifierName())) {
      return true;
    }

    // A user group filter alone is enough for the filter to count as applied.
    return userGroupFilter != null;
  }

  @Nullable
  public UserDAOGroupJoinFilter getUserGroupFilter() {
    return userGroupFilter;
  }

  public void setUserGroupFilter(UserDAOGroupJoinFilter userGroupFilter) {
    this.userGroupFilter = userGroupFilter;
  }
}
