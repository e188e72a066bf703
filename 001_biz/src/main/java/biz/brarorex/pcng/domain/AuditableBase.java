/*
 * Gives persistent entities creation and modification tracking: who created and last modified a
 * row, when, and a millisecond tick count of the last change. The getters carry
 * NonAuditableProperty tags whose names are the same strings the property-name methods return, so
 * one set of constants ties both together. Those methods serve the Creation, Modification,
 * Deletion and Timestamp auditable interfaces, handing callers bean property names rather than
 * values. Subclasses can override getAuditableBy to mark fields for special auditing.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.persistence.hibernate.util.CreationAuditable;
import biz.brarorex.pcng.persistence.hibernate.util.DeletionAuditable;
import biz.brarorex.pcng.persistence.hibernate.util.ModificationAuditable;
import biz.brarorex.pcng.persistence.hibernate.util.TimestampAuditable;
import biz.brarorex.pcng.service.attributes.AuditableBy;
import biz.brarorex.pcng.service.attributes.NonAuditableProperty;

import com.google.common.collect.ImmutableMap;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Transient;

import java.util.Date;
import java.util.Map;

/**
 * Class definition for a persistence enabled base class with created user/date and modified
 * user/date fields to track database object modification history.
 */
@MappedSuperclass
public abstract class AuditableBase extends DomainBase implements CreationAuditable, ModificationAuditable, DeletionAuditable, TimestampAuditable {
  /**
   * The first five match the bean names of getters below, for example createdDate for
   * getCreatedDate; DELETED_DATE and DELETED are only returned by the name methods.
   */
  private static final String CREATED_BY = "createdBy";
  private static final String CREATED_DATE = "createdDate";
  private static final String MODIFIED_BY = "modifiedBy";
  private static final String MODIFIED_DATE = "modifiedDate";
  private static final String MODIFIED_TICKS = "modifiedTicks";
  private static final String DELETED_DATE = "deletedDate";
  private static final String DELETED = "deleted";
  
  private static final long serialVersionUID = 49356676177229752L;
  
  /**
   * Creation and modification fields start at the construction time and an empty user name, so the
   * non-null columns hold values before any setter runs.
   */
  @Column(name = "created_date", nullable = false)
  private Date _createdDate = new Date();
  
  @Column(name = "created_by", nullable = false)
  private String _createdBy = "";
  
  @Column(name = "modified_date", nullable = false)
  private Date _modifiedDate = new Date();
  
  @Column(name = "modified_by", nullable = false)
  private String _modifiedBy = "";
  
  /**
   * Also read from the clock at construction, in milliseconds since the epoch, so a new object's
   * ticks are close to its modified date.
   */
  private long _modifiedTicks = System.currentTimeMillis();
  
  @NonAuditableProperty(propertyName = CREATED_DATE)
  public Date getCreatedDate() {
    return _createdDate;
  }
  
  public void setCreatedDate(Date createdDate) {
    _createdDate = createdDate;
  }
  
  @NonAuditableProperty(propertyName = CREATED_BY)
  public String getCreatedBy() {
    return _createdBy;
  }
  
  public void setCreatedBy(String createdBy) {
    _createdBy = createdBy;
  }
  
  @NonAuditableProperty(propertyName = MODIFIED_DATE)
  public Date getModifiedDate() {
    return _modifiedDate;
  }
  
  public void setModifiedDate(Date modifiedDate) {
    _modifiedDate = modifiedDate;
  }
  
  @NonAuditableProperty(propertyName = MODIFIED_BY)
  public String getModifiedBy() {
    return _modifiedBy;
  }
  
  public void setModifiedBy(String modifiedBy) {
    _modifiedBy = modifiedBy;
  }
  
  public @NonAuditableProperty(propertyName = MODIFIED_TICKS) long getModifiedTicks() {
    return _modifiedTicks;
  }
  
  public void setModifiedTicks(long modifiedTicks) {
    _modifiedTicks = modifiedTicks;
  }
  
  /**
   * Transient keeps these name getters from being mapped as persistent properties; each returns a
   * constant above, never a stored value.
   */
  @Transient
  @Override
  public String getCreatedByPropertyName() {
    return CREATED_BY;
  }
  
  @Transient
  @Override
  public String getCreatedDatePropertyName() {
    return CREATED_DATE;
  }
  
  @Transient
  @Override
  public String getModifiedByPropertyName() {
    return MODIFIED_BY;
  }
  
  @Transient
  @Override
  public String getModifiedDatePropertyName() {
    return MODIFIED_DATE;
  }
  
  @Transient
  @Override
  public String getModifiedTicksPropertyName() {
    return MODIFIED_TICKS;
  }
  
  @Transient
  @Override
  public String getDeletedDatePropertyName() {
    return DELETED_DATE;
  }
  
  @Transient
  @Override
  public String getDeletedPropertyName() {
    return DELETED;
  }

  /**
   * Returns the fields that require special auditing behavior.
   *
   * @return Map of fields that require special auditing behavior, empty by default
   */
  @Transient
  public Map<String, AuditableBy> getAuditableBy() {
    // An empty immutable map means no field needs special auditing; ImmutableMap.of() rejects put
    // calls, so callers cannot add entries to it.
    return ImmutableMap.of();
  }
}
