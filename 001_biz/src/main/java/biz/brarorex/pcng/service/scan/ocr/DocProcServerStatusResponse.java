/*
 * Response body from a DocProc server's status call, built by Jackson from the properties
 * "status", "errors" and "version", with unknown properties ignored. Each error carries a message
 * key, its arguments and a raw text, and resolveErrors turns these into display strings.
 */
package biz.brarorex.pcng.service.scan.ocr;

import biz.brarorex.pcng.util.Messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
public final class DocProcServerStatusResponse {

  private final String status;
  private final List<DocProcStatusError> errors;
  private final String version;

  @JsonCreator
  public DocProcServerStatusResponse(
      @JsonProperty("status") String status,
      @JsonProperty("errors") List<DocProcStatusError> errors,
      @JsonProperty("version") String version) {
    this.status = status;
    this.errors = errors;
    this.version = version;
  }

  /**
   * Produces one string per error, in list order: the key and args are looked up through Messages
   * for this class, and the error's raw text is used when the lookup returns null. For example, an
   * error whose key has no message yields its raw text unchanged.
   */
  public List<String> resolveErrors() {
    return errors.stream()
        .map(
            it -> {
              String value =
                  Messages.getOptString(DocProcServerStatusResponse.class, it.getKey(), it.getArgs().toArray(new String[0]));
              return value != null ? value : it.getRaw();
            })
        .collect(Collectors.toList());
  }

  public String getStatus() {
    return status;
  }

  public List<DocProcStatusError> getErrors() {
    return errors;
  }

  public String getVersion() {
    return version;
  }

  @Override
  public String toString() {
    return "DocProcServerStatusResponse(status="
        + this.getStatus()
        + ", errors="
        + this.getErrors()
        + ", version="
        + this.getVersion()
        + ")";
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(status, errors, version);
  }

  @Override
  public boolean equals(@Nullable Object object) {
    if (this == object) {
      return true;
    }
    if (object instanceof DocProcServerStatusResponse) {
      DocProcServerStatusResponse other = (DocProcServerStatusResponse) object;
      return Objects.equal(status, other.status)
          && Objects.equal(errors, other.errors)
          && Objects.equal(version, other.version);
    }
    return false;
  }

  /**
   * One error entry from the response; Jackson fills it from "key", "args" and "raw" and skips any
   * other property.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static final class DocProcStatusError {

    private final String key;
    private final List<String> args;
    private final String raw;

    @JsonCreator
    public DocProcStatusError(
        @JsonProperty("key") String key,
        @JsonProperty("args") List<String> args,
        @JsonProperty("raw") String raw) {
      this.key = key;
      this.args = args;
      this.raw = raw;
    }

    public String getKey() {
      return key;
    }

    public List<String> getArgs() {
      return args;
    }

    public String getRaw() {
      return raw;
    }
  }
}
