/*
 * Adds the card association screen to a device authentication description. When
 * showUsernameAndPassword is true, it appends a username control and a password control and lists
 * both by ID on the screen. When it is false, the screen carries no controls, only its message and
 * cancel button. showUserList decides whether the username control is a selection control with a
 * user list button or a plain text field, and it has no effect when those fields are hidden. The
 * two control labels come from the caller, while instruction texts come from the message bundle
 * tied to KMDispatcher.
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
import com.konicaminolta.service.extopenapi.TypeControlListButton;
import com.konicaminolta.service.extopenapi.TypeControlStringControl;
import com.konicaminolta.service.extopenapi.TypeControlStringSelectionControl;

import java.util.List;
import java.util.Locale;

public class ScreenSelfAssociation extends Object {

	private static final Class<KMDispatcher> MESSAGES_CLASS = KMDispatcher.class;

	static final String SCREEN_ID = "SelfAssocScreen";
	static final String USERNAME_CONTROL_ID = "AssocUsername";
	static final String USER_LIST_CONTROL_ID = "AssocUserList";
	static final String PASSWORD_CONTROL_ID = "AssocPassword";
	static final String CANCEL_BUTTON_ID = "CancelButton";

	public static void setup(TypeAuthentication authDetail, Locale locale, boolean showUsernameAndPassword, boolean showUserList, String usernameButtonLabel, String passwordButtonLabel, boolean advancedFeatures) {
		// Controls are added straight into the description's own list, so any controls other
		// screens placed there earlier stay in front.
		List<CmTypeControl> controls = authDetail.getControlList().getControl();

		if (showUsernameAndPassword) {
			CmTypeControl usernameControl = new CmTypeControl();
			usernameControl.setCustomName(usernameButtonLabel);
			usernameControl.setMessage(Messages.getString(MESSAGES_CLASS, locale, "username-instructions"));
			usernameControl.setID(USERNAME_CONTROL_ID);
			usernameControl.setMeaningType((short) 1);
			usernameControl.setUsageType((short) 2);
			usernameControl.setEditType((short) 1);
			// With a user list, the control is type 9 with a selection control and a list button.
			// Without one, it is type 1 with a plain string control. Both accept 0 to 64
			// characters.
			if (showUserList) {
				usernameControl.setType((short) 9);

				TypeControlStringSelectionControl stringSelection = new TypeControlStringSelectionControl();
				stringSelection.setValue(""); // Default value
				stringSelection.setListType((short) 1);

				TypeControlListButton listButton = new TypeControlListButton();
				// The list button has its own ID, unlike the account screen, where the button
				// shares the control's ID.
				listButton.setID(USER_LIST_CONTROL_ID);
				listButton.setName(Messages.getString(MESSAGES_CLASS, locale, "user-list"));

				stringSelection.setListButton(listButton);
				stringSelection.setKeyBoardType((short) 1);
				stringSelection.setMin((short) 0);
				stringSelection.setMax((short) 64);

				usernameControl.setStringSelectionControl(stringSelection);
			} else {
				usernameControl.setType((short) 1);

				TypeControlStringControl stringControl = new TypeControlStringControl();
				stringControl.setValue(""); // Default value
				stringControl.setDisplayType((short) 1);
				stringControl.setKeyBoardType((short) 1);
				stringControl.setMin((short) 0);
				stringControl.setMax((short) 64);

				usernameControl.setStringControl(stringControl);
			}
			controls.add(usernameControl);

			CmTypeControl passwordControl = new CmTypeControl();
			passwordControl.setCustomName(passwordButtonLabel);
			passwordControl.setMessage(Messages.getString(MESSAGES_CLASS, locale, "password-instructions"));
			passwordControl.setID(PASSWORD_CONTROL_ID);
			// The meaning type differs from the username control's value of 1; the usage, edit and
			// type settings match.
			passwordControl.setMeaningType((short) 3);
			passwordControl.setUsageType((short) 2);
			passwordControl.setEditType((short) 1);
			passwordControl.setType((short) 1);

			TypeControlStringControl stringControl = new TypeControlStringControl();
			stringControl.setValue(""); // Default value
			stringControl.setDisplayType((short) 2);
			// Same keyboard switch as the PIN entry screen: 1 with advanced features, 2 without.
			stringControl.setKeyBoardType(advancedFeatures ? (short) 1 : (short) 2);
			stringControl.setMin((short) 0);
			stringControl.setMax((short) 64);

			passwordControl.setStringControl(stringControl);

			controls.add(passwordControl);
		}

		ScreenPartsControlList screenPartsControlList = new ScreenPartsControlList();
		// Uses the same condition as the controls above, so the screen lists exactly the controls
		// that were added.
		if (showUsernameAndPassword) {
			ScreenPartsControl usernameControlScreenParts = new ScreenPartsControl();
			usernameControlScreenParts.setID(USERNAME_CONTROL_ID);
			screenPartsControlList.getControl().add(usernameControlScreenParts);

			ScreenPartsControl passwordControlScreenParts = new ScreenPartsControl();
			passwordControlScreenParts.setID(PASSWORD_CONTROL_ID);
			screenPartsControlList.getControl().add(passwordControlScreenParts);
		}
		// 0 when the fields are hidden, 2 otherwise.
		screenPartsControlList.setArraySize((short) screenPartsControlList.getControl().size());

		CancelButton cancelButton = new CancelButton();
		// The PIN entry and account selection screens use the same cancel button ID and entry
		// value.
		cancelButton.setEntry((short) 2);
		cancelButton.setID(CANCEL_BUTTON_ID);

		ScreenParts screenParts = new ScreenParts();

		screenParts.setCancelButton(cancelButton);
		screenParts.setControlList(screenPartsControlList);
		screenParts.setID(SCREEN_ID);
		// The instruction text sits on the screen itself, so it still shows when no controls are
		// listed.
		screenParts.setMessage(Messages.getString(MESSAGES_CLASS, locale, "card-association-instructions"));

		List<ScreenParts> screenPartsList = authDetail.getScreenPartsList().getScreenParts();
		screenPartsList.add(screenParts);
	}
}
