package biz.brarorex.pcng.service;

import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.SuccessAndMessageResponse;

import java.net.URI;
import java.util.Locale;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

public interface GoogleCloudPrintManager
{

  public enum GcpManagerStatus
  {
    /**
     * Each state sets one more flag than the one before, in the order available, enabled,
     * authorized, initialized. Only RUNNING has all four set, and NOT_AVAILABLE has none.
     */
    NOT_AVAILABLE(false, false, false, false), NOT_ENABLED(true, false, false, false), NOT_AUTHORIZED(true, true, false, false), INITIALIZING(true, true, true, false), RUNNING(true, true, true, true);

    private final boolean _available;
    private final boolean _enabled;
    private final boolean _authorized;
    private final boolean _initialized;

    GcpManagerStatus(boolean available, boolean enabled, boolean authorized, boolean initialized)
    {
      this._available = available;
      this._enabled = enabled;
      this._authorized = authorized;
      this._initialized = initialized;
    }

    public boolean isAvailable()
    {
      return _available;
    }

    public boolean isEnabled()
    {
      return _enabled;
    }

    public boolean isAuthorized()
    {
      return _authorized;
    }

    public boolean isInitialized()
    {
      return _initialized;
    }

    public String getLocalizedName(Locale locale)
    {
      // The message key is built from the constant name, e.g.
      // "GoogleCloudPrintManager.GcpManagerStatus.RUNNING". Renaming a constant therefore needs a
      // matching message entry.
      return Messages.getString(GoogleCloudPrintManager.class, locale, "GoogleCloudPrintManager.GcpManagerStatus." + this.name());
    }
  }

  /*
   * Get the service status
   */
  GcpManagerStatus getStatus();

  /**
   * Enable/disable the service
   *
   * @param enabled true to enable the service, false otherwise.
   */
  void setEnabled(boolean enabled);

  boolean isSetupComplete();
  void setSetupComplete(boolean isSetupComplete);

  int getPublishedPrinterCount();

  int getJobsReceivedCount();

  /**
   * Handle authorization.
   *
   * @param authCode the authorization code
   * @return success response with optional server message
   */
  SuccessAndMessageResponse authorize(String authCode);

  /**
   * Start up the google cloud print printClient, if properly enabled.
   */
  void start();

  /**
   * Builds the authorization URL for the PaperCut and google cloud accounts to be linked.
   *
   * @return the authorization URL
   */
  URI buildAuthorizationUrl();

  /**
   * Gets the oauth authorized email-address.
   *
   * @return the authorized email-address
   */
  @CheckForNull
  String getAuthorizedEmailAddress();

  /**
   * Publishes the printer, or updates it if already published.
   *
   * @param printerId the id of the printer
   * @return the result of publishing the printer
   */
  RegisterPrinterResult publishOrUpdatePrinter(long printerId) throws IllegalArgumentException;

  /**
   * Returns the same result type as publishing, so callers check its status the same way.
   */
  RegisterPrinterResult unpublishPrinter(long printerId);

  /**
   * Looks a printer up by name, whereas publish and unpublish take the numeric printer id.
   */
  boolean isPrinterPublished(String printerName);

  /**
   * Handles a status update of a spooled job.
   *
   * @param jobStatusUpdatedEvent the update event
   */
  void handleSpooledJobStatusUpdate(SpooledJobManager.SpooledJobStatusUpdatedEvent jobStatusUpdatedEvent);

  /**
   * The result of publishing a printer
   */
  public static class RegisterPrinterResult
  {
    private final Status _status;

    @Nullable
    private final String _gcpPrinterId;

    public enum Status
    {
      SUCCESS, MISSING_CAPABILITIES, MISSING_CAPABILITIES_OLD_SECONDARY, MISSING_CAPABILITIES_UNSUPPORTED_PLATFORM, UNAUTHORIZED, ERROR;

      public String getLocalizedDescription(Locale locale)
      {
        // As with the status names, the key is built from the constant name, e.g.
        // "GoogleCloudPrintManager.RegisterPrinterResult.ERROR".
        return Messages.getString(GoogleCloudPrintManager.class, locale, "GoogleCloudPrintManager.RegisterPrinterResult." + this.name());
      }
    }

    /**
     * The printer id may be null, and nothing here ties its presence to a SUCCESS status.
     */
    public RegisterPrinterResult(Status status, @Nullable String gcpCloudPrinterId)
    {
      super();
      this._status = status;
      this._gcpPrinterId = gcpCloudPrinterId;
    }

    /**
     * @return the status
     */
    public Status getStatus()
    {
      return _status;
    }

    /**
     * @return the ID associated to the GCP printer. May be null.
     */
    @Nullable
    public String getGcpPrinterId()
    {
      return _gcpPrinterId;
    }
  }

}
