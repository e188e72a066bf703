/*
 * Chooses and builds the reader helper for a connection mode. RFIDEAS_241 and ELATEC_TCP3 get web
 * helpers that share the injected ConfigManager and WebNetworkCardReaderManager and take no port.
 * Every other mode gets a socket helper connecting to the host and port. The helper is returned
 * unstarted, so the caller must call start.
 */
package biz.brarorex.pcng.ext.device.netcardreader;

import biz.brarorex.pcng.ext.device.netcardreader.web.WebNetworkCardReaderManager;
import biz.brarorex.pcng.ext.device.netcardreader.web.rfideas.RfIdeasWebNetworkCardReaderHelperAsync;
import biz.brarorex.pcng.service.ConfigManager;

import com.google.common.base.Preconditions;
import com.papercut.server.lang.ext.device.NetworkCardReaderConnectionMode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NetworkCardReaderHelperAsyncBuilder {

  private final ConfigManager configManager;
  private final WebNetworkCardReaderManager webNetworkCardReaderManager;

  @Autowired
  public NetworkCardReaderHelperAsyncBuilder(
      ConfigManager configManager,
      WebNetworkCardReaderManager webNetworkCardReaderManager) {
    this.configManager = configManager;
    this.webNetworkCardReaderManager = webNetworkCardReaderManager;
  }

  /**
   * Argument checks throw IllegalArgumentException before any helper is created.
   */
  public NetworkCardReaderHelperAsync build(NetworkCardReaderConnectionMode mode, String host,
      int port, CardReaderListener listener) {
    Preconditions.checkArgument(host != null, "Error: host must be set");
    Preconditions.checkArgument(mode != null, "Error: connection mode must be set");
    Preconditions.checkArgument(listener != null, "Error: listener must be set");

    if (mode == (NetworkCardReaderConnectionMode.RFIDEAS_241) || mode == (NetworkCardReaderConnectionMode.ELATEC_TCP3)) {
      // checkState is used because these are the builder's own dependencies rather than arguments;
      // a failure throws IllegalStateException.
      Preconditions.checkState(configManager != null, "Error: configManager must be set");
      Preconditions.checkState(webNetworkCardReaderManager != null,
          "Error: webNetworkCardReaderManager must be set");
      if (mode == NetworkCardReaderConnectionMode.ELATEC_TCP3)
          return new ElatecWebNetworkCardReaderHelperAsync(configManager, webNetworkCardReaderManager,
            host, listener);
      else
        return new RfIdeasWebNetworkCardReaderHelperAsync(configManager, webNetworkCardReaderManager,
                host, listener);
    } else {
      // Only socket mode checks the port, so 0 passes and -1 fails. The Elatec helper instead
      // takes any port written into host, such as "reader:8080".
      Preconditions.checkArgument(port >= 0, "Error: port must be set");
      return new SocketNetworkCardReaderHelperAsync(host, port, listener);
    }
  }

}
