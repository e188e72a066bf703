/*
 * Builds the start screen of a Konica Minolta authentication request by adding entries to the
 * lists already held by the passed TypeAuthentication. One static method does all the work in a
 * fixed sequence: it defines the input controls, then the screen layout that refers to those
 * controls by ID, then one control state tied to a card-reader device. Two flags choose which
 * controls appear: the username and password pair, an ID field, both or neither. Every step
 * appends rather than replaces, so calling setup twice on the same object adds each entry twice.
 */
package biz.brarorex.pcng.ext.device.konicaminolta3;

import biz.brarorex.pcng.ext.device.konicaminolta.KMDispatcher;
import biz.brarorex.pcng.util.Messages;

import com.konicaminolta.service.extopenapi.CancelButton;
import com.konicaminolta.service.extopenapi.CmTypeControl;
import com.konicaminolta.service.extopenapi.MsgTypeControl;
import com.konicaminolta.service.extopenapi.ScreenParts;
import com.konicaminolta.service.extopenapi.ScreenPartsControl;
import com.konicaminolta.service.extopenapi.ScreenPartsControlList;
import com.konicaminolta.service.extopenapi.TypeAuthentication;
import com.konicaminolta.service.extopenapi.TypeAuthenticationDevice;
import com.konicaminolta.service.extopenapi.TypeControlState;
import com.konicaminolta.service.extopenapi.TypeControlStateList;
import com.konicaminolta.service.extopenapi.TypeControlStringControl;
import com.konicaminolta.service.extopenapi.TypeDisusedControlList;
import com.konicaminolta.service.extopenapi.TypeMustControlList;
import com.konicaminolta.service.extopenapi.TypeState;

import java.util.List;
import java.util.Locale;

public class ScreenStart {

	/**
	 * Passed to every Messages lookup in setup, so all labels and instructions are resolved
	 * against KMDispatcher instead of this class.
	 */
	private static final Class<KMDispatcher> MESSAGES_CLASS = KMDispatcher.class;

	/**
	 * These IDs tie each control definition to its entry in the screen layout and in the disused
	 * list, so each pair must use the same string.
	 */
	final static String SCREEN_ID = "StartScreen";
	final static String ID_NUMBER_CONTROL_ID = "ID";
	final static String USERNAME_CONTROL_ID = "Username";
	final static String PASSWORD_CONTROL_ID = "Password";
	final static String CANCEL_BUTTON_ID = "CancelButton";

