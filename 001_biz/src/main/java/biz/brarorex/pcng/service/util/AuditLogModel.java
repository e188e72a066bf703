/*
 * Wraps a list of audit log entries; the getter swaps a null list for an empty one, so callers
 * never receive null.
 */
package biz.brarorex.pcng.service.util;

import biz.brarorex.pcng.domain.AuditLogEntry;

import java.util.ArrayList;
import java.util.List;

public class AuditLogModel {

  private List<AuditLogEntry> auditLogResult;

  public AuditLogModel(List<AuditLogEntry> auditLogResult) {
    this.auditLogResult = auditLogResult;
  }

  public List<AuditLogEntry> getAuditLogResult() {
    if (null == auditLogResult) {
      auditLogResult = new ArrayList<>();
    }
    return auditLogResult;
  }
}
