/*
 * Represents one spooled print job as an immutable value and converts it to and from two
 * Properties-format texts. The info text holds identity, origin, server, queue, user, title and
 * file locations; the status text holds the status name and two timestamps. serializeInfoFile and
 * serializeStatusFile produce those texts, and valueOf parses them back, turning the empty strings
 * written for absent optional values into empty Optionals. Equality and hashing use the id alone.
 * The nested Builder copies an existing job through from, lets the status, user and PDL/ticket
 * values be replaced, and builds a new instance through the protected constructor.
 */
package biz.brarorex.pcng.domain.spooledjob;

import biz.brarorex.pcng.domain.MimeType;
import biz.brarorex.pcng.util.ObjectUtils;
import biz.brarorex.pcng.web.util.MimeTypeUtils;

import com.google.common.base.CharMatcher;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Optional;
import java.util.Properties;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.apache.commons.lang.StringUtils;

/**
 * The Optional-typed fields are never null, because both constructors wrap the nullable inputs
 * with Optional.ofNullable; the remaining fields are stored as passed, without null checks.
 */
@Immutable
public class SpooledJob {
  
  private final String _id;
  private final SpooledJobOrigin _origin;
  private final Optional<String> _originEmail;
  private final String _externalId;
  private final SpooledJobStatus _status;
  /**
   * This and the next timestamp are stored and serialized as plain long numbers; valueOf uses 0
   * for either one when the status text lacks it.
   */
  private final long _statusLastUpdated;
  private final long _statusLastChanged;
  private final String _printServerName;
  private final String _printServerRemoteAddress;
  private final String _printQueueName;
  private final Optional<String> _username;
  private final String _title;
  private final File _jobDir;
  private final Optional<File> _pdlFile;
  private final Optional<MimeType> _pdlType;
  private final Optional<File> _ticketFile;
  private final File _infoFile;
  private final File _statusFile;

  public SpooledJob(String id, SpooledJobOrigin origin, @Nullable String originEmail, String externalId, SpooledJobStatus status,
      long statusLastUpdated, long statusLastChanged, String printServerName, String printServerRemoteAddress, String printQueueName,
      @Nullable String username, String title, File jobDir, @Nullable File pdlFile, @Nullable MimeType pdlType, @Nullable File ticketFile, File infoFile, File statusFile) {
    _id = id;
    _origin = origin;
    _originEmail = Optional.ofNullable(originEmail);
    _externalId = externalId;
    _status = status;
    _statusLastUpdated = statusLastUpdated;
    _statusLastChanged = statusLastChanged;
    _printServerName = printServerName;
    _printServerRemoteAddress = printServerRemoteAddress;
    _printQueueName = printQueueName;
    _username = Optional.ofNullable(username);
    _title = title;
    _jobDir = jobDir;
    _pdlFile = Optional.ofNullable(pdlFile);
    _pdlType = Optional.ofNullable(pdlType);
    _ticketFile = Optional.ofNullable(ticketFile);
    _infoFile = infoFile;
    _statusFile = statusFile;
  }

  /**
   * Used by Builder.build. It rewraps the builder's nullable fields the same way, so a job taken
   * through from() and left unchanged matches the original field by field.
   */
  protected SpooledJob(Builder builder) {
    _id = builder._id;
    _origin = builder._origin;
    _originEmail = Optional.ofNullable(builder._originEmail);
    _externalId = builder._externalId;
    _status = builder._status;
    _statusLastUpdated = builder._statusLastUpdated;
    _statusLastChanged = builder._statusLastChanged;
    _printServerName = builder._printServerName;
    _printServerRemoteAddress = builder._printServerRemoteAddress;
    _printQueueName = builder._printQueueName;
    _username = Optional.ofNullable(builder._username);
    _title = builder._title;
    _jobDir = builder._jobDir;
    _pdlFile = Optional.ofNullable(builder._pdlFile);
    _pdlType = Optional.ofNullable(builder._pdlType);
    _ticketFile = Optional.ofNullable(builder._ticketFile);
    _infoFile = builder._infoFile;
    _statusFile = builder._statusFile;
  }