	/**
	 * The flags are independent. With both false, no controls are added, but a screen with an
	 * empty control list and a control state are still added.
	 */
	static public void setup(TypeAuthentication authDetail, Locale locale, boolean showUsernameAndPassword,
			boolean showID) {

		// Works on the live list from authDetail. New controls are appended after any entries that
		// are already in it.
		List<CmTypeControl> controls = authDetail.getControlList().getControl();

		if (showUsernameAndPassword) {

			CmTypeControl usernameControl = new CmTypeControl();
			usernameControl.setCustomName(Messages.getString(MESSAGES_CLASS, locale, "username"));
			usernameControl.setMessage(Messages.getString(MESSAGES_CLASS, locale, "username-instructions"));
			usernameControl.setID(USERNAME_CONTROL_ID);
			usernameControl.setMeaningType(OpenAPIConstants.CONTROL_MEANING_NORMAL);
			usernameControl.setUsageType(OpenAPIConstants.CONTROL_USAGE_ALL);
			usernameControl.setEditType(OpenAPIConstants.CONTROL_EDIT_SHOW);
			usernameControl.setType(OpenAPIConstants.CONTROL_TYPE_STRING);

			TypeControlStringControl stringControl = new TypeControlStringControl();
			stringControl.setValue("");
			stringControl.setDisplayType(OpenAPIConstants.CONTROL_DISPLAY_NORMAL);
			stringControl.setKeyBoardType(OpenAPIConstants.CONTROL_DISPLAY_NORMAL);
			// Each text field accepts 0 to 64 characters, so an empty value is allowed. The
			// password and ID fields use the same limits.
			stringControl.setMin((short) 0);
			stringControl.setMax((short) 64);

			usernameControl.setStringControl(stringControl);

			controls.add(usernameControl);

			// Password
			CmTypeControl passwordControl = new CmTypeControl();
			passwordControl.setCustomName(Messages.getString(MESSAGES_CLASS, locale, "password"));
			passwordControl.setMessage(Messages.getString(MESSAGES_CLASS, locale, "password-instructions"));
			passwordControl.setID(PASSWORD_CONTROL_ID);
			passwordControl.setMeaningType(OpenAPIConstants.CONTROL_MEANING_PASSWORD);
			passwordControl.setUsageType(OpenAPIConstants.CONTROL_USAGE_ALL);
			passwordControl.setEditType(OpenAPIConstants.CONTROL_EDIT_SHOW);
			passwordControl.setType(OpenAPIConstants.CONTROL_TYPE_STRING);

			TypeControlStringControl stringControl1 = new TypeControlStringControl();
			stringControl1.setValue("");
			// Only the display type differs from the username field here. Together with the
			// password meaning type set above, this is what makes the field a masked password
			// entry.
			stringControl1.setDisplayType(OpenAPIConstants.CONTROL_DISPLAY_ASTERISKS);
			stringControl1.setKeyBoardType(OpenAPIConstants.CONTROL_DISPLAY_ASTERISKS);
			stringControl1.setMin((short) 0);
			stringControl1.setMax((short) 64);

			passwordControl.setStringControl(stringControl1);

			controls.add(passwordControl);

		}

		if (showID) {

			CmTypeControl idControl = new CmTypeControl();
			// When the username and password fields are also shown, the label comes from the "id2"
			// key instead of "id". This lets the ID field be worded as an alternative to those
			// fields.
			idControl.setCustomName(Messages.getString(MESSAGES_CLASS, locale, showUsernameAndPassword ? "id2" : "id"));
			idControl.setMessage(Messages.getString(MESSAGES_CLASS, locale, "id-instructions"));
			idControl.setID(ID_NUMBER_CONTROL_ID);
			idControl.setMeaningType(OpenAPIConstants.CONTROL_MEANING_NORMAL);
			// Unlike the username and password fields, this control uses the panel usage constant
			// rather than the all-usage one.
			idControl.setUsageType(OpenAPIConstants.CONTROL_USAGE_PANEL);
			idControl.setEditType(OpenAPIConstants.CONTROL_EDIT_SHOW);
			idControl.setType(OpenAPIConstants.CONTROL_TYPE_STRING);

			TypeControlStringControl stringControl = new TypeControlStringControl();
			stringControl.setValue("");
			stringControl.setDisplayType(OpenAPIConstants.CONTROL_DISPLAY_NORMAL);
			stringControl.setKeyBoardType(OpenAPIConstants.CONTROL_DISPLAY_NORMAL);
			stringControl.setMin((short) 0);
			stringControl.setMax((short) 64);

			idControl.setStringControl(stringControl);

			controls.add(idControl);
		}

		ScreenPartsControlList screenPartsControlList = new ScreenPartsControlList();

		// The layout entries are added in the same order and under the same flags as the control
		// definitions, so the screen lists username, password, then ID.
		if (showUsernameAndPassword) {
			ScreenPartsControl usernameControlScreenParts = new ScreenPartsControl();
			usernameControlScreenParts.setID(USERNAME_CONTROL_ID);

			screenPartsControlList.getControl().add(usernameControlScreenParts);

			ScreenPartsControl passwordControlScreenParts = new ScreenPartsControl();
			passwordControlScreenParts.setID(PASSWORD_CONTROL_ID);

			screenPartsControlList.getControl().add(passwordControlScreenParts);
		}

		if (showID) {

			ScreenPartsControl idControlScreenParts = new ScreenPartsControl();
			idControlScreenParts.setID(ID_NUMBER_CONTROL_ID);

			screenPartsControlList.getControl().add(idControlScreenParts);
		}

		// The size is taken after all entries are added. With both flags false it is 0.
		screenPartsControlList.setArraySize((short) screenPartsControlList.getControl().size());

		CancelButton cancelButton = new CancelButton();
		cancelButton.setEntry((short) 2);
		cancelButton.setID(CANCEL_BUTTON_ID);

		ScreenParts screenParts = new ScreenParts();
		screenParts.setCancelButton(cancelButton);
		screenParts.setControlList(screenPartsControlList);
		screenParts.setID(SCREEN_ID);
		// Appended to any screens that authDetail already holds. The new screen is identified by
		// SCREEN_ID.
		List<ScreenParts> screenPartsList = authDetail.getScreenPartsList().getScreenParts();
		screenPartsList.add(screenParts);

		TypeControlStateList stateList = authDetail.getControlStateList();

		TypeControlState state = new TypeControlState();

		// Describes a card-reader device with fixed identifying values. The state built below
		// applies when this device is in use.
		TypeAuthenticationDevice cardReader = new TypeAuthenticationDevice();
		cardReader.setProduct("HR330CS");
		cardReader.setManufacturer("SAXA,Inc.");
		cardReader.setSerialNum("0000000000000000");
		cardReader.setFwVersion("00000000");

		state.setAuthenticationDevice(cardReader);

		TypeState cardState = new TypeState();

		TypeDisusedControlList disusedControls = new TypeDisusedControlList();
		// When the ID field is shown, it is listed as disused in the card-reader state. With
		// showID false the list is empty and its size is 0.
		if (showID) {
			MsgTypeControl idNumberControl = new MsgTypeControl();
			idNumberControl.setID(ID_NUMBER_CONTROL_ID);

			disusedControls.getControl().add(idNumberControl);
		}

		disusedControls.setArraySize((short) disusedControls.getControl().size());

		cardState.setDisusedControlList(disusedControls);

		TypeMustControlList mustHaveControls = new TypeMustControlList();
		// No control is required in this state, so the size is set to 0 directly without adding
		// any entries.
		mustHaveControls.setArraySize((short) 0);

		cardState.setMustControlList(mustHaveControls);

		state.setState(cardState);

		stateList.getControlState().add(state);
		// Counts every entry in the state list, including any that were present before this call,
		// not just the one just added.
		stateList.setArraySize((short) stateList.getControlState().size());

	}
}
