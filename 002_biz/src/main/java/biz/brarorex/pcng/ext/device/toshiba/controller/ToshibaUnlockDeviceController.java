/*
 * Spring MVC controller for the Toshiba device unlock screens, built on the shared
 * UnlockDeviceController. A request with an appUrl parameter unlocks the device and changes its
 * EWB to that URL through ToshibaDeviceManager, then renders the unlock screen. If a
 * ToshibaConnectException is raised, it becomes a LoginException, and the user is redirected to
 * logout with an error flag. On the account-selection path, an appButtonUrl request parameter is
 * rewritten into a returnTo of the form "unlock?appUrl=…", so the follow-up request is routed to
 * showUnlockDeviceScreen.
 */
package biz.brarorex.pcng.ext.device.toshiba.controller;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaDeviceManager;
import biz.brarorex.pcng.ext.device.toshiba.v2.soap.ToshibaConnectException;

import com.papercut.device.web.config.ResourceConfig;
import com.papercut.device.web.controller.UnlockDeviceController;
import com.papercut.device.web.model.DeviceId;
import com.papercut.device.web.resource.DeviceResources;
import com.papercut.device.web.resource.DeviceStyle;
import com.papercut.device.web.session.UserSession;
import com.papercut.server.lang.EventBus;
import com.papercut.server.lang.ext.device.ExtDeviceAPI;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Optional;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@ToshibaController
public class ToshibaUnlockDeviceController extends UnlockDeviceController {
    private static final Logger logger = LoggerFactory.getLogger(ToshibaUnlockDeviceController.class);

    private final ToshibaDeviceManager manager;
    /**
     * Injected request; only read in showUnlockDeviceScreenWithAccount to pick up the appButtonUrl
     * parameter.
     */
    private final HttpServletRequest request;

    private static final String APP_BUTTON_URL = "appButtonUrl";
    private static final String APP_URL = "appUrl";
    
    @Autowired
    public ToshibaUnlockDeviceController(
            ToshibaDeviceManager manager,
            ExtDeviceAPI extDeviceAPI,
            @Toshiba DeviceResources resources,
            MessageSource messageSource,
            UserSession userSession,
            @Toshiba DeviceStyle style,
            EventBus eventBus,
            ResourceConfig resourceConfig,
            HttpServletRequest request) {
        
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.manager = manager;
        this.request = request;
    }
    
    /**
     * The params condition means this mapping only matches when appUrl is present; requests
     * without it are not routed here.
     */
    @RequestMapping(path = "/{deviceId}/unlock", params = APP_URL, method = { RequestMethod.POST, RequestMethod.GET })
    public String showUnlockDeviceScreen(@PathVariable("deviceId") @DeviceId long deviceId, @RequestParam(name = APP_URL) String appUrl, RedirectAttributes redirectAttrs) {
        try {
            logger.debug("Request parameters contain a custom URL. Unlocking device and changing EWB");
            unlockDeviceAndChangeEwb(deviceId, appUrl);
        }
        catch (LoginException ex) {
            logger.trace("Logging out. Unlock device failed due to: {}", (Object) ex);
            // Flash attributes survive the redirect, so the logout page receives errorCode
            // "internal.connect".
            redirectAttrs.addFlashAttribute("errorCode", "internal.connect");
            return "redirect:logout";
        }
        
        return getUnlockDeviceScreenTemplate(deviceId);

    }
    
    @Override
    protected String showUnlockDeviceScreenWithAccount(
            long deviceId, 
            boolean returning,
            String returnTo,
            Model model, 
            RedirectAttributes redirectAttrs) {
        
        // Absent parameter gives an empty Optional, and returnTo is then passed through unchanged.
        Optional<String> appButtonUrl = Optional.ofNullable(request.getParameter(APP_BUTTON_URL));

        if (appButtonUrl.isPresent()) { 
            try {
                returnTo = "unlock?" + APP_URL + "=" + URLEncoder.encode(appButtonUrl.get(), "UTF-8");
            }
            catch (UnsupportedEncodingException ex) {
                // Every Java platform must support UTF-8, so this rethrow as unchecked is not
                // expected to run.
                throw new IllegalStateException(ex);
            }
        }
        
        return super.showUnlockDeviceScreenWithAccount(deviceId, returning, returnTo, model, redirectAttrs);
    }

    
    /**
     * Unlocks to the device's native screen, turning a ToshibaConnectException into a
     * LoginException that carries only its message.
     */
    protected void unlockDevice(long deviceId, Model model) throws LoginException {
        try {
            manager.unlockDeviceToNativeScreen(deviceId);
        }
        catch (ToshibaConnectException ex) {
            throw new LoginException(ex.getMessage());
        }
    }

    /**
     * Same exception translation as unlockDevice, but it unlocks with the given URL set as the
     * EWB.
     */
    private void unlockDeviceAndChangeEwb(long deviceId, String url) throws LoginException {
        try {
            manager.unlockDeviceAndChangeEwb(deviceId, url);
        }
        catch (ToshibaConnectException ex) {
            throw new LoginException(ex.getMessage());
        }
    }

}
