/*
 * Shows the settings of the scan action the user picked and lets them change those settings one at
 * a time. processRequest either moves on to the scan progress or scan actions controller, or
 * stores one chosen value in the session's scan job settings map and stays on this page. setup
 * copies the stored choices into request attributes named selected- plus a setting prefix. It then
 * publishes each setting's label and numbered options. These steps must run in that order, because
 * setSettingsOptions reads the selected- attributes to filter options for settings that can't be
 * edited. The session map is the state the two methods share: processRequest writes it, and setup
 * reads it back to mark the current choice.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.util.tuple.Pair;

import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.scan.ColorModeEnum;
import com.papercut.server.lang.scan.DPIEnum;
import com.papercut.server.lang.scan.DetailedScanAction;
import com.papercut.server.lang.scan.DuplexModeEnum;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.OrientationEnum;
import com.papercut.server.lang.scan.ScanActionSettings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.enums.Enum;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanSettingsController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(ScanSettingsController.class);

    private static final String SETTING_DUPLEX = "duplexMode";
    /**
     * Each MAX_ constant caps how many options are published for the setting named just above it.
     * For example, six DPI options would yield only dpiMode1 to dpiMode4.
     */
    private static final int MAX_DUPLEX_MODES = 2;
    private static final String SETTING_ORIENTATION = "orientationMode";
    private static final int MAX_ORIENTATION_MODES = 2;
    private static final String SETTING_PAPER_SIZE = "paperSize";
    private static final int MAX_PAPER_SIZES = 3;
    private static final String SETTING_FILE_TYPE = "fileType";
    private static final int MAX_FILE_TYPES = 3;
    private static final String SETTING_DPI = "dpiMode";
    private static final int MAX_DPI_MODES = 4;
    private static final String SETTING_COLOR = "colorMode";
    private static final int MAX_COLOR_MODES = 3;
    /**
     * Prepended to a setting prefix to name the attribute that holds that setting's current
     * choice, for example selected-duplexMode.
     */
    private static final String PREFIX_SELECTED = "selected-";

    @Override
    public String getPageName() {
        return "scanSettings.jsp";
    }

    @Override
    public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {

        // Only the first parameter in this order is handled per request. A request with both scan
        // and duplex goes to the progress controller without storing the duplex value.
        if (request.getParameter("scan") != null) {
            logger.debug("Starting scan job");
            return getControllerStore().getScanProgressController();
        } else if (request.getParameter("back") != null) {
            logger.debug("Returning to action screen");
            return getControllerStore().getScanActionsController();
        } else if (request.getParameter("duplex") != null) {
            logger.debug("Configuring scan job duplex mode to {}", request.getParameter("duplex"));
            // Each setting is stored under its enum's mapping key, the same key setup uses to read
            // it back.
            getDeviceSession(request).getScanJobSettings().put(DuplexModeEnum.getMappingKey(), request.getParameter("duplex"));
        } else if (request.getParameter("fileType") != null) {
            logger.debug("Configuring scan job file type to: {}", request.getParameter("fileType"));
            getDeviceSession(request).getScanJobSettings().put(FileTypeEnum.getMappingKey(), request.getParameter("fileType"));
        } else if (request.getParameter("colorMode") != null) {
            logger.debug("Configuring scan job color mode to: {}", request.getParameter("colorMode"));
            getDeviceSession(request).getScanJobSettings().put(ColorModeEnum.getMappingKey(), request.getParameter("colorMode"));
        } else if (request.getParameter("dpi") != null) {
            logger.debug("Configuring scan job DPI to: {}", request.getParameter("dpi"));
            getDeviceSession(request).getScanJobSettings().put(DPIEnum.getMappingKey(), request.getParameter("dpi"));
        } else if (request.getParameter("orientation") != null) {
            logger.debug("Configuring scan job orientation to: {}", request.getParameter("orientation"));
            getDeviceSession(request).getScanJobSettings().put(OrientationEnum.getMappingKey(), request.getParameter("orientation"));
        } else if (request.getParameter("paperSize") != null) {
            logger.debug("Configuring scan job paper size to: {}", request.getParameter("paperSize"));
            getDeviceSession(request).getScanJobSettings().put(PaperSizeEnum.getMappingKey(), request.getParameter("paperSize"));
        }

        // Returning this controller keeps the user on the settings page after a change.
        return this;
    }

    @Override
    public BaseController setup(HttpServletRequest request, HttpServletResponse response) {

        logger.debug("Setting up scan settings page.");

        final SharpDeviceSession session = getDeviceSession(request);
        final DetailedScanAction scanAction = session.getDetailedScanAction();

        // Without a chosen scan action there is nothing to show, so no attributes are set.
        if (scanAction == null) {
            logger.error("No session scan action options on session {}", session);
            return null;
        }

        request.setAttribute("actionName", scanAction.getLabel());

        final Map<String, String> scanJobSettings = session.getScanJobSettings();
        // If a setting has no entry in the map, its selected- attribute is null.
        request.setAttribute(PREFIX_SELECTED + SETTING_DUPLEX, scanJobSettings.get(DuplexModeEnum.getMappingKey()));
        request.setAttribute(PREFIX_SELECTED + SETTING_ORIENTATION, scanJobSettings.get(OrientationEnum.getMappingKey()));
        request.setAttribute(PREFIX_SELECTED + SETTING_PAPER_SIZE, scanJobSettings.get(PaperSizeEnum.getMappingKey()));
        request.setAttribute(PREFIX_SELECTED + SETTING_FILE_TYPE, scanJobSettings.get(FileTypeEnum.getMappingKey()));
        request.setAttribute(PREFIX_SELECTED + SETTING_DPI, scanJobSettings.get(DPIEnum.getMappingKey()));
        request.setAttribute(PREFIX_SELECTED + SETTING_COLOR, scanJobSettings.get(ColorModeEnum.getMappingKey()));

        final ScanActionSettings scanActionSettings = scanAction.getSettings();
        final Map<String, List<Pair<? extends Enum, String>>> settingsOptions = scanAction.getSettingsOptions();
        final Map<String, String> settingsLabels = scanAction.getSettingsLabels();

        // The boolean half of each ScanActionSettings pair is passed as the editable flag. It
        // decides whether every option is listed or only the selected one.
        setSettingsOptions(request, settingsLabels.get(DuplexModeEnum.getMappingKey()), settingsOptions.get(DuplexModeEnum.getMappingKey()), SETTING_DUPLEX, MAX_DUPLEX_MODES, scanActionSettings.getDuplexMode().get1());
        setSettingsOptions(request, settingsLabels.get(OrientationEnum.getMappingKey()), settingsOptions.get(OrientationEnum.getMappingKey()), SETTING_ORIENTATION, MAX_ORIENTATION_MODES, scanActionSettings.getOrientation().get1());
        setSettingsOptions(request, settingsLabels.get(PaperSizeEnum.getMappingKey()), settingsOptions.get(PaperSizeEnum.getMappingKey()), SETTING_PAPER_SIZE, MAX_PAPER_SIZES, scanActionSettings.getPaperSize().get1());
        setSettingsOptions(request, settingsLabels.get(FileTypeEnum.getMappingKey()), settingsOptions.get(FileTypeEnum.getMappingKey()), SETTING_FILE_TYPE, MAX_FILE_TYPES, scanActionSettings.getFileType().get1());
        setSettingsOptions(request, settingsLabels.get(DPIEnum.getMappingKey()), settingsOptions.get(DPIEnum.getMappingKey()), SETTING_DPI, MAX_DPI_MODES, scanActionSettings.getDPI().get1());
        setSettingsOptions(request, settingsLabels.get(ColorModeEnum.getMappingKey()), settingsOptions.get(ColorModeEnum.getMappingKey()), SETTING_COLOR, MAX_COLOR_MODES, scanActionSettings.getColorMode().get1());

        return null;
    }

    /**
     * Stores the label under the prefix, then each kept option as prefix+i for its enum name and
     * prefix+i.displayName for its text, numbered from 1. For example, with editable false,
     * paperSize selected as A4, and options Letter, A4 and A3, only paperSize1 (A4) is set.
     */
    private void setSettingsOptions(HttpServletRequest request, String label, List<Pair<? extends Enum, String>> list, String prefix, int maxCount, boolean editable) {

        // Counts only the published options, so the numbering has no gaps when options are
        // skipped.
        int i = 0;
        request.setAttribute(prefix, label);
        for (Pair<? extends Enum, String> item : list) {

            // Non-editable settings only list the currently selected option.
            if ( ! editable
                    && ! request.getAttribute(PREFIX_SELECTED + prefix).toString().equals(item.get0().getName())) {
                continue;
            }

            i++;
            request.setAttribute(prefix + i, item.get0().getName());
            request.setAttribute(prefix + i + ".displayName", item.get1());
            // Stops once maxCount options are out. With a cap of 3 and five options, the fourth
            // and fifth are never published.
            if (i == maxCount) {
                break;
            }
        }
    }

}
