/*
 * Adds a PIN entry screen to a device authentication description: one PIN text control, plus a
 * screen entry that points to it by ID and has a cancel button. Labels and instructions come from
 * the message bundle tied to KMDispatcher for the given locale. setup only appends, so each call
 * adds another control and another screen.
 */
package biz.brarorex.pcng.ext.device.konicaminolta3;

import biz.brarorex.pcng.ext.device.konicaminolta.KMDispatcher;
import biz.brarorex.pcng.util.Messages;

import com.konicaminolta.service.extopenapi.CancelButton;
import com.konicaminolta.service.extopenapi.CmTypeControl;
import com.konicaminolta.service.extopenapi.ScreenParts;
import com.konicaminolta.service.extopenapi.ScreenPartsControl;
import com.konicaminolta.service.extopenapi.ScreenPartsControlList;
import com.konicaminolta.service.extopenapi.TypeAuthentication;
import com.konicaminolta.service.extopenapi.TypeControlStringControl;

import java.util.Locale;

public class ScreenPinEntry extends Object {

	private static final Class<KMDispatcher> MESSAGES_CLASS = KMDispatcher.class;

	static final String SCREEN_ID = "PinEntry";
	static final String PIN_CONTROL_ID = "Pin";
	static final String CANCEL_BUTTON_ID = "CancelButton";

	public static void setup(TypeAuthentication authDetail, Locale locale, boolean advancedFeatures) {

		CmTypeControl pinControl = new CmTypeControl();
		pinControl.setCustomName(Messages.getString(MESSAGES_CLASS, locale, "pin"));
		pinControl.setMessage(Messages.getString(MESSAGES_CLASS, locale, "pin-instructions"));
		pinControl.setID(PIN_CONTROL_ID);
		pinControl.setMeaningType((short) 1);
		pinControl.setUsageType((short) 2);
		pinControl.setEditType((short) 1);
		pinControl.setType((short) 1); // Type of the input area

		// This sets the actual appearance
		TypeControlStringControl stringControl = new TypeControlStringControl();
		stringControl.setValue(""); // Default value
		// Display type 2, the same as the self-association password field, while the account PIN
		// and plain username fields use 1.
		stringControl.setDisplayType((short) 2);
		// The same advancedFeatures switch picks the keyboard type for the self-association
		// password field.
		stringControl.setKeyBoardType(advancedFeatures ? (short) 1 : (short) 2); // Keyboard type
		stringControl.setMin((short) 0);
		stringControl.setMax((short) 64);

		pinControl.setStringControl(stringControl);

		authDetail.getControlList().getControl().add(pinControl);

		ScreenPartsControl screenPartsControl = new ScreenPartsControl();
		screenPartsControl.setID(PIN_CONTROL_ID);

		ScreenPartsControlList screenPartsControlList = new ScreenPartsControlList();
		screenPartsControlList.getControl().add(screenPartsControl);
		// Always 1 here, since only the PIN control is listed.
		screenPartsControlList.setArraySize((short) screenPartsControlList.getControl().size());

		CancelButton cancelButton = new CancelButton();
		cancelButton.setID(CANCEL_BUTTON_ID);
		cancelButton.setEntry((short) 2);

		ScreenParts screenParts = new ScreenParts();
		screenParts.setCancelButton(cancelButton);
		screenParts.setControlList(screenPartsControlList);
		screenParts.setID(SCREEN_ID);

		// The screen reuses the control's instruction text as its own message.
		screenParts.setMessage(Messages.getString(MESSAGES_CLASS, locale, "pin-instructions"));

		authDetail.getScreenPartsList().getScreenParts().add(screenParts);
	}
}
