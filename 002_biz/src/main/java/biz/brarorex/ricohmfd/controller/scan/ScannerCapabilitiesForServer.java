/*
 * Builds a Hashtable of scanner capabilities for the server. Each key names a setting and maps to
 * a Vector of allowed string values. Duplex, colour, DPI, file type and paper size depend on the
 * scanner's capabilities. The scan flag, orientations and rotations are fixed lists.
 */
package biz.brarorex.ricohmfd.controller.scan;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ScannerCapabilitiesForServer {

    private final static Logger logger = Logger
            .getLogger(ScannerCapabilitiesForServer.class);

    private ScannerCapabilitiesForServer() {
    }

    /**
     * Capabilities are read once and shared by every helper. Each key is put exactly once, so
     * later puts never overwrite earlier ones.
     */
    static Hashtable get(Scanner scanner) {
        Hashtable capabilityMap = new Hashtable();
        ScannerCapabilities capabilities = scanner.getCapabilities();

        logger.debug("Scanner capabilities: " + capabilities);

        addIntegratedScanningSupport(capabilityMap);

        capabilityMap.put("scan-duplex", getDuplexModes(capabilities));
        capabilityMap.put("scan-color-mode", getColorModes(capabilities));
        capabilityMap.put("scan-dpi", getDpiValues(capabilities));
        capabilityMap.put("scan-file-type", getFileTypes(capabilities));
        capabilityMap.put("scan-paper-size", getPaperSizes(capabilities));
        capabilityMap.put("scan-orientation", getOrientations());
        capabilityMap.put("scan-clockwise-rotation", getRequiredRotations());

        return capabilityMap;
    }

    private static void addIntegratedScanningSupport(Hashtable capabilityMap) {
        Vector values = new Vector();
        values.add("TRUE");

        capabilityMap.put("scan", values);
    }

    private static Vector getDuplexModes(ScannerCapabilities capabilities) {
        Vector values = new Vector();

        // DISABLED is always offered. A scanner without duplex therefore yields just ["DISABLED"],
        // and one with duplex yields ["ENABLED", "DISABLED"].
        if (capabilities.isDuplexSupported()) {
            values.add("ENABLED");
        }
        values.add("DISABLED");

        return values;
    }

    private static Vector getPaperSizes(ScannerCapabilities capabilities) {
        Vector values = new Vector();

        // These four sizes are always listed. A3 support adds A3 and 11X17, giving six entries.
        values.add("A4");
        values.add("A5");
        values.add("LEGAL");
        values.add("LETTER");

        if (capabilities.isA3Supported()) {
            values.add("A3");
            values.add("11X17");
        }

        return values;
    }

    private static Vector getColorModes(ScannerCapabilities capabilities) {
        Vector values = new Vector();

        // GRAYSCALE is always offered, and COLOR is added in front of it only when supported.
        if (capabilities.isColorSupported()) {
            values.add("COLOR");
        }

        values.add("GRAYSCALE");

        return values;
    }

    private static Vector getDpiValues(ScannerCapabilities capabilities) {
        Vector values = new Vector();

        List supportedDPI = capabilities.getDpiValues();

        for (int i = 0; i < supportedDPI.size(); i++) {
            // Each value is turned into decimal text, so a list of 200 and 300 becomes ["200",
            // "300"].
            Integer dpiValue = (Integer) supportedDPI.get(i);

            values.add(dpiValue.toString());
        }

        return values;
    }

    private static Vector getFileTypes(ScannerCapabilities capabilities) {
        Vector values = new Vector();

        // Only TIFF, JPEG and PDF are queried. If none is supported, the list is empty.
        if (capabilities.isTiffSupported()) {
            values.add("TIFF");
        }

        if (capabilities.isJpegSupported()) {
            values.add("JPEG");
        }

        if (capabilities.isPdfSupported()) {
            values.add("PDF");
        }

        return values;
    }

    private static Vector getOrientations() {
        Vector values = new Vector();

        // Both orientations are always listed, whatever the scanner reports.
        values.add("LANDSCAPE");
        values.add("PORTRAIT");

        return values;
    }

    private static Vector getRequiredRotations() {
        Vector values = new Vector();

        // The allowed clockwise rotations are fixed: none, 90 or 270 degrees.
        values.add("NONE");
        values.add("90");
        values.add("270");

        return values;
    }

}
