/*
 * Drives the scan details page: setup copies the chosen scan action's fields and the session's
 * scan settings into request attributes for the page, and processRequest writes submitted field
 * values back into the session and picks the next controller. Both methods number the fields by
 * their 1-based position in scanAction.getFields(), so the field list must keep the same order
 * between showing the page and handling its submit. Form parameters "fieldNameN" are therefore
 * matched to fields by position, not by id.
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
import com.papercut.server.lang.scan.ScanActionField;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanDetailsController extends BaseController {

    private static final Logger logger = LoggerFactory.getLogger(ScanDetailsController.class);

    @Override
    public String getPageName() {
        return "scanDetails.jsp";
    }

    @Override
    public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {

        // The back button is checked first, so pressing it leaves the session's field values as
        // they were.
        if (request.getParameter("back") != null) {
            logger.debug("Returning to action screen");
            return getControllerStore().getScanActionsController();
        }
        if (request.getParameter("submitType") != null) {
            logger.debug("Updating scan job fields.");

            SharpDeviceSession session = getDeviceSession(request);
            // Submitted values are put into the map returned here, and that map is then stored
            // back with setScanJobFields below.
            Map<String, String> scanJobFields = session.getScanJobFields();

            DetailedScanAction scanAction = session.getDetailedScanAction();

            // The counter advances for every field, editable or not, so "fieldName3" always
            // belongs to the third field, matching the numbering used in setup.
            int i = 1;
            for (ScanActionField field : scanAction.getFields()) {
                // Read-only fields and fields with no submitted parameter keep their stored value.
                if (field.isEditable() && request.getParameter("fieldName" + i) != null) {
                    scanJobFields.put(field.getId(), request.getParameter("fieldName" + i));
                }

                i++;
            }

            session.setScanJobFields(scanJobFields);

            // Any other submitType falls through and returns this page, but the field values have
            // already been saved.
            if ("settings".equals(request.getParameter("submitType"))) {
                return getControllerStore().getScanSettingsController();
            } else if ("scan".equals(request.getParameter("submitType"))) {
                return getControllerStore().getScanProgressController();
            }
        }

        return this;
    }

    @Override
    public BaseController setup(HttpServletRequest request, HttpServletResponse response) {
        logger.debug("Setting up scan details page.");
        SharpDeviceSession session = getDeviceSession(request);

        DetailedScanAction scanAction = session.getDetailedScanAction();
        // Without a scan action there is nothing to show, so no page attributes are set.
        if (scanAction == null) {
            logger.error("No session scan action options on session {}", session);
            return null;
        }

        // 10-inch panels show the action's own label; other panels show the localized header.
        request.setAttribute("titleText", session.is10inch() ? scanAction.getLabel()
                : Messages.getString(request, "ScanDetails.header"));

        // Incremented before use, so attributes are numbered from 1 and i ends equal to the field
        // count.
        int i = 0;
        for (ScanActionField field : scanAction.getFields()) {
            i++;
            request.setAttribute("fieldLabel" + i, field.getLabel());
            if (field.isEditable()) {
                // The empty-string attribute only flags the field as editable for the page; its
                // value is the raw stored value.
                request.setAttribute("fieldEditable" + i, "");
                request.setAttribute("fieldValue" + i, session.getScanJobFields().get(field.getId()));
            } else {
                // A read-only field with no value shows as an empty string and skips the break
                // markup.
                if (session.getScanJobFields().get(field.getId()) == null) {
                    request.setAttribute("fieldValue" + i, "");
                    continue;
                }
                // Twice the value's length is reserved as room for the inserted tags.
                StringBuilder sb = new StringBuilder(session.getScanJobFields().get(field.getId()).length() * 2);
                sb.append(session.getScanJobFields().get(field.getId()));
                // Tags go in every 5 characters, working backwards from the end so earlier
                // positions stay valid. For a 17-character value, tags go in at 12 and then at 7,
                // and the loop stops at 2. Values of 10 characters or fewer get no tags.
                int position = sb.length() - 5;
                while (position > 5) {
                    sb.insert(position, "<wbr>");
                    position = position - 5;
                }
                request.setAttribute("fieldValue" + i, sb.toString());
            }
        }

        // The count includes read-only fields skipped by the continue above, because i was already
        // incremented.
        request.setAttribute("numFields", i);

        Map<String, String> scanJobSettings = session.getScanJobSettings();

        Locale locale = (Locale) request.getAttribute("locale");

        request.setAttribute("simplexDuplex",
                DuplexModeEnum.getEnum(scanJobSettings.get(DuplexModeEnum.getMappingKey())).getLocalizedName(locale));

        request.setAttribute("colorMode",
                ColorModeEnum.getEnum(scanJobSettings.get(ColorModeEnum.getMappingKey())).getLocalizedName(locale));

        request.setAttribute("fileType",
                FileTypeEnum.getEnum(scanJobSettings.get(FileTypeEnum.getMappingKey())).getLocalizedName(locale));

        // The stored DPI value is passed as-is into the localized "ScanDetails.dpi" message.
        request.setAttribute("dpi", Messages.getString(request, "ScanDetails.dpi",
                scanJobSettings.get(DPIEnum.getMappingKey())));

        request.setAttribute("orientation",
                OrientationEnum.getEnum(scanJobSettings.get(OrientationEnum.getMappingKey())).getLocalizedName(locale));

        String paperSize = scanJobSettings.get(PaperSizeEnum.getMappingKey());
        // The paper size label is found by matching the stored value against the enum names in the
        // action's paper size options. If nothing matches, no paperSize attribute is set.
        for (Pair pair : scanAction.getSettingsOptions().get(PaperSizeEnum.getMappingKey())) {
            if (((org.apache.commons.lang.enums.Enum) pair.get0()).getName().equals(paperSize)) {
                request.setAttribute("paperSize", pair.get1());
                break;
            }
        }

        return null;
    }
}
