/*
 * Runs a daemon thread that opens a synchronous reader connection, passes each non-empty card
 * number to the listener, and reconnects after any exception following a five-second pause.
 * _stopped is guarded by the object's lock, while _helper and _status are volatile so other
 * threads can read the current connection and status without locking. stop interrupts the thread,
 * closes the current connection and marks the helper stopped; calling start after stop throws.
 * Login notifications go to the current connection's handler and fail with an IOException when no
 * connection exists.
 */
package biz.brarorex.pcng.ext.device.netcardreader;

import biz.brarorex.pcng.util.ObjectUtils;

import com.google.common.util.concurrent.Uninterruptibles;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketNetworkCardReaderHelperAsync implements NetworkCardReaderHelperAsync {

  private static final Logger logger = LoggerFactory.getLogger(SocketNetworkCardReaderHelperAsync.class);

  private final String _host;
  private final int _port;
  private final CardReaderListener _listener;
  private Thread _thread;
  private volatile NetworkCardReaderHelperSync _helper;
  /**
   * Guarded by this object's monitor; run reads it through isStopped.
   */
  private boolean _stopped;
  private volatile CardReaderStatus _status;

  public SocketNetworkCardReaderHelperAsync(final String host, final int port, final CardReaderListener listener) {
    _host = host;
    _port = port;
    _listener = listener;
    _status = new CardReaderStatus(false, "", "Starting ...", null);
  }

  @Override
  public synchronized void start() {
    if (_stopped) throw new IllegalStateException("Cannot start async helper.  It's already been stopped.");
    _thread = new Thread(this::run, "net-card-reader-" + _host + ":" + _port);
    // As a daemon thread it does not keep the JVM alive.
    _thread.setDaemon(true);
    _thread.start();
  }

  @Override
  public void run() {
    while (!isStopped()) {
      try {
        final NetworkCardReaderHelperSync h = new NetworkCardReaderHelperSync(_host, _port);
        // Checking the flag and publishing the connection happen under one lock. Either stop sees
        // the new connection and closes it, or this thread sees the flag and closes it itself.
        synchronized (this) {
          if (_stopped) {
            h.close();
            break;
          }
          _helper = h;
        }
        _status = new CardReaderStatus(true, _helper.getReaderName(), "", null);
        String cardNo;
        // A null result ends the inner loop normally, and the outer loop then reconnects without
        // the five-second pause.
        while (((cardNo = _helper.readCardNo()) != null)) {
          // Empty strings are dropped, so the listener only receives non-empty numbers.
          if (cardNo.length() == 0) continue;

          _listener.cardRead(cardNo);
        }
      } catch (Exception e) {
        _status = new CardReaderStatus(false, "", "Error communicating with card reader. Reconnecting... Error: " + e.getMessage(), e);
        logger.error("Error communicating with card reader: " + e.getMessage() + " - Reconnecting...", e);
        // An interrupt from stop does not shorten this wait, so the thread can take up to five
        // seconds to notice the stop.
        Uninterruptibles.sleepUninterruptibly(5, TimeUnit.SECONDS);
      } finally {
        // Runs on every exit path, so a connection is never reused after an error or an end of
        // stream.
        if (_helper != null) {
          _helper.close();
        }
        _helper = null;
      }
    }
    _status = new CardReaderStatus(false, "", "Stopped.", null);
  }

  private synchronized boolean isStopped() {
    return _stopped;
  }

  @Override
  public CardReaderStatus getStatus() {
    return _status;
  }

  @Override
  public synchronized void stop() {
    if (_thread != null) {
      _thread.interrupt();
    }
    final NetworkCardReaderHelperSync h = _helper; // local copy, the reader thread may clear the field
    if (h != null) {
      h.close();
    }
    // If closing makes the blocked read throw, run first records an error status and waits before
    // it sees the flag and writes the stopped status.
    _stopped = true;
  }
  
  @Override
  public String toString() {
    return ObjectUtils.createToStringBuilder(this)
        .append("host", _host)
        .append("port", _port)
        .append("status", _status)
        .toString();
  }

  @Override
  public Optional<String> getReaderName() {
    final NetworkCardReaderHelperSync h = _helper;
    if (h == null) {
      logger.error("Error retrieving reader name when thread has not started");
      return Optional.empty();
    }
    return Optional.of(h.getReaderName());
  }

  /**
   * Reads the field once, so the reader thread cannot clear it between the null check and its use.
   */
  private NetworkCardReaderHelperSync connectedHelper() throws IOException {
    final NetworkCardReaderHelperSync h = _helper;
    if (h == null) throw new IOException("Card reader is not connected");
    return h;
  }

  @Override
  public void loginSuccessful(int jobsReleased) throws IOException {
    connectedHelper().getHandler().loginSuccess(jobsReleased);
  }

  @Override
  public void loginNoJobsAvailable() throws IOException {
    connectedHelper().getHandler().loginNoJobsAvailable();
  }

  @Override
  public void loginFailed() throws IOException {
    connectedHelper().getHandler().loginFailed();
  }

}
