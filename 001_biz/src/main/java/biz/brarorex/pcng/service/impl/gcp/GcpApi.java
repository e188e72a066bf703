/*
 * Holds the data types this package exchanges with the Google Cloud Print API and passes between
 * its own classes. Response types are read from JSON, with @JsonProperty naming fields whose key
 * differs from the Java name, and several share a success flag and message through
 * GcpSuccessAndMessageEntity. List fields start as an empty list, so a reply that omits them reads
 * as empty rather than null. Outgoing printer changes are collected in GcpPrinterUpdateEntity,
 * checked with isAnythingPopulated and then turned into a multipart form. Immutable holders carry
 * printer-to-queue mappings, job state changes and access and refresh token results.
 */
package biz.brarorex.pcng.service.impl.gcp;

import com.sun.jersey.multipart.FormDataMultiPart;
import com.sun.jersey.multipart.file.FileDataBodyPart;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * DTOs and models related to the Google Cloud Print API.
 */
class GcpApi
{

  /**
   * Internal DTO to hold the result of the internal synchronised Printers operation
   */
  protected static class SyncPrintersResult
  {

    /**
     * Set once in the constructor; the class has no setter, so a result never changes after
     * creation.
     */
    final private boolean _success;

    SyncPrintersResult(boolean result)
    {

      _success = result;
    }


    public boolean isSuccess()
    {

      return _success;
    }


    /**
     * Shared failed result; because the object is immutable, one instance can be handed to every
     * caller that needs a failure.
     */
    static final SyncPrintersResult FAIL = new SyncPrintersResult(false);
  }


  /**
   * Carries only the user's email, which stays null until setEmail is called.
   */
  protected static class GcpUserInfoEntity
  {

    @Nullable
    private String _email;


    @Nullable
    public String getEmail()
    {

      return _email;
    }


    public void setEmail(String email)
    {

      _email = email;
    }


    @Override
    public String toString()
    {

      return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
  }


  protected static class GcpSuccessAndMessageEntity
  {

    /**
     * Defaults to false, so an entity whose success flag is never set reads as a failure.
     */
    private boolean _success;
    @Nullable
    private String  _message;


    public boolean isSuccess()
    {

      return _success;
    }


    public void setSuccess(boolean success)
    {

      _success = success;
    }


    @Nullable
    public String getMessage()
    {

      return _message;
    }


    public void setMessage(String message)
    {

      _message = message;
    }


    @Override
    public String toString()
    {

      return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
  }


  /**
   * List reply: the shared success and message fields plus the printers returned.
   */
  protected static class GcpListEntity extends GcpSuccessAndMessageEntity
  {

    /**
     * Starts as Collections.emptyList(), which is immutable, so adding to the list returned before
     * setPrinters is called throws UnsupportedOperationException.
     */
    private List<GcpPrinterEntity> _printers = Collections.emptyList();


    public List<GcpPrinterEntity> getPrinters()
    {

      return _printers;
    }


    public void setPrinters(List<GcpPrinterEntity> printers)
    {

      _printers = printers;
    }


    @Override
    public String toString()
    {

      return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
  }


  /**
   * A printer as described by the service; only getters are declared here, and every field may be
   * null.
   */
  protected static class GcpPrinterEntity
  {

    @Nullable
    private String       id;
    @Nullable
    private String       name;
    @Nullable
    private String       defaultDisplayName;
    @Nullable
    private String       description;
    @Nullable
    private String       proxy;
    @Nullable
    private String       capsHash;
    @Nullable
    private List<String> tags;


    @Nullable
    public String getId()
    {

      return id;
    }


    @Nullable
    public String getName()
    {

      return name;
    }


    @Nullable
    public String getDefaultDisplayName()
    {

      return defaultDisplayName;
    }


    @Nullable
    public String getDescription()
    {

      return description;
    }


    @Nullable
    public String getProxy()
    {

      return proxy;
    }


    @Nullable
    public String getCapsHash()
    {

      return capsHash;
    }


    @Nullable
    public List<String> getTags()
    {

      return tags;
    }


    @Override
    public String toString()
    {

      return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
  }


  /**
   * Mutable set of printer changes to send; a field left null is omitted from the form built by
   * toFormDataMultiPart, so only the values that were set are sent.
   */
  protected static class GcpPrinterUpdateEntity
  {

    @Nullable
    private String     printerId;
    @Nullable
    private String     printer;
    @Nullable
    private String     defaultDisplayName;
    @Nullable
    private File       capabilitiesFile;
    @Nullable
    private File       defaultsFile;
    @Nullable
    private String     description;
    @Nullable
    private String     capsHash;
    @Nullable
    private List<String> tags;
    @Nullable
    private List<String> removeTags;


