package biz.brarorex.pcng.ext.device.sharp.controller;

import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;
import biz.brarorex.pcng.ext.device.sharp.SharpDeviceSession;
import biz.brarorex.pcng.util.ApplicationInfo;
import biz.brarorex.pcng.web.util.CustomContent;

import com.papercut.server.lang.ext.device.AuthenticationOptions;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Start screen: decides whether to show the welcome page or skip straight to a login screen.
 */
public class StartController extends BaseController {

	private static final Logger logger = LoggerFactory.getLogger(StartController.class);

	private static final String START_SCREEN_TEXT_KEY = "welcome-text";
	private static final String DEFAULT_VALUE_MARKER = "DEFAULT";

	/**
	 * Default constructor
	 */
	public StartController() {
	}

	@Override
	public String getPageName() {
		return "start.jsp";
	}

	@Override
	public BaseController processRequest(HttpServletRequest request, HttpServletResponse response) {

		SharpDeviceSession deviceSession = getDeviceSession(request);

		// Since we are at the start, we need to reset the back buttons
		deviceSession.setCardLoginBackButtonPressed(false);

		/*
		 * handle the cancel button
		 */
		if (request.getParameter("cancel") != null) {
			return getControllerStore().getIndexController();
		}

		return getControllerStore().getLoginChoiceController();
	}
	
	 
	/**
	 * Static list of sharp device models discovered to have color LCD displays.
	 */
	private static final String[] _sharpColorLCDModelNames = new String[] {
		"360", "410", "500", "B38", "B40", "C311", "C380", "C381", "C400", "C401", 
		"C363", "M363", 
		"M453", "M503", 
		"C400P",
		"2600N", "3100N", "4100N", "4101N", "5000N", "5001N", "5500N", "6200N", "6201N", "7000N", "7001N", 
		"M283N", "M353N", "M453N", "M503N", 
		"M75UN", "M753N", 
		"M623U", "M623N", 
		"M282N", "M362N", "M452N", "M502N"
	};

	/**
	 * Checks if the device has a color LCD display based on screen resolution patterns in the device ID and known
	 * model names.
	 * 
	 * @param deviceSession the device session whose Sharp device ID is checked
	 * @return true if the device is recognized to have color LCD
	 */
	private boolean isColorLCD(SharpDeviceSession deviceSession) {
		boolean isColor = false;
		String deviceId = deviceSession.getSharpDeviceId();
		if (deviceId != null) {
			int index = deviceId.indexOf("SHARP");
			// Matching only looks at the part from "SHARP" onward. If "SHARP" is absent, the whole
			// id is used.
			String name = (index >= 0) ? deviceId.substring(index) : deviceId;		
			if (name != null) {
				// The resolution markers are checked before the model list.
				if (name.contains("Wide-VGA") || name.contains("480X272")) {
					isColor = true;
				}  else {
					for (String model : _sharpColorLCDModelNames) {
						// Matching is by substring, so a short entry such as "360" also matches
						// any longer model beginning with MX-360.
						final String model_name = "MX-"+model;
						if (name.contains(model_name)) {
							isColor = true;
							break;
						}
					}
				}				
			}
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Is Color LCD: {} SharpDeviceId: {}", isColor, deviceId);
		}
		return isColor;
	}

	private boolean isSingleLoginChoice(ExtDeviceIntegrationAPI api, SharpDeviceSession deviceSession) {
		AuthenticationOptions authenticationOptions = api.getAuthenticationOptions(deviceSession.getSystemDeviceId());
		int countOptions = 0;
		if (authenticationOptions.isAllowLoginByUsernamePassword()) {
			countOptions ++;
		}
		if(authenticationOptions.isAllowLoginById()) {
			countOptions ++;
		}
		if (authenticationOptions.isAllowLoginByCard()) {
			countOptions ++;
		}
		// Only exactly one enabled option counts. Zero or all three return false.
		return (countOptions == 1)? true : false;
	}


