/*
 * Watches an Elatec TCP3 reader over HTTP. start resolves the host to an address and launches a
 * daemon thread running run, which registers the card listener with the shared
 * WebNetworkCardReaderManager under that address and then GETs the reader's discovery URL about
 * every five seconds until stopped. Card reads arrive through the manager, not through this class.
 * Each poll replaces the volatile _status, which getStatus hands to the polling device loop. The
 * login notifications only log. A stopped instance cannot be started again.
 */
package biz.brarorex.pcng.ext.device.netcardreader;

import biz.brarorex.pcng.ext.device.netcardreader.web.WebNetworkCardReaderManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.util.NetworkUtils;
import biz.brarorex.pcng.util.concurrent.Runnables;

import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to Elatec RFID card readers which have Embedded Web Server.<p>
 * This class sends a GET to the network card reader to ensure it's reachable.<p>
 * To detect card-read events from the readers, this class registers its listener with the
 * {@link WebNetworkCardReaderManager}.
 */
public class ElatecWebNetworkCardReaderHelperAsync
    implements NetworkCardReaderHelperAsync {

  private static final Logger logger = LoggerFactory
      .getLogger(ElatecWebNetworkCardReaderHelperAsync.class);

  private final String _host;

  private final CardReaderListener _listener;

  private final WebNetworkCardReaderManager _webNetworkCardReaderManager;

  /**
   * One OkHttp client per helper, reused for every heartbeat request.
   */
  private final OkHttpClient _client;

  /**
   * Set only when start resolves an address; otherwise stop passes it to the manager as null.
   */
  private Thread _thread;

  /**
   * Volatile so the heartbeat thread sees a stop made from the device thread and leaves its loop.
   */
  private volatile boolean _stopped;

  private volatile CardReaderStatus _status;

  /**
   * Resolved form of _host, used to key the listener with the manager; the heartbeat URL still
   * uses _host.
   */
  private String _ipAddress;

  public ElatecWebNetworkCardReaderHelperAsync(
      ConfigManager configManager,
      WebNetworkCardReaderManager webNetworkCardReaderManager,
      String host, CardReaderListener listener) {
    Preconditions.checkArgument(configManager != null);
    Preconditions.checkArgument(webNetworkCardReaderManager != null);
    Preconditions.checkArgument(host != null);
    Preconditions.checkArgument(listener != null);

    _webNetworkCardReaderManager = webNetworkCardReaderManager;
    _client = new OkHttpClient();
    _host = host;
    _listener = listener;
    // Starts disconnected, so a caller polling isConnected waits until the first heartbeat
    // succeeds.
    _status = new CardReaderStatus(false, "", "Starting ...", null);
  }

  @Override
  public void start() {
    if (isStopped()) {
      throw new IllegalStateException("Cannot start async helper.  It's already been stopped.");
    }

    if (!NetworkUtils.isIpAddress(_host)) {
      _ipAddress = NetworkUtils.fetchCorrespondingHostnameOrIpV4Address(_host);
    } else {
      _ipAddress = _host;
    }

    // If the host cannot be resolved, no thread starts and the status becomes "Stopped.", which
    // the device loop shows as the error message.
    if (StringUtils.isEmpty(_ipAddress)) {
      stop();
    } else {
      _thread = Runnables.startInDaemonThread("elatec-web-net-card-reader-" + _host, this::run);
    }
  }

  @Override
  public void stop() {
    // The manager gets the thread and address so it can drop what was registered for this reader.
    _webNetworkCardReaderManager.stop(_thread, _ipAddress);
    _status = new CardReaderStatus(false, "", "Stopped.", null);
    _stopped = true;
  }

  @Override
  public CardReaderStatus getStatus() {
    return _status;
  }

  @Override
  public Optional<String> getReaderName() {
    // Always present, unlike the socket helpers; the device status shows this text instead of
    // "Undetected".
    return Optional.of("Elatec TCP3 (Client Mode)");
  }

  @Override
  public void loginSuccessful(int jobsReleased) throws IOException {
    logger.debug("Notified of successful login with {} jobs released", jobsReleased);
  }

  @Override
  public void loginNoJobsAvailable() throws IOException {
    logger.debug("Notified of successful login with no jobs released");
  }

  @Override
  public void loginFailed() throws IOException {
    logger.debug("Notified of failed login with jobs released");
  }

  @Override
  public void run() {
    logger.debug("Starting thread to listen for Web Network card reads.");

    _webNetworkCardReaderManager.addCardReadListener(HostAndPort.fromString(_ipAddress).getHost(),
        _listener);

    // Each pass takes the request time plus a five second sleep, whether the heartbeat succeeds or
    // fails.
    while (!isStopped()) {
      tryCommunicateWithHost("Checking Elatec TCP3 heartbeat...");
    }
    // Overwrites whatever the last heartbeat set, so a stopped helper never reports connected.
    _status = new CardReaderStatus(false, "", "Stopped.", null);
  }

  private synchronized boolean isStopped() {
    return _stopped;
  }

  private boolean tryCommunicateWithHost(String baseErrMsg) {
    // A non-2xx reply marks the reader disconnected without an exception, so the device shows the
    // message but sets no error state.
    Callable<Void> checkHeartbeat = () -> {
      if (!checkHeartbeat()) {
        _status = new CardReaderStatus(false, "",
            "Cannot receive heartbeat from Network card reader", null);
      } else {
        _status = new CardReaderStatus(true, "Elatec TCP3", "", null);
      }

      Thread.sleep(5000);
      return null;
    };

    try {
      checkHeartbeat.call();
      return true;
    } catch (UnknownHostException e) {
      // UnknownHostException comes from name lookup; IllegalArgumentException from parsing _host
      // or building the URL.
      setErrorStatusAndSleep(baseErrMsg + "Could not find host: " + _host, e, 5000);
    } catch (IllegalArgumentException e) {
      setErrorStatusAndSleep(baseErrMsg + "Could not parse HostName / IP: " + _host, e, 5000);
    } catch (SocketTimeoutException e) {
      setErrorStatusAndSleep(baseErrMsg + "Network card reader is offline " + _host, e, 5000);
    } catch (Exception e) {
      // Also catches an InterruptedException from the sleep above.
      setErrorStatusAndSleep(baseErrMsg + e.getMessage(), e, 5000);
    } catch (Throwable t) {
      // Errors are not Exceptions, so the status carries no exception; the Throwable is logged
      // here instead.
      setErrorStatusAndSleep(baseErrMsg + "Unexpected error occurred.", null, 5000);
      logger.error("Unexpected error occurred.", t);
    }

    return false;
  }

  private boolean checkHeartbeat() throws IOException {
    String url = "http://" + (HostAndPort.fromString(_host).hasPort()
        ? _host
        : _host + ":81") + "/webservices/discovery/v1-0/elatec/tcpconv/JSON";
    Request request = new Request.Builder().url(url).build();
    logger.debug("Sending GET request to network card reader: {}", url);

    // try-with-resources closes the response, freeing the connection for the next poll.
    try (Response response = _client.newCall(request).execute()){
      if(!response.isSuccessful()){
        return false;
      }
      logger.debug("Got response from network card reader");

      return true;
    }
  }

  private void setErrorStatusAndSleep(String errorMessage, @Nullable Exception e,
      int sleepTime) {
    _status = new CardReaderStatus(false, "", errorMessage, e);
    logger.error(errorMessage, e);
    // Ignores interrupts, so a failing reader is retried no faster than every five seconds.
    Uninterruptibles.sleepUninterruptibly(sleepTime, TimeUnit.MILLISECONDS);
  }
}
