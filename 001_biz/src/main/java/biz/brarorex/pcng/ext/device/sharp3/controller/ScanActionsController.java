/*
 * Lists the user's enabled integrated scan actions four per page, and starts a scan job when one
 * is picked. setup counts the enabled actions and works out which page to show, from the session's
 * selected action or a page parameter. It then puts numbered request attributes for each action
 * shown. processRequest either leaves paging to setup, or loads the chosen action, seeds the
 * session's scan job fields and settings from it, and moves on to the scan details controller.
 * Account and balance attributes are added when the device requires account confirmation.
 */
package biz.brarorex.pcng.ext.device.sharp3.controller;

import biz.brarorex.pcng.domain.ScanActionTypeEnum;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.ext.device.sharp.SharpLoginSession;

import com.papercut.server.lang.PaperSizeEnum;
import com.papercut.server.lang.scan.BasicScanAction;
import com.papercut.server.lang.scan.ColorModeEnum;
import com.papercut.server.lang.scan.DPIEnum;
import com.papercut.server.lang.scan.DetailedScanAction;
import com.papercut.server.lang.scan.DuplexModeEnum;
import com.papercut.server.lang.scan.FileTypeEnum;
import com.papercut.server.lang.scan.OrientationEnum;
import com.papercut.server.lang.scan.ScanActionField;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanActionsController extends BaseController {
      private static final Logger logger = LoggerFactory.getLogger(ScanActionsController.class);

      public static final String PAGE_NAME = "scanActions.jsp";

      // icons
      private static final String ICON_EMAIL = "/images/device/icon-email.png";
      private static final String ICON_FOLDER = "/images/device/icon-folder.png";
      private static final String ICON_CLOUD = "/images/device/icon-cloud.png";
      private static final String ICON_FAX = "/images/device/icon-fax.png";
      
      /**
       * Page size used in every paging formula below. An action at 1-based position n is on page
       * ((n - 1) / 4) + 1, so position 5 is on page 2.
       */
      private final int ACTIONS_MAX_PER_PAGE = 4;
      
      @Override
      public String getPageName() {
            return PAGE_NAME;
      }

      @Override
      public BaseController processRequest(HttpServletRequest req, HttpServletResponse res) {
            if (!ControllerUtils.isBrowserSupported(req)) {
                  return ControllerUtils.getUnsupportedBrowserMessageController(req);
            }
            
            SharpDeviceSession dSession = getDeviceSession(req);

            // A page parameter takes precedence over actionId, and returning this lets setup read
            // the page number. actionId must be numeric, because Long.parseLong throws on anything
            // else, including an empty value.
            if (req.getParameter("page") != null) {
                  // Don't do anything.
            } else if (req.getParameter("actionId") != null) {
                  // found what we are looking for, if not found we
                  // will stay on this page
                  setActionOption(dSession, Long.parseLong(req.getParameter("actionId")));
                  return getControllerStore().getScanDetailsController();
            }

            return this;
      }

      /**
       * Loads the full action for this device, user and selected shared account, which is null
       * when no shared account is chosen. It stores the action in the session along with new scan
       * job fields and settings. initScanJob is called before either map is stored.
       */
      private void setActionOption(SharpDeviceSession dSession, long actionId) {
            SharpLoginSession currentLogin = dSession.getCurrentLogin();
            Long selectedSharedAccount = currentLogin.getSelectedSharedAccountId();
            ExtDeviceIntegrationAPI extDeviceIntegrationAPI = getExtDevicesIntegrationAPI();

            logger.debug("Set session work flow option: {}", actionId);
            DetailedScanAction detailedScanAction = extDeviceIntegrationAPI.getIntegratedScanAction(
                        dSession.getSystemDeviceId(), dSession.getCurrentLogin().getAuthenticatedUser(), actionId, selectedSharedAccount);

            dSession.setDetailedScanAction(detailedScanAction);

            // Initialize scan job scan action fields.
            dSession.initScanJob();
            logger.debug("Initializing session scan job fields.");
            Map<String, String> scanJobPresettings;
            
            scanJobPresettings = new HashMap<String, String>();
            // Each field's id maps to its value. If two fields share an id, the later one wins.
            for (ScanActionField field : detailedScanAction.getFields()) {
                  scanJobPresettings.put(field.getId(), field.getValue());
            }
            dSession.setScanJobFields(scanJobPresettings);

            // Initialize scan job settings.
            logger.debug("Initializing session scan job settings.");
            // A new map is made rather than the old one reused, so the map just passed to
            // setScanJobFields is not changed.
            scanJobPresettings = new HashMap<String, String>();
            // Each setting is stored under its enum's mapping key, as the string form of the value
            // returned by get0().
            scanJobPresettings.put(DuplexModeEnum.getMappingKey(),
                        detailedScanAction.getSettings().getDuplexMode().get0().toString());
            scanJobPresettings.put(ColorModeEnum.getMappingKey(),
                        detailedScanAction.getSettings().getColorMode().get0().toString());
            scanJobPresettings.put(FileTypeEnum.getMappingKey(),
                        detailedScanAction.getSettings().getFileType().get0().toString());
            scanJobPresettings.put(DPIEnum.getMappingKey(),
                        detailedScanAction.getSettings().getDPI().get0().toString());
            scanJobPresettings.put(OrientationEnum.getMappingKey(),
                        detailedScanAction.getSettings().getOrientation().get0().toString());
            scanJobPresettings.put(PaperSizeEnum.getMappingKey(),
                        detailedScanAction.getSettings().getPaperSize().get0().toString());
            dSession.setScanJobSettings(scanJobPresettings);
            return;
      }

      @Override
      public BaseController setup(HttpServletRequest req, HttpServletResponse res) {
            ExtDeviceIntegrationAPI extDeviceIntegrationAPI = getExtDevicesIntegrationAPI();
            SharpDeviceSession dSession = getDeviceSession(req);
            SharpLoginSession currentLogin = dSession.getCurrentLogin();
            // If this user has no integrated scan actions, the page is replaced by a disabled
            // message.
            boolean integratedScanning = extDeviceIntegrationAPI.hasIntegratedScanActions(
                        dSession.getSystemDeviceId(), dSession.getCurrentLogin().getAuthenticatedUser(), true);

            if (!integratedScanning) {
                  MessageController mc = getControllerStore().getMessageController();
                  mc.setupMessage(req, Messages.getString(req, "ScanDisabled.message"), true, null);
                  return mc;
            } else if (extDeviceIntegrationAPI.isAccountConfirmationEnabled(dSession.getSystemDeviceId())) {
                  // A selected shared account shows its name; with no selection, the personal
                  // account label is shown.
                  if (currentLogin.getSelectedSharedAccountId() != null) {
                        req.setAttribute("account", currentLogin.getSelectedSharedAccountName());
                  } else {
                        req.setAttribute("account", Messages.getString(req, "EnableDeviceController.personal-account"));
                  }
                  
                  // An escrow amount of zero or more shows the formatted balance, and a negative
                  // amount shows the unrestricted label.
                  if (currentLogin.getEscrowTransactionDetails().getEscrowAmount() >= 0) {
                        req.setAttribute("balance", getExtDevicesIntegrationAPI().formatBalance(currentLogin.getEscrowTransactionDetails().getBalance()));
                  } else {
                        req.setAttribute("balance", Messages.getString(req, "EnableDeviceController.unrestricted"));
                  }
            }

            List<BasicScanAction> scanActions = extDeviceIntegrationAPI.getIntegratedScanActions(
                        dSession.getSystemDeviceId(), dSession.getCurrentLogin().getAuthenticatedUser(), currentLogin.getSelectedSharedAccountId());

            int TotalActions = 0;
            int numActions = 0;
            int pageNo = 1;

            // TotalActions counts enabled actions only. Disabled actions are skipped in every
            // loop, so positions and page numbers ignore them.
            for (BasicScanAction scanAction : scanActions) {
                  // Only process active actions
                  if (scanAction.isEnabled()) {
                        TotalActions++;
                  } else {
                        continue;
                  }
            }
            
            // Opens the page that holds the previously selected action. For example, with enabled
            // actions A to E and E selected, actionNo reaches 5 and pageNo becomes ((5 - 1) / 4) +
            // 1 = 2.
            if (dSession.getDetailedScanAction() != null) {
                  long selectedScanAction = dSession.getDetailedScanAction().getId();
                  int actionNo = 0;
                  for (BasicScanAction scanAction : scanActions) {
                        // Only process active actions
                        if (scanAction.isEnabled()) {
                              actionNo++;
                        } else {
                              continue;
                        }
                        
                        if (scanAction.getId() == selectedScanAction) {
                              pageNo = ((actionNo - 1) / ACTIONS_MAX_PER_PAGE) + 1;
                        }
                  }
            }
            
            if (req.getParameter("page") != null) {
                  // An explicit page parameter overrides the selected action's page. A non-numeric
                  // value throws NumberFormatException.
                  pageNo = Integer.parseInt(req.getParameter("page"));
            }

            // First 1-based enabled position on the page; for example, page 2 starts at 5.
            int startingAction = ((pageNo - 1) * ACTIONS_MAX_PER_PAGE) + 1;
            
            if (startingAction > TotalActions) {
                  // A page past the end is moved back one page at a time: page 3 with 6 actions
                  // gives a start of 9, which steps back to 5 on page 2. It stops at page 1 even
                  // when there are no actions. A page of 0 or less gives a start below 1, so the
                  // first actions are shown while pageNo keeps the given value.
                  while (startingAction > TotalActions && pageNo != 1) {
                        startingAction -= ACTIONS_MAX_PER_PAGE;
                        pageNo--;
                  }
            }
            
            int actionNo = 0;
            for (BasicScanAction scanAction : scanActions) {
                  // Only process active actions
                  if (scanAction.isEnabled()) {
                        actionNo++;
                        
                        // Skips actions before the start, and any after four have been taken.
                        // numActions then holds the 1-based slot number used in the attribute
                        // names.
                        if (numActions == ACTIONS_MAX_PER_PAGE || actionNo < startingAction) {
                              continue;
                        }
                        
                        numActions++;
                  } else {
                        continue;
                  }

                  // Attributes are numbered by slot, from actionId1 up to actionId4. Email, copy,
                  // fax, and cloud or bin types each get an icon; any other type gets no
                  // actionIcon attribute.
                  req.setAttribute("actionId" + numActions, scanAction.getId());
                  req.setAttribute("actionLabel" + numActions, scanAction.getLabel());

                  // ACTION ICON
                  if (ScanActionTypeEnum.isEmailAction(ScanActionTypeEnum.getEnum(scanAction.getType()))) {
                        req.setAttribute("actionIcon" + numActions, ICON_EMAIL);
                  } else if (ScanActionTypeEnum.isCopyAction(ScanActionTypeEnum.getEnum(scanAction.getType()))) {
                        req.setAttribute("actionIcon" + numActions, ICON_FOLDER);
                  } else if (ScanActionTypeEnum.isFaxAction(ScanActionTypeEnum.getEnum(scanAction.getType()))) {
                        req.setAttribute("actionIcon" + numActions, ICON_FAX);
                  } else if (ScanActionTypeEnum.isCloudAction(ScanActionTypeEnum.getEnum(scanAction.getType())) || ScanActionTypeEnum.isBinAction(ScanActionTypeEnum.getEnum(scanAction.getType()))) {
                        req.setAttribute("actionIcon" + numActions, ICON_CLOUD);
                  }
                  
                  // Ends the loop as soon as the page is full.
                  if (numActions == ACTIONS_MAX_PER_PAGE) {
                        break;
                  }
            }

            // Paging attributes are set only when there are more actions than fit on one page. For
            // example, with 9 actions on page 2: pageTotal = ((9 - 1) / 4) + 1 = 3, pagePrevious =
            // 1, and pageNext = 3 because 2 * 4 = 8 < 9.
            if (TotalActions > ACTIONS_MAX_PER_PAGE) {
                  req.setAttribute("pageNo", pageNo);
                  req.setAttribute("pageTotal", ((TotalActions - 1) / ACTIONS_MAX_PER_PAGE) + 1);
                  if (pageNo > 1) {
                        req.setAttribute("pagePrevious", pageNo - 1);
                  }
                  
                  if (pageNo * ACTIONS_MAX_PER_PAGE < TotalActions) {
                        req.setAttribute("pageNext", pageNo + 1);
                  }
            }
            // Tells the page how many numbered slots were filled, from 0 to 4.
            req.setAttribute("numActions", numActions);

            // show the home button if configured for this workflow (SC or Scan App)
            if (!getSharpManager().isDisplayHomeButton(dSession, !dSession.isScanAppWorkflow())) {
                  // Not showing home button
            } else {
                  // The second argument to isDisplayHomeButton is true outside the scan app
                  // workflow. showHome is set only when that call returns true.
                  req.setAttribute("showHome", "true");
            }

            // Returns null once the attributes are set. The disabled branch above returns a
            // MessageController instead.
            return null;
      }
}