  /**
   * Every non-optional field must be non-null here, because Properties, being a Hashtable, rejects
   * null values with a NullPointerException. Absent optionals are written as empty strings
   * instead.
   */
  public String serializeInfoFile() {
    Properties p = new Properties();
    p.put("id", _id);
    p.put("origin", _origin.getCode());
    p.put("originEmail", Strings.nullToEmpty(_originEmail.orElse(null)));
    p.put("external-id", _externalId);
    p.put("print-server-name", _printServerName);
    p.put("print-server-remote-address", _printServerRemoteAddress);
    p.put("print-queue-name", _printQueueName);
    p.put("username", Strings.nullToEmpty(_username.orElse(null)));
    // Leading and trailing whitespace in the title is dropped on write, and valueOf trims again on
    // read, so a title such as "  Report " round-trips as "Report".
    p.put("title", CharMatcher.whitespace().trimFrom(_title));
    p.put("job-dir", _jobDir.getAbsolutePath());
    // An absent PDL file, PDL type or ticket file is written as an empty string, which valueOf
    // reads back as null and so as an empty Optional.
    p.put("pdl-file", _pdlFile.map(File::getAbsolutePath).orElse(""));
    p.put("pdl-type", _pdlType.map(MimeType::getMimeType).orElse(""));
    p.put("ticket-file", _ticketFile.map(File::getAbsolutePath).orElse(""));
    p.put("info-file", _infoFile.getAbsolutePath());
    p.put("status-file", _statusFile.getAbsolutePath());
    StringWriter out = new StringWriter();
    try {
      p.store(out, "Information about the print job spooled in this directory");
    } catch (IOException e) {
      // Never happens
    }
    return out.toString();
  }

  public String serializeStatusFile() {
    Properties p = new Properties();
    // Writes the enum constant name, so valueOf can restore it with SpooledJobStatus.valueOf.
    p.put("status", _status.name());
    p.put("updated", String.valueOf(_statusLastUpdated));
    p.put("changed", String.valueOf(_statusLastChanged));
    StringWriter out = new StringWriter();
    try {
      p.store(out, "Information about the status of the print job spooled in this directory");
    } catch (IOException e) {
      // Never happens
    }
    return out.toString();
  }

