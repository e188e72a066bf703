package biz.brarorex.pcng.plugin;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * A {@link Plugin} that is handed the server's {@link PluginUtils} helper when the plugins start.
 */
public interface PluginUtilsPlugin extends Plugin {

  void setPluginUtils(PluginUtils pluginUtils);

  /**
   * Server services offered to plugins.
   */
  interface PluginUtils {

    /**
     * @return a new connection to the application database; the caller closes it.
     */
    Connection getDatabaseConnection() throws SQLException;

    void writeCSVLine(Writer w, Object... values) throws IOException;

    void appLogError(String logMessage);

    void appLogInfo(String logMessage);

    void appLogWarn(String logMessage);

    void runAsync(Runnable runnable);
  }
}