    void setPrinterId(@Nullable String printerId)
    {

      this.printerId = printerId;
    }


    void setPrinter(@Nullable String printer)
    {

      this.printer = printer;
    }


    void setDefaultDisplayName(@Nullable String defaultDisplayName)
    {

      this.defaultDisplayName = defaultDisplayName;
    }


    void setCapabilitiesFile(@Nullable File capabilitiesFile)
    {

      this.capabilitiesFile = capabilitiesFile;
    }


    void setDefaultsFile(@Nullable File defaultsFile)
    {

      this.defaultsFile = defaultsFile;
    }


    void setDescription(@Nullable String description)
    {

      this.description = description;
    }


    void setCapsHash(@Nullable String capsHash)
    {

      this.capsHash = capsHash;
    }


    void setTags(@Nullable List<String> tags)
    {

      this.tags = tags;
    }


    void setRemoveTags(@Nullable List<String> removeTags)
    {

      this.removeTags = removeTags;
    }


    @Nullable
    public String getPrinterId()
    {

      return printerId;
    }


    @Nullable
    public String getPrinter()
    {

      return printer;
    }


    @Nullable
    public String getDefaultDisplayName()
    {

      return defaultDisplayName;
    }


    @Nullable
    public File getCapabilitiesFile()
    {

      return capabilitiesFile;
    }


    @Nullable
    public File getDefaultsFile()
    {

      return defaultsFile;
    }


    @Nullable
    public String getDescription()
    {

      return description;
    }


    @Nullable
    public String getCapsHash()
    {

      return capsHash;
    }


    @Nullable
    public List<String> getTags()
    {

      return tags;
    }


    @Nullable
    public List<String> getRemoveTags()
    {

      return removeTags;
    }


    /**
     * True as soon as any one field is non-null. An empty tags list still counts, for example,
     * even though toFormDataMultiPart adds no field for it.
     */
    boolean isAnythingPopulated()
    {

      return printerId != null ||
          printer != null ||
          defaultDisplayName != null ||
          capabilitiesFile != null ||
          defaultsFile != null ||
          description != null ||
          capsHash != null ||
          tags != null ||
          removeTags != null;
    }


    /**
     * Builds a new form on each call: text values become plain form fields, the two files become
     * file body parts named "capabilities" and "defaults", and each list element becomes its own
     * field.
     */
    FormDataMultiPart toFormDataMultiPart()
    {

      final FormDataMultiPart formData = new FormDataMultiPart();
      if (printerId != null)
      {
        formData.field("printerid", printerId);
      }

      if (printer != null)
      {
        formData.field("printer", printer);
      }

      if (defaultDisplayName != null)
      {
        formData.field("default_display_name", defaultDisplayName);
      }

      if (capabilitiesFile != null)
      {
        formData.bodyPart(new FileDataBodyPart("capabilities", capabilitiesFile));
      }

      if (defaultsFile != null)
      {
        formData.bodyPart(new FileDataBodyPart("defaults", defaultsFile));
      }

      if (description != null)
      {
        formData.field("description", description);
      }

      if (capsHash != null)
      {
        formData.field("capsHash", capsHash);
      }

      if (tags != null)
      {
        // Repeats the same field name once per tag, so tags ["a", "b"] produce two "tag" fields
        // rather than one joined value.
        for (String tag : tags)
        {
          formData.field("tag", tag);
        }
      }

      // Tags to remove follow the same pattern under the name "remove_tag"; a tag that is in both
      // lists is sent under both names.
      if (removeTags != null)
      {
        for (String tag : removeTags)
        {
          formData.field("remove_tag", tag);
        }
      }

      return formData;
    }


    @Override
    public String toString()
    {

      return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
  }


  /**
   * Update reply: the shared success and message fields plus the printer as returned, which may be
   * null.
   */
  protected static class GcpPrinterUpdateResponse extends GcpSuccessAndMessageEntity
  {

    @Nullable
    private GcpPrinterEntity _printer;


    @Nullable
    public GcpPrinterEntity getPrinter()
    {

      return _printer;
    }


    public void setPrinter(GcpPrinterEntity printer)
    {

      _printer = printer;
    }
  }


  /**
   * Registration reply, carrying the invite and polling URLs and an optional error code alongside
   * the shared success and message fields.
   */
  protected static class GcpRegisterEntity extends GcpSuccessAndMessageEntity
  {

