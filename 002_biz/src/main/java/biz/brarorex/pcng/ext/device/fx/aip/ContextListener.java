/*
 * Runs at web application startup. It logs build attributes from the packaged manifest, then polls
 * DeviceInfoUtils for the device info XML. The result is stored as the context attribute
 * "deviceInfo", which DeviceInfoServlet serves. Startup blocks until detection succeeds or gives
 * up.
 */
package biz.brarorex.pcng.ext.device.fx.aip;

import biz.brarorex.pcng.ext.device.fx.aip.logging.LoggerFactory;

import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ContextListener implements ServletContextListener {
    private final static Logger LOG = LoggerFactory.getLogger(ContextListener.class.getName());

    public void contextInitialized(final ServletContextEvent event) {
        LOG.info("contextInitialized: " + event);

        // A missing or unreadable manifest is only logged; startup continues.
        try (InputStream manifestStream = event.getServletContext().getResourceAsStream("/META-INF/MANIFEST.MF")) {
            final Manifest manifest = new Manifest(manifestStream);
            final Attributes mainAttributes = manifest.getMainAttributes();
            LOG.info("Implementation-Title: " + mainAttributes.getValue("Implementation-Title"));
            LOG.info("Implementation-Version: " + mainAttributes.getValue("Implementation-Version"));
            LOG.info("Build-Revision: " + mainAttributes.getValue("Build-Revision"));
        } catch (Exception ex) {
            LOG.severe("Failed to read the manifest: " + ex);
        }

        XCPUtils.sleepThread(1000);

        String deviceInfoXml = "";
        int failures = 0;
        // Up to five empty results are tolerated, with a 2 s pause after each of the first four.
        // The worst case is 1 s + 4 × 2 s = 9 s of sleeping, plus call time.
        do {
            try {
                deviceInfoXml = DeviceInfoUtils.getDeviceInfo();
            } catch (Exception e) {
                LOG.severe("Failed to determine device type: " + e);
                // matches() must match the whole message, hence the leading and trailing ".*".
                if (e.getMessage() != null && e.getMessage().matches(".*HTTP/1.1 400.*")) {
                    // Stop retrying on a HTTP/1.1 400 bad request
                    break;
                }
            }

            if (XCPUtils.isEmpty(deviceInfoXml)) {
                failures++;
                if (failures >= 5) {
                    LOG.warning("Proceeding without detecting device model...");
                    break;
                }

                XCPUtils.sleepThread(2000);
            }
        } while (XCPUtils.isEmpty(deviceInfoXml));

        // The empty string left by a failed or abandoned detection is stored as well.
        event.getServletContext().setAttribute("deviceInfo", deviceInfoXml);
    }

    public void contextDestroyed(final ServletContextEvent event) {
        LOG.info("contextDestroyed: " + event);
    }
}
