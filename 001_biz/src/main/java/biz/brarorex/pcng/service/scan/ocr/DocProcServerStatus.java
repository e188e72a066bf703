/*
 * Immutable value holding one DocProc server's hostname, status, error messages and version, with
 * equality and hashing over all four fields.
 */
package biz.brarorex.pcng.service.scan.ocr;

import com.google.common.base.Objects;

import java.util.List;

import javax.annotation.Nullable;

public final class DocProcServerStatus {

  private final String hostname;
  private final String status;
  private final List<String> errors;
  private final String version;

  public DocProcServerStatus(
      String hostname,
      String status,
      List<String> errors,
      String version) {
    // Fields are stored as passed, so the errors list is the caller's own list and is not copied;
    // nulls are accepted for every field.
    this.hostname = hostname;
    this.status = status;
    this.errors = errors;
    this.version = version;
  }

  public String getHostname() {
    return hostname;
  }

  public String getStatus() {
    return status;
  }

  public List<String> getErrors() {
    return errors;
  }

  public String getVersion() {
    return version;
  }

  @Override
  public String toString() {
    return "DocProcServerStatus(hostname="
        + this.getHostname()
        + ", status="
        + this.getStatus()
        + ", errors="
        + this.getErrors()
        + ", version="
        + this.getVersion()
        + ")";
  }

  @Override
  public int hashCode() {
    // Uses the same four fields as equals, so equal instances always hash alike; null fields hash
    // without failing.
    return Objects.hashCode(hostname, status, errors, version);
  }

  @Override
  public boolean equals(@Nullable Object object) {
    if (this == object) {
      return true;
    }
    // Only another DocProcServerStatus can be equal; each field is compared null-safely, so two
    // null hostnames count as a match.
    if (object instanceof DocProcServerStatus) {
      DocProcServerStatus otherStatus = (DocProcServerStatus) object;
      return Objects.equal(hostname, otherStatus.hostname)
          && Objects.equal(status, otherStatus.status)
          && Objects.equal(errors, otherStatus.errors)
          && Objects.equal(version, otherStatus.version);
    }
    return false;
  }
}