	@Override
	public BaseController setup(HttpServletRequest request, HttpServletResponse response) {

		ExtDeviceIntegrationAPI api = getExtDevicesIntegrationAPI();
		SharpDeviceSession deviceSession = getDeviceSession(request);

		if (deviceSession.isInvalidLicense()) {
			MessageController mc = getControllerStore().getMessageController();

			String title = ApplicationInfo.getInstance().getApplicationName() + " " + ApplicationInfo.getInstance().getVersion();
			String msg = SharpMessageTranslator.xlateStringUsingRequest(request, "StartController.invalid-license");
			// An invalid license stops here, before any welcome or login handling.
			mc.setupMessage(request, title, msg, null);
			return mc;
		}

		// Welcome screen configuration
		String showWelcomeText = getSharpManager().getDeviceConfig(deviceSession, "ext-device.sharp_osa.show-welcome");
		// Check to yes or no value to determine if welcome text is to be displayed
		boolean welcomeEnabled = showWelcomeText.trim().toLowerCase().startsWith("y");

		// Flag to track if login choice back button is pressed
		boolean loginChoiceBackButtonPressed = deviceSession.getLoginChoiceBackButtonPressed();
		// Each back flag is read and then cleared, so it affects only this one setup pass.
		deviceSession.setLoginChoiceBackButtonPressed(false);

		// Flag to track if card login back button is pressed
		boolean cardLoginBackButtonPressed = deviceSession.getCardLoginBackButtonPressed();
		deviceSession.setCardLoginBackButtonPressed(false);

		// Check if login choice is disabled for available choices
		boolean loginChoiceControllerDisabled = isSingleLoginChoice(api, deviceSession);
		// Check for allow auto-login mfp option
		boolean autoLogin = api.getAuthenticationOptions(deviceSession.getSystemDeviceId()).isEnableAutoLogin();

		boolean startWithCard = ControllerUtils.isStartWithCard(request, getServletContext());

		boolean showWelcome = welcomeEnabled;

		// When starting with a card, the welcome page appears only when coming back from the login
		// choice, or back from the card screen when there is no login choice.
		if (welcomeEnabled && startWithCard) {
			// The welcome screen must be shown if they press back on the card-swipe screen or are
			// on the login-choice screen
			showWelcome = (loginChoiceBackButtonPressed || (loginChoiceControllerDisabled && cardLoginBackButtonPressed));
		}

		// Auto-login always shows the welcome page, even when the welcome setting is off.
		if (!showWelcome && !autoLogin) {
			logger.debug("skipping welcome screen");

			// If we have can swipe cards and the user didn't press the back button on the card swipe screen,
			// then we go to that screen so they can swipe.
			if (startWithCard && !cardLoginBackButtonPressed) {
				logger.debug("starting with card swipe screen");
				return getControllerStore().getLoginSwipeCardController();
			} else {
				// otherwise, they are at the welcome screen and we just show the login choice
				deviceSession.setCardLoginBackButtonPressed(true);
				return getControllerStore().getLoginChoiceController();
			}
		} 
		// Otherwise prepare welcome page

		// Check for a color LCD
		if (isColorLCD(deviceSession)) {
			request.setAttribute("color_lcd", "true");
		}

		// check for and use a custom background
		if (CustomContent.fileExistsInWebDir(CUSTOM_BACKGROUND_PATH)) {
			File gifImg = new File(CustomContent.getCustomWebDir(), CUSTOM_BACKGROUND_PATH);

			try {
				// Only an IOException is caught. The image attributes are then left unset and the
				// page uses its own background.
				BufferedImage img = ImageIO.read(gifImg);
				if (img == null) {
					throw new IOException("no image reader recognised " + gifImg.getName());
				}
				request.setAttribute("image_src", "/custom/" + CUSTOM_BACKGROUND_PATH);
				request.setAttribute("image_width", img.getWidth());
				request.setAttribute("image_height", img.getHeight());
			
				logger.debug("using custom Sharp background image {} ({}x{})", new Object[] { gifImg.getAbsolutePath(), img.getWidth(), img.getHeight() });
			} catch (IOException e) {
				logger.error("custom Sharp background image {} could not be opened",gifImg.getAbsolutePath(), e);
			}
		}

		String msg = api.getDeviceMessage(deviceSession.getSystemDeviceId(), START_SCREEN_TEXT_KEY, DEFAULT_VALUE_MARKER);

		// A blank message or "DEFAULT" in any case falls back to the bundled start text.
		if (StringUtils.isBlank(msg) || msg.equalsIgnoreCase(DEFAULT_VALUE_MARKER)) {
			msg = SharpMessageTranslator.xlateStringUsingRequest(request, "StartController.start-screen-text");
		}

		String[] lines = msg.split("\n", -1); // need the -1 because otherwise trailing blank lines are discarded

		if (logger.isDebugEnabled()) {
			logger.debug("Sharp custom msg = '{}'", msg);
		}

		// Exactly five attributes, line0 to line4, are always set. Lines past the fifth are
		// dropped, and blank or missing lines become &nbsp;.
		for (int i = 0; i < 5; i++) {
			String line = null;
			if (i < lines.length) {
				line = lines[i];
			}

			if (StringUtils.isBlank(line)) {

				// if the line is empty, then set it to a nbsp so the number of lines is always the same
				line = "&nbsp;";
			}

			request.setAttribute("line" + i, line);

		}

		// Null keeps the start page displayed.
		return null;
	}

	/**
	 * This path is relative to the custom web dir and is served under /custom/.
	 */
	private static final String CUSTOM_BACKGROUND_PATH = "device/sharp/background.gif";
}