  /**
   * Parses the two texts produced by the serialize methods. Keys missing from the info text become
   * empty strings or, for originEmail and username, nulls. Unknown status names and non-numeric
   * timestamps are not caught, so SpooledJobStatus.valueOf throws IllegalArgumentException and
   * Long.parseLong throws NumberFormatException.
   */
  public static SpooledJob valueOf(String infoFileContents, String statusFileContents) {
    try (StringReader infoFileReader = new StringReader(infoFileContents); StringReader statusFileReader = new StringReader(statusFileContents)) {
      Properties ip = new Properties();
      try {
        ip.load(infoFileReader);
      } catch (IOException e) {
        // Never happens
      }
      String id = StringUtils.trimToEmpty(ip.getProperty("id"));
      // The origin code is trimmed before lookup, and a missing origin key is looked up as an
      // empty code.
      SpooledJobOrigin origin = SpooledJobOrigin.valueOfCode(StringUtils.trimToEmpty(ip.getProperty("origin")));
      String originEmail = StringUtils.trimToNull(ip.getProperty("originEmail"));
      String externalId = StringUtils.trimToEmpty(ip.getProperty("external-id"));
      String printServerName = StringUtils.trimToEmpty(ip.getProperty("print-server-name"));
      String printServerRemoteAddress = StringUtils.trimToEmpty(ip.getProperty("print-server-remote-address"));
      String printQueueName = StringUtils.trimToEmpty(ip.getProperty("print-queue-name"));
      String username = StringUtils.trimToNull(ip.getProperty("username"));
      String title = StringUtils.trimToEmpty(ip.getProperty("title"));
      File jobDir = new File(StringUtils.trimToEmpty(ip.getProperty("job-dir")));
      // A missing or blank pdl-file value yields null, so the Optional stays empty; any other
      // value is trimmed before becoming a File.
      File pdlFile = StringUtils.isBlank(ip.getProperty("pdl-file")) ? null : new File(StringUtils.trimToEmpty(ip.getProperty("pdl-file")));
      MimeType pdlType = null;
      // A pdl-type that the MimeTypeUtils lookup does not recognise falls back to the PDF type,
      // while a missing or blank one leaves the type absent.
      String s = StringUtils.trimToNull(ip.getProperty("pdl-type"));
      if (s != null) {
        pdlType = MimeTypeUtils.getMimeType(s);
        if (pdlType == null) {
          pdlType = MimeTypeUtils.pdfMimeType();
        }
      }
      // ticket-file follows the same blank-means-absent rule as pdl-file, written as a separate
      // emptiness check after trimming.
      String ticketFileProp = StringUtils.trimToEmpty(ip.getProperty("ticket-file"));
      File ticketFile = null;
      if (!ticketFileProp.isEmpty()) {
        ticketFile = new File(ticketFileProp);
      }
      // info-file, status-file and job-dir are always turned into File objects, even when the key
      // is missing.
      File infoFile = new File(StringUtils.trimToEmpty(ip.getProperty("info-file")));
      File statusFile = new File(StringUtils.trimToEmpty(ip.getProperty("status-file")));
  
      Properties sp = new Properties();
      try {
        sp.load(statusFileReader);
      } catch (IOException e) {
        // Never happens
      }
      String statusString = sp.getProperty("status");
      String updatedString = sp.getProperty("updated");
      String changedString = sp.getProperty("changed");
      // With no status key the job is treated as DOES_NOT_EXIST, so an empty status text gives
      // DOES_NOT_EXIST with both timestamps 0.
      SpooledJobStatus status = statusString != null ? SpooledJobStatus.valueOf(statusString) : SpooledJobStatus.DOES_NOT_EXIST;
      // Unlike the info values, the status values are passed to parsing without trimming.
      long statusLastUpdated = updatedString != null ? Long.parseLong(updatedString) : 0L;
      long statusLastChanged = changedString != null ? Long.parseLong(changedString) : 0L;
      return new SpooledJob(id, origin, originEmail, externalId, status, statusLastUpdated, statusLastChanged, printServerName, printServerRemoteAddress,
          printQueueName, username, title, jobDir, pdlFile, pdlType, ticketFile, infoFile, statusFile);
    }
  }

  @Override
  public String toString() {
    return ObjectUtils
        .createToStringBuilder(this)
        .append("id", _id)
        .append("origin", _origin)
        .append("originEmail", _originEmail)
        .append("externalId", _externalId)
        .append("status", _status)
        .append("statusLastUpdated", _statusLastUpdated)
        .append("statusLastChanged", _statusLastChanged)
        .append("printServerName", _printServerName)
        .append("printServerRemoteAddress", _printServerRemoteAddress)
        .append("printQueueName", _printQueueName)
        .append("username", _username)
        .append("title", _title)
        .append("jobDir", _jobDir)
        .append("pdlFile", _pdlFile)
        .append("pdlType", _pdlType)
        .append("ticketFile", _ticketFile)
        .append("infoFile", _infoFile)
        .append("statusFile", _statusFile)
        .toString();
  }
  