    /**
     * Final and initialised to an empty immutable list, with no setter in this class.
     */
    private final List<GcpPrinterEntity> printers              = Collections.emptyList();
    /**
     * Read from the JSON key "automated_invite_url".
     */
    @Nullable
    @JsonProperty("automated_invite_url")
    private       String                 automatedInviteUrl;
    /**
     * Read from the JSON key "polling_url".
     */
    @Nullable
    @JsonProperty("polling_url")
    private       String                 pollingUrl;
    /**
     * Boxed so that an absent code stays null and can be told apart from a code of 0.
     */
    @Nullable
    private       Integer                errorCode;


    public List<GcpPrinterEntity> getPrinters()
    {

      return printers;
    }


    @Nullable
    public String getAutomatedInviteUrl()
    {

      return automatedInviteUrl;
    }


    @Nullable
    public String getPollingUrl()
    {

      return pollingUrl;
    }


    @Nullable
    public Integer getErrorCode()
    {

      return errorCode;
    }


    @Override
    public String toString()
    {

      return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
  }


  /**
   * Top level Json fields for the google cloud print API for polling url response
   */
  protected static class GcpPollingUrlResponseEntity
  {

    /**
     * Declares its own success flag instead of extending GcpSuccessAndMessageEntity, and it has no
     * message field.
     */
    private              boolean success;
    /**
     * Read from the JSON key "xmpp_jid".
     */
    @Nullable
    @JsonProperty("xmpp_jid")
    private              String  xmppJid;
    /**
     * Read from the JSON key "authorization_code".
     */
    @Nullable
    @JsonProperty("authorization_code")
    private       String  authorizationCode;


    public boolean isSuccess()
    {

      return success;
    }


    @Nullable
    public String getXmppJid()
    {

      return xmppJid;
    }


    @Nullable
    public String getAuthorizationCode()
    {

      return authorizationCode;
    }


    @Override
    public String toString()
    {

      return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
  }


  /**
   * Fetch reply with the jobs returned; the list starts empty and immutable until setJobs replaces
   * it.
   */
  protected static class GcpFetchEntity extends GcpSuccessAndMessageEntity
  {

    private List<GcpJobEntity> _jobs = Collections.emptyList();


    public List<GcpJobEntity> getJobs()
    {

      return _jobs;
    }


    public void setJobs(List<GcpJobEntity> jobs)
    {

      _jobs = jobs;
    }
  }


  /**
   * Same shape as GcpFetchEntity but package-private rather than protected.
   */
  static class GcpJobsEntity extends GcpSuccessAndMessageEntity
  {

    private List<GcpJobEntity> _jobs = Collections.emptyList();


    public List<GcpJobEntity> getJobs()
    {

      return _jobs;
    }


    public void setJobs(List<GcpJobEntity> jobs)
    {

      _jobs = jobs;
    }
  }


  protected static class GcpJobEntity
  {

    /**
     * Job states as this entity models them; the separate JobStateEntityType used for state
     * updates adds STOPPED and ABORTED and has no ERROR.
     */
    public enum Status
    {
      QUEUED, IN_PROGRESS, DONE, ERROR
    }


    /**
     * A job from the service; only getters are declared here, and each field may be null.
     */
    @Nullable
    private       String id;
    @Nullable
    private       String title;
    @Nullable
    private       Status status;
    @Nullable
    private       URI    fileUrl;
    @Nullable
    private       URI    ticketUrl;
    @Nullable
    private       String ownerId;
    /**
     * Read from the JSON key "printerid", which has no capital letter or underscore.
     */
    @JsonProperty("printerid")
    @Nullable
    private String printerId;


    @Nullable
    public String getId()
    {

      return id;
    }


    @Nullable
    public String getTitle()
    {

      return title;
    }


    @Nullable
    public Status getStatus()
    {

      return status;
    }


    @Nullable
    public URI getFileUrl()
    {

      return fileUrl;
    }


    @Nullable
    public URI getTicketUrl()
    {

      return ticketUrl;
    }


    @Nullable
    public String getOwnerId()
    {

      return ownerId;
    }


    @Nullable
    public String getPrinterId()
    {

      return printerId;
    }


    @Override
    public String toString()
    {

      return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
  }


  protected static class GcpControlEntity extends GcpSuccessAndMessageEntity
  {

    @Nullable
    private GcpJobEntity _job;


    @Nullable
    public GcpJobEntity getJob()
    {

      return _job;
    }


    public void setJob(GcpJobEntity job)
    {

      _job = job;
    }
  }


  /**
   * Immutable pairing of a print server, one of its queues and the server's remote address with
   * the cloud printer entity that stands for that queue.
   */
  protected static class GcpPrinterWrapper
  {

    private final String            _printServerName;
    private final String            _printQueueName;
    private final String            _serverRemoteAddress;
    private final GcpPrinterEntity  _gcpPrinter;


