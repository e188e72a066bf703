/*
 * Declares the operations of a Google Cloud Print integration: switching it on, authorizing it
 * with a code, starting it, publishing or unpublishing printers by local ID, and passing on
 * spooled job status events. GcpManagerStatus orders its states so that each constant turns on one
 * more capability flag than the one before it, from NOT_AVAILABLE with all four false to RUNNING
 * with all four true. Callers can therefore test a single flag instead of listing constants. Both
 * nested enums get their display text from Messages, using a key built from the constant's name.
 */
package biz.brarorex.pcng.service;

import biz.brarorex.pcng.util.Messages;
import biz.brarorex.pcng.util.SuccessAndMessageResponse;

import java.net.URI;
import java.util.Locale;

import javax.annotation.Nullable;

public interface GoogleCloudPrintManager {
  /**
   * The flags build on each other: for example, INITIALIZING reports available, enabled and
   * authorized, but isInitialized is false.
   */
  enum GcpManagerStatus {
    NOT_AVAILABLE(false, false, false, false),
    NOT_ENABLED(true, false, false, false),
    NOT_AUTHORIZED(true, true, false, false),
    INITIALIZING(true, true, true, false),
    RUNNING(true, true, true, true);

    @SuppressWarnings("squid:S2387")
    private final boolean _available;
    @SuppressWarnings("squid:S2387")
    private final boolean _enabled;
    @SuppressWarnings("squid:S2387")
    private final boolean _authorized;
    @SuppressWarnings("squid:S2387")
    private final boolean _initialized;

    GcpManagerStatus(boolean available, boolean enabled, boolean authorized, boolean initialized) {
      _available = available;
      _enabled = enabled;
      _authorized = authorized;
      _initialized = initialized;
    }

    public boolean isAvailable() {
      return _available;
    }

    public boolean isEnabled() {
      return _enabled;
    }

    public boolean isAuthorized() {
      return _authorized;
    }

    public boolean isInitialized() {
      return _initialized;
    }

    /**
     * For RUNNING the message key is "GoogleCloudPrintManager.GcpManagerStatus.RUNNING", and the
     * empty array means no arguments are passed.
     */
    public String getLocalizedName(Locale locale) { // NOSONAR
      return Messages.getString(
          GoogleCloudPrintManager.class, locale, "GoogleCloudPrintManager.GcpManagerStatus." + name(), new String[] {}); // NOSONAR
    }
  }

  /**
   * A class nested in an interface is implicitly public and static, so it can be created without a
   * manager instance.
   */
  class RegisterPrinterResult {
    public enum Status {
      SUCCESS,
      MISSING_CAPABILITIES,
      MISSING_CAPABILITIES_OLD_SECONDARY,
      MISSING_CAPABILITIES_UNSUPPORTED_PLATFORM,
      UNAUTHORIZED,
      ERROR;

      public String getLocalizedDescription(Locale locale) { // NOSONAR
        // The key is built the same way as for GcpManagerStatus, e.g.
        // "GoogleCloudPrintManager.RegisterPrinterResult.UNAUTHORIZED".
        return Messages.getString(
            GoogleCloudPrintManager.class, locale, "GoogleCloudPrintManager.RegisterPrinterResult." + name(), new String[] {}); // NOSONAR
      }
    }

    private final Status _status;
    @SuppressWarnings("squid:S2387")
    @Nullable private final String _gcpPrinterId;

    /**
     * No checks are made: either argument may be null, and the printer ID is annotated as
     * nullable.
     */
    public RegisterPrinterResult(Status status, @Nullable String gcpPrinterId) {
      _status = status;
      _gcpPrinterId = gcpPrinterId;
    }

    public Status getStatus() {
      return _status;
    }

    @Nullable
    public String getGcpPrinterId() {
      return _gcpPrinterId;
    }
  }

  GcpManagerStatus getStatus();

  void setEnabled(boolean enabled);

  boolean isSetupComplete();

  void setSetupComplete(boolean setupComplete);

  int getPublishedPrinterCount();

  int getJobsReceivedCount();

  SuccessAndMessageResponse authorize(String code);

  void start();

  URI buildAuthorizationUrl();

  @Nullable
  String getAuthorizedEmailAddress();

  /**
   * IllegalArgumentException is unchecked, so this throws clause does not make callers catch it.
   */
  RegisterPrinterResult publishOrUpdatePrinter(long printerId) throws IllegalArgumentException; // NOSONAR

  RegisterPrinterResult unpublishPrinter(long printerId);

  boolean isPrinterPublished(String gcpPrinterId);

  /**
   * Takes its event type from SpooledJobManager, which links this service to the spooling flow.
   */
  void handleSpooledJobStatusUpdate(SpooledJobManager.SpooledJobStatusUpdatedEvent evt);
}
