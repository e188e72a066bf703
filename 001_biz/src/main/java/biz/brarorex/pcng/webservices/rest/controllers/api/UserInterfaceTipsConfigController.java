/*
 * Handles one DELETE endpoint that turns off the print-deploy UI hint. It clears the hint flag in
 * system config and also switches off tips for the caller's current web visit, then replies with
 * 204 and no body.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.web.services.WebVisit;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(UserInterfaceTipsConfigController.UI_TIPS_PATH)
public class UserInterfaceTipsConfigController {

    public static final String UI_TIPS_PATH = "/user_interface/tips";
    private static final String PRINT_DEPLOY_TIP_PATH = "/print-deploy";

    private final ConfigManager configManager;
    private final WebVisit webVisit;

    @Autowired
    public UserInterfaceTipsConfigController(ConfigManager configManager, WebVisit webVisit) {
        this.configManager = configManager;
        this.webVisit = webVisit;
    }

    @DeleteMapping(path = PRINT_DEPLOY_TIP_PATH)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void disablePrintDeployTips(HttpServletRequest request) {
        configManager.setBoolean("ui-tour.print-deploy-hint.enabled", false);
        disableHints(request);
    }
    private void disableHints(final HttpServletRequest request) {
        // A request with no visit skips this step; the config change made earlier still applies.
        Optional.ofNullable(webVisit.getVisit(request)).ifPresent(visit -> visit.setDisplayTips(false));
    }
}
