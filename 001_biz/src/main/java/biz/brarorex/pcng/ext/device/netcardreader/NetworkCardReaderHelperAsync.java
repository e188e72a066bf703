package biz.brarorex.pcng.ext.device.netcardreader;

import java.io.IOException;
import java.util.Optional;

/**
 * Common interface for listening for Card Reader actions on proprietary devices
 * (i.e. {@link SocketNetworkCardReaderHelperAsync}) and Web Enabled readers
 * (i.e. {@link RfIdeasWebNetworkCardReaderHelperAsync}).
 */
public interface NetworkCardReaderHelperAsync {

  /**
   * Asynchronously start communication & listening with the network card reader.
   */
  void start();

  /**
   * Stops listening. A stopped helper is not restarted; the device builds a new one.
   */
  void stop();

  /**
   * Retrieves the current status of the card reader. All the work is done asynchronously,
   * so this method reports the current state of the reader rather than polling for new data on
   * its immediate call.
   *
   * @return the current status of the card reader.
   */
  CardReaderStatus getStatus();

  Optional<String> getReaderName();

  /**
   * Notifies the card reader of a successful login.
   */
  void loginSuccessful(int jobsReleased) throws IOException;

  /**
   * Notifies the card reader of no jobs being available to print.
   */
  void loginNoJobsAvailable() throws IOException;

  /**
   * Notifies the card reader of an unsuccessful login.
   */
  void loginFailed() throws IOException;

  /**
   * Body of the listening thread started by start(). It runs until stop().
   */
  void run();
}