    GcpPrinterWrapper(String printServerName,
                      String printQueueName,
                      String serverRemoteAddress,
                      GcpPrinterEntity gcpPrinter)
    {

      _printServerName = printServerName;
      _printQueueName = printQueueName;
      _serverRemoteAddress = serverRemoteAddress;
      _gcpPrinter = gcpPrinter;
    }


    String getPrintServerName()
    {

      return _printServerName;
    }


    String getPrintQueueName()
    {

      return _printQueueName;
    }


    String getPrintServerRemoteAddress()
    {

      return _serverRemoteAddress;
    }


    GcpPrinterEntity getGcpPrinter()
    {

      return _gcpPrinter;
    }


    /**
     * Returns a new wrapper with the same server, queue and address but the given printer; this
     * instance is left unchanged.
     */
    public GcpPrinterWrapper build(GcpPrinterEntity newGcpPrinter)
    {

      return new GcpPrinterWrapper(_printServerName, _printQueueName, _serverRemoteAddress, newGcpPrinter);
    }


    @Override
    public String toString()
    {

      return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
  }


  /**
   * Wraps a single job state, which is the only content of a state change built with this class.
   */
  protected static class PrintJobStateDiffEntity
  {

    private final JobStateEntity _state;


    PrintJobStateDiffEntity(JobStateEntity state)
    {

      _state = state;
    }


    public JobStateEntity getState()
    {

      return _state;
    }


    /**
     * A job state type plus an optional cause; both are fixed at construction.
     */
    public static class JobStateEntity
    {

      private final JobStateEntityType                   _type;
      @Nullable
      private final JobStateDeviceActionCause            _deviceActionCause;


      JobStateEntity(JobStateEntityType type, @Nullable JobStateDeviceActionCause deviceActionCause)
      {

        _type = type;
        _deviceActionCause = deviceActionCause;
      }


      public JobStateEntityType getType()
      {

        return _type;
      }


      /**
       * Exposed under the JSON key "device_action_cause"; null when no device cause is attached.
       */
      @Nullable
      @JsonProperty("device_action_cause")
      public JobStateDeviceActionCause getDeviceActionCause()
      {

        return _deviceActionCause;
      }


      /**
       * The flag passed to each constant marks whether the state ends the job: DONE and ABORTED
       * return true from isFinal, while QUEUED, IN_PROGRESS and STOPPED return false.
       */
      public enum JobStateEntityType
      {
        QUEUED(false),
        IN_PROGRESS(false),
        STOPPED(false),
        DONE(true),
        ABORTED(true);


        private final boolean _final;


        JobStateEntityType(boolean isFinal)
        {

          _final = isFinal;
        }


        public boolean isFinal()
        {

          return _final;
        }
      }


      /**
       * Wraps the single error code that explains a device-side action.
       */
      public static class JobStateDeviceActionCause
      {

        private final JobStateDeviceActionCauseErrorCode _errorCode;


        JobStateDeviceActionCause(JobStateDeviceActionCauseErrorCode errorCode)
        {

          _errorCode = errorCode;
        }


        /**
         * Exposed under the JSON key "error_code".
         */
        @JsonProperty("error_code")
        public JobStateDeviceActionCauseErrorCode getErrorCode()
        {

          return _errorCode;
        }


        public enum JobStateDeviceActionCauseErrorCode
        {
          DOWNLOAD_FAILURE, INVALID_TICKET, PRINT_FAILURE, OTHER
        }
      }
    }
  }


  /**
   * Immutable result holding an access token, its expiry value and a refresh token.
   */
  protected static class TokenResult
  {

    private final String _accessToken;
    private final long   _accessTokenExpiresAt;
    private final String _refreshToken;


    TokenResult(String accessToken,
                long accessTokenExpiresAt,
                String refreshToken)
    {

      _accessToken = accessToken;
      _accessTokenExpiresAt = accessTokenExpiresAt;
      _refreshToken = refreshToken;
    }


    String getAccessToken()
    {

      return _accessToken;
    }


    long getAccessTokenExpiresAt()
    {

      return _accessTokenExpiresAt;
    }


    String getRefreshToken()
    {

      return _refreshToken;
    }
  }


  /**
   * Like TokenResult but with no refresh token: only the new access token and its expiry value.
   */
  protected static class TokenRefreshResult
  {

    private final String _accessToken;
    private final long   _accessTokenExpiresAt;


    TokenRefreshResult(String accessToken, long accessTokenExpiresAt)
    {

      _accessToken = accessToken;
      _accessTokenExpiresAt = accessTokenExpiresAt;
    }


    String getAccessToken()
    {

      return _accessToken;
    }


    long getAccessTokenExpiresAt()
    {

      return _accessTokenExpiresAt;
    }
  }
}
