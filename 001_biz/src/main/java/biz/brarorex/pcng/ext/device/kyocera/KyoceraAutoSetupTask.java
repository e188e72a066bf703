/*
 * Drives automatic setup of a device through four steps, in this order: resolving its address,
 * checking whether a device of that name already exists, posting the server connection settings as
 * JSON over HTTPS, and polling until the device is deployed. Each step records its progress in the
 * state field and reports failures through setError instead of throwing. After the steps, the
 * finally block decides the outcome from the deployment check and clears any error when the check
 * passes. getStatus turns the current state, error and deviceId into a Status for callers polling
 * progress.
 */
package biz.brarorex.pcng.ext.device.kyocera;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.server.ServerKeyStore;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.device.autosetup.AbstractDeviceAutoSetupTask;
import biz.brarorex.pcng.service.device.autosetup.AutoSetupError;
import biz.brarorex.pcng.service.device.autosetup.AutoSetupParams;
import biz.brarorex.pcng.service.device.autosetup.Status;
import biz.brarorex.pcng.service.device.autosetup.StatusEnum;
import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.TrustAllSSLSocketFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.papercut.server.lang.ext.device.Device;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;
import com.papercut.server.lang.service.UserLocaleManager;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.StringJoiner;

import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KyoceraAutoSetupTask extends AbstractDeviceAutoSetupTask {

  /**
   * Progress markers in step order; getStatus maps each one to a message, and SUCCESS and
   * RECONFIGURED are set only in the finally block of pushPaperCutToDevice.
   */
  private enum State {
    NOT_STARTED,
    CHECKING_IP,
    CHECKING_FOR_EXISTING_DEVICE_TO_RECONFIGURE,
    CONFIGURING_DEVICE,
    FINDING_DEVICE_IN_PAPERCUT,
    SUCCESS,
    RECONFIGURED,
  }

  private static final Logger logger = LoggerFactory.getLogger(KyoceraAutoSetupTask.class);

  /**
   * Converted to milliseconds (30000 and 1000) because waitUntilTrue takes the sleep and the
   * timeout as millisecond longs.
   */
  private static final long DEFAULT_TIMEOUT_MILLIS = Duration.ofSeconds(30).toMillis();
  private static final long DEFAULT_SLEEP_MILLIS = Duration.ofSeconds(1).toMillis();

  /**
   * Volatile so a getStatus call on another thread sees the latest values; deviceId stays -1 until
   * the deploy check's callback stores the found id.
   */
  private volatile State state = State.NOT_STARTED;
  private volatile long deviceId = -1;
  /**
   * Computed once at construction, so a missing keystore or certificate makes the constructor
   * throw IllegalStateException before any step runs.
   */
  private final String serverSslThumbPrint = getDefaultCertificateThumbPrint();
  /**
   * Set by checkIfReconfiguringExistingDevice and read in the finally block to choose RECONFIGURED
   * over SUCCESS.
   */
  private boolean isReconfiguring;

  public KyoceraAutoSetupTask(
        String id,
        AutoSetupParams params,
        ExtDeviceAPI extDeviceAPI,
        PrinterManager printerManager,
        UserLocaleManager userLocaleManager
  ) {
    super(id, params, extDeviceAPI, printerManager, userLocaleManager);
  }

  @Override
  protected void pushPaperCutToDevice() {
    try {
      executeIfNotInError(this::fetchCorrespondingHostnameOrIp);
      executeIfNotInError(this::checkIfReconfiguringExistingDevice);
      executeIfNotInError(this::configureDeviceViaRemoteConfigEndpoint);
      executeIfNotInError(this::waitUntilDeviceIsDeployed);
    } finally {
      // The finally block runs even if a step throws, so the outcome always comes from this
      // deployment check: a deployed device overrides any earlier error, and a failed one gets the
      // generic error only when no step set a more specific one.
      if (checkDeviceDeployed()) {
        state = isReconfiguring ? State.RECONFIGURED : State.SUCCESS;
        setError(null);
      } else if (getError() == null) {
        setError(new AutoSetupError("Device failed to create"));
      }
    }
  }

  private void fetchCorrespondingHostnameOrIp() {
    state = State.CHECKING_IP;
    // Only checks that the address resolves; the resolved value is not kept, and the request later
    // uses the hostname or IP from the params.
    final String correspondingHostnameOrIp =
          NetworkUtils.fetchCorrespondingHostnameOrIpV4Address(getParams().getHostnameOrIp());
    if (correspondingHostnameOrIp == null) {
      setError(new AutoSetupError("Unable to resolve hostname or IP address"));
    }
  }

  private void checkIfReconfiguringExistingDevice() {
    state = State.CHECKING_FOR_EXISTING_DEVICE_TO_RECONFIGURE;
    // An already registered device with the same name means this run updates it instead of
    // creating one; the flag only changes the log line, the final state and the status text.
    isReconfiguring = printerManager.findDevice(getParams().getDeviceName()) != null;
    if (isReconfiguring) {
      logger.debug(
            "Reconfiguring kyocera device: {}, its certificate settings will be updated if this task completes successfully",
            getParams().getDeviceName()
      );
    } else {
      logger.debug(
            "No existing kyocera devices matching: {}, a new device will be created if this task completes successfully",
            getParams().getDeviceName()
      );
    }
  }

  private void configureDeviceViaRemoteConfigEndpoint() {
    state = State.CONFIGURING_DEVICE;

    final OkHttpClient client;
    final Request request;

    final String configJson;
    // A JSON failure is reported as a setup error and ends this step early, so no request is sent.
    try {
      configJson = constructConfigJson();
      logger.debug("Sending data to the remote configuration endpoint: {}", configJson);
    } catch (JsonProcessingException e) {
      logger.error("Failed to construct json for remoteconfig request", e);
      setError(new AutoSetupError("Failed to construct request for device"));
      return;
    }

    // An ApplicationException while building the TLS settings is reported as an app server SSL
    // misconfiguration and ends the step before any connection is made.
    try {
      client = new OkHttpClient()
            .newBuilder()
            .connectionSpecs(Collections.singletonList(ConnectionSpec.COMPATIBLE_TLS))
            .hostnameVerifier(NetworkUtils.createTrustAllHostnameVerifier())
            .sslSocketFactory(
                  TrustAllSSLSocketFactory.getDefault(),
                  TrustAllSSLSocketFactory.getTrustAllTrustManager()
            )
            .build();

      // The JSON travels in a form field named config, and the admin credentials travel as
      // username and password headers; the endpoint is fixed at port 8083 under
      // /papercut/remoteconfig.
      final RequestBody formBody = new FormBody.Builder().add("config", configJson).build();
      request = new Request.Builder()
            .url("https://" + getParams().getHostnameOrIp() + ":8083/papercut/remoteconfig")
            .addHeader("Content-Type", "application/json")
            .addHeader("username", getParams().getAdminUsername())
            .addHeader("password", getParams().getAdminPassword())
            .post(formBody)
            .build();
    } catch (ApplicationException e) {
      logger.error("Error constructing SSL settings for remoteconfig request", e);
      setError(new AutoSetupError("The PaperCut App Server's SSL settings are misconfigured"));
      return;
    }

    final Response response;
    try {
      logger.debug("Sending remoteConfiguration request to kyocera device at address: {}",
            getParams().getHostnameOrIp()
      );
      // Any IOException here, such as a refused connection, a TLS handshake failure or a timeout,
      // is reported as a connection failure and ends the step.
      response = client.newCall(request).execute();
      logger.debug("Kyocera remoteConfiguration call returned status code: {}", response.code());
    } catch (IOException e) {
      logger.error("Failed to connect to remoteConfiguration endpoint for kyocera device at address: " +
            getParams().getHostnameOrIp(), e);
      setError(new AutoSetupError("Failed to connect to the device. Please check the device supports HTTPS."));
      return;
    }

    try {
      // A 404 is singled out as an embedded app too old for remote configuration; any other code
      // outside 200-299 reports the device's response message.
      if (response.code() == 404) {
        // devices with older embedded app won't have this endpoint
        logger.error("remoteconfig endpoint not supported, must be running older embedded app");
        setError(new AutoSetupError("The device's PaperCut Embedded Application does not support remote configuration. Please upgrade to 3.0.0+"));
      } else if (!response.isSuccessful()) {
        setError(new AutoSetupError("Device returned failed response: " + response.message()));
      }
    } finally {
      // Closing in finally releases the connection whichever branch ran; the response body is
      // never read.
      response.close();
    }
  }

  private String constructConfigJson() throws JsonProcessingException {
    final ServerConfig serverConfig = ServerConfig.getInstance();

    KyoceraAutoSetupConfigJson configJson = new KyoceraAutoSetupConfigJson();
    configJson.deviceName = getParams().getDeviceName();
    configJson.serverHostname = extDeviceAPI.getServerNetworkAddress();
    // Ports are written as decimal strings, for example 9192 becomes "9192".
    configJson.serverPort = Integer.toString(serverConfig.getServerSslPort());
    configJson.serverPortHttp = Integer.toString(serverConfig.getServerPort());
    // Disk logging on the device follows this class's logger: "Y" when debug is enabled, otherwise
    // "N".
    configJson.logToDisk = logger.isDebugEnabled() ? "Y" : "N";
    configJson.fingerprint = serverSslThumbPrint;

    // A null locale leaves localeOverride null, and NON_NULL then drops the key from the JSON;
    // otherwise a locale such as en_US is sent as the tag "en-US".
    final Locale defaultLocale = userLocaleManager.getUserLocale();
    if (defaultLocale != null) {
      configJson.localeOverride = defaultLocale.toLanguageTag();
    }

    // Field visibility ANY on the JSON class lets this new mapper read its package-private fields
    // without getters.
    return new ObjectMapper().writeValueAsString(configJson);
  }

  private void waitUntilDeviceIsDeployed() {
    state = State.FINDING_DEVICE_IN_PAPERCUT;
    // The callback stores the found id in deviceId, which getStatus then uses to report the device
    // and to check whether it is still staged.
    waitUntilTrue(() -> checkDeviceDeployed(deviceId -> this.deviceId = deviceId),
          DEFAULT_SLEEP_MILLIS,
          DEFAULT_TIMEOUT_MILLIS
    );
  }

  @Override
  public Status getStatus() {
    // Any error takes precedence over the state, so a failure reports ERROR even after the state
    // has advanced.
    if (getError() != null) {
      return new Status(StatusEnum.ERROR, "Device failed to create", null, getError());
    }

    Status status;
    switch (state) {
      case NOT_STARTED:
        status = new Status(StatusEnum.INITIALIZING, "Not yet started", null, null);
        break;
      case CHECKING_IP:
        status = new Status(
              StatusEnum.INITIALIZING,
              "Checking the network for the device's address...",
              null,
              null
        );
        break;
      case CHECKING_FOR_EXISTING_DEVICE_TO_RECONFIGURE:
        status = new Status(StatusEnum.INITIALIZING, "Checking for pre-existing device to reconfigure...", null, null);
        break;
      case CONFIGURING_DEVICE:
        status = new Status(
              StatusEnum.INITIALIZING,
              "Configuring the device to connect to PaperCut...",
              null,
              null
        );
        break;
      case FINDING_DEVICE_IN_PAPERCUT:
        status = new Status(
              StatusEnum.INITIALIZING,
              "Waiting for the device to call in to PaperCut...",
              null,
              null
        );
        break;
      case SUCCESS:
        status = new Status(StatusEnum.SUCCESS, "Device created successfully", Long.toString(deviceId), null);
        break;
      case RECONFIGURED:
        status = new Status(StatusEnum.SUCCESS, "Device reconfigured successfully", Long.toString(deviceId), null);
        break;
      // Unreachable while every State constant has a case; a new constant without a case makes
      // getStatus throw.
      default:
        throw new IllegalStateException("Unknown state reached: " + state);
    }
    // A device that is already deployed and no longer staged counts as created
    // (or reconfigured), whatever state this task reports
    if (Device.isValidDeviceId(deviceId) && !extDeviceAPI.isDeviceStaged(deviceId)) {
      status = new Status(StatusEnum.SUCCESS,
            state == State.RECONFIGURED ? "Device reconfigured successfully" : "Device created successfully",
            Long.toString(deviceId), null);
    }

    return status;
  }

  /**
   * Returns the SHA-1 fingerprint of the server certificate as lowercase hex pairs separated by
   * spaces; every failure becomes an IllegalStateException, so it surfaces from the field
   * initializer.
   */
  private static String getDefaultCertificateThumbPrint() {
    final KeyStore keyStore = ServerKeyStore.getKeyStore();
    if (keyStore == null) {
      throw new IllegalStateException("Unable to load PaperCut App Server SSL Keystore");
    }
    try {
      final Certificate cert = keyStore.getCertificate(ServerConfig.getInstance().getServerCertAlias());
      if (cert == null) {
        throw new IllegalStateException("Cannot find SSL Certificate for default PaperCut SSL port");
      }
      return byteArrayToHex(DigestUtils.sha(cert.getEncoded()));
    } catch (KeyStoreException | CertificateException e) {
      throw new IllegalStateException("Error retrieving SSL Certificate for default PaperCut SSL port", e);
    }
  }

  /**
   * Each byte becomes two lowercase hex digits, and negative bytes print unsigned: {0x0a, (byte)
   * 0xff} gives "0a ff", and a 20-byte SHA-1 digest gives 59 characters.
   */
  private static String byteArrayToHex(byte[] bytes) {
    StringJoiner sb = new StringJoiner(" ");
    for (byte b : bytes) {
      sb.add(String.format("%02x", b));
    }
    return sb.toString();
  }
}
