package biz.brarorex.samsung.service;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * The app's settings and log, offered as an OSGi service to the app's setup pages.
 */
public interface ConfigService {

    Map<String, String> getSettings() throws InterruptedException;

    void saveSettings(Map<String, String> settings) throws IOException;

    void writeLog(OutputStream out) throws IOException;
}