  /**
   * Hash and equality use only the id, so two jobs with the same id but different status compare
   * equal, for example a job and its copy from Builder.from(job).status(...).build().
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(_id);
  }
  
  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof SpooledJob)) {
      return false;
    }
    return Objects.equal(((SpooledJob)obj)._id, _id);
  }

  public String getId() {
    return _id;
  }

  public SpooledJobOrigin getOrigin() {
    return _origin;
  }

  public Optional<String> getOriginEmail() {
    return _originEmail;
  }

  public String getExternalId() {
    return _externalId;
  }

  public SpooledJobStatus getStatus() {
    return _status;
  }

  public long getStatusLastUpdated() {
    return _statusLastUpdated;
  }

  public long getStatusLastChanged() {
    return _statusLastChanged;
  }

  public String getPrintServerName() {
    return _printServerName;
  }

  public String getPrintServerRemoteAddress() {
    return _printServerRemoteAddress;
  }

  public String getPrintQueueName() {
    return _printQueueName;
  }

  public Optional<String> getUsername() {
    return _username;
  }

  public String getTitle() {
    return _title;
  }

  public File getJobDir() {
    return _jobDir;
  }

  public Optional<File> getPdlFile() {
    return _pdlFile;
  }

  public Optional<MimeType> getPdlType() {
    return _pdlType;
  }

  public Optional<File> getTicketFile() {
    return _ticketFile;
  }

  public File getInfoFile() {
    return _infoFile;
  }

  public File getStatusFile() {
    return _statusFile;
  }

  /**
   * Builds changed copies of a job: start from from(job), replace any of the five settable values,
   * then call build.
   */
  public static class Builder {

    @Nullable
    private String _id;

    @Nullable
    private SpooledJobOrigin _origin;

    @Nullable
    private String _originEmail;

    @Nullable
    private String _externalId;

    @Nullable
    private SpooledJobStatus _status;

    private long _statusLastUpdated;

    private long _statusLastChanged;

    @Nullable
    private String _printServerName;

    @Nullable
    private String _printServerRemoteAddress;

    @Nullable
    private String _printQueueName;

    @Nullable
    private String _username;

    @Nullable
    private String _title;

    @Nullable
    private File _jobDir;

    @Nullable
    private File _pdlFile;

    @Nullable
    private MimeType _pdlType;

    @Nullable
    private File _ticketFile;

    @Nullable
    private File _infoFile;

    @Nullable
    private File _statusFile;

    /**
     * Protected, so subclasses and this package can create a builder; elsewhere from is the
     * starting point. A builder made directly starts with every field null and both timestamps 0.
     */
    protected Builder() {
      // Permit subclassing
    }

    /**
     * Optionals are unwrapped to null here because the builder holds plain nullable values, and
     * the SpooledJob builder constructor wraps them again.
     */
    public static Builder from(SpooledJob job) {
      Builder b = new Builder();
      b._id = job._id;
      b._origin = job._origin;
      b._originEmail = job._originEmail.orElse(null);
      b._externalId = job._externalId;
      b._status = job._status;
      b._statusLastUpdated = job._statusLastUpdated;
      b._statusLastChanged = job._statusLastChanged;
      b._printServerName = job._printServerName;
      b._printServerRemoteAddress = job._printServerRemoteAddress;
      b._printQueueName = job._printQueueName;
      b._username = job._username.orElse(null);
      b._title = job._title;
      b._jobDir = job._jobDir;
      b._pdlFile = job._pdlFile.orElse(null);
      b._pdlType = job._pdlType.orElse(null);
      b._ticketFile = job._ticketFile.orElse(null);
      b._infoFile = job._infoFile;
      b._statusFile = job._statusFile;
      return b;
    }

    public Builder status(SpooledJobStatus status) {
      _status = status;
      return this;
    }

    /**
     * Passing null clears the username, which build turns into an empty Optional; the same holds
     * for the PDL file, PDL type and ticket file setters.
     */
    public Builder username(String username) {
      _username = username;
      return this;
    }

    public Builder pdlFile(File pdlFile) {
      _pdlFile = pdlFile;
      return this;
    }

    public Builder pdlType(MimeType pdlType) {
      _pdlType = pdlType;
      return this;
    }

    public Builder ticketFile(File ticketFile) {
      _ticketFile = ticketFile;
      return this;
    }

    public SpooledJob build() {
      return new SpooledJob(this);
    }
  }
}
