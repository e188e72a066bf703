/*
 * Adds the account selection screen to a device authentication description. It adds one control
 * for picking an account, an optional account PIN control, and a screen entry that lists those
 * controls by ID with a cancel button. Controls are appended to the control list and the screen to
 * the screen parts list, so calling setup twice on the same description adds duplicates. The
 * screen entry refers to controls only by ID, so the ID set on each control must match the one
 * placed in the screen's control list.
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
import com.konicaminolta.service.extopenapi.TypeControlSearchStringControl;
import com.konicaminolta.service.extopenapi.TypeControlStringControl;
import com.konicaminolta.service.extopenapi.TypeControlStringSelectionControl;

import java.util.Locale;

public class ScreenAccountSelection extends Object {

	/**
	 * Labels and instructions are read from the message bundle tied to KMDispatcher, not to this
	 * class.
	 */
	private static final Class<KMDispatcher> MESSAGES_CLASS = KMDispatcher.class;

	/**
	 * Package-visible, so other classes in this package can refer to the same screen and control
	 * IDs.
	 */
	static final String SCREEN_ID = "AccountSelection";
	static final String ACCOUNT_LIST_CONTROL_ID = "AccountList";
	static final String ACCOUNT_CODE_CONTROL_ID = "AccountPin";
	static final String CANCEL_BUTTON_ID = "CancelButton";

	public static void setup(TypeAuthentication authDetail, Locale locale, boolean showPinCode, boolean showAccountSearch, boolean allowHostBasedLogin) {
		CmTypeControl accountListControl = new CmTypeControl();
		accountListControl.setCustomName(Messages.getString(MESSAGES_CLASS, locale, "account"));
		accountListControl.setID(ACCOUNT_LIST_CONTROL_ID);
		// The account control carries no instruction text of its own; the screen-level message set
		// at the end holds the instructions.
		accountListControl.setMessage("");
		accountListControl.setMeaningType((short) 1);
		// The usage type depends on whether host-based login is allowed, while the PIN control
		// below always uses 2.
		accountListControl.setUsageType(allowHostBasedLogin ? (short) 1 : (short) 2);
		accountListControl.setEditType((short) 1);
		// There are two variants of the same control. With search, the type is 10 and a
		// search-string control is attached; without it, the type is 9 and a selection control is
		// attached. Both accept 0 to 64 characters.
		if (showAccountSearch) {
			accountListControl.setType((short) 10);

			TypeControlListButton listButton = new TypeControlListButton();
			// The list button reuses the control's own ID.
			listButton.setID(ACCOUNT_LIST_CONTROL_ID);
			listButton.setName(Messages.getString(MESSAGES_CLASS, locale, "account-search"));

			TypeControlSearchStringControl tcssc = new TypeControlSearchStringControl();
			tcssc.setListType((short) 2);
			tcssc.setListButton(listButton);
			tcssc.setKeyBoardType((short) 2);
			tcssc.setMin((short) 0);
			tcssc.setMax((short) 64);
			accountListControl.setSearchStringControl(tcssc);
		} else {
			accountListControl.setType((short) 9);

			TypeControlListButton listButton = new TypeControlListButton();
			listButton.setID(ACCOUNT_LIST_CONTROL_ID);
			listButton.setName(Messages.getString(MESSAGES_CLASS, locale, "account-list"));

			TypeControlStringSelectionControl tcssc = new TypeControlStringSelectionControl();
			tcssc.setListType((short) 2);
			tcssc.setListButton(listButton);
			tcssc.setKeyBoardType((short) 2);
			tcssc.setMin((short) 0);
			tcssc.setMax((short) 64);
			accountListControl.setStringSelectionControl(tcssc);
		}
		authDetail.getControlList().getControl().add(accountListControl);

		// The PIN control is added here and its screen entry further down, both under showPinCode,
		// so the two stay in step.
		if (showPinCode) {
			CmTypeControl accountPinCode = new CmTypeControl();
			accountPinCode.setCustomName(Messages.getString(MESSAGES_CLASS, locale, "account-code"));
			accountPinCode.setID(ACCOUNT_CODE_CONTROL_ID);
			accountPinCode.setMessage(Messages.getString(MESSAGES_CLASS, locale, "account-code-instructions"));
			accountPinCode.setMeaningType((short) 1);
			accountPinCode.setUsageType((short) 2);
			accountPinCode.setEditType((short) 1);
			accountPinCode.setType((short) 1);

			TypeControlStringControl stringControl = new TypeControlStringControl();
			stringControl.setValue("");
			stringControl.setDisplayType((short) 1);
			stringControl.setKeyBoardType((short) 1);
			stringControl.setMin((short) 0);
			stringControl.setMax((short) 64);
			accountPinCode.setStringControl(stringControl);

			authDetail.getControlList().getControl().add(accountPinCode);
		}

		ScreenPartsControlList screenPartsControlList = new ScreenPartsControlList();

		ScreenPartsControl screenPartsControl = new ScreenPartsControl();
		screenPartsControl.setID(ACCOUNT_LIST_CONTROL_ID);
		screenPartsControlList.getControl().add(screenPartsControl);

		if (showPinCode) {
			ScreenPartsControl accountPinScreenParts = new ScreenPartsControl();
			accountPinScreenParts.setID(ACCOUNT_CODE_CONTROL_ID);
			screenPartsControlList.getControl().add(accountPinScreenParts);
		}

		// Set from the list's size, so it is 1 without the PIN control and 2 with it.
		screenPartsControlList.setArraySize((short) screenPartsControlList.getControl().size());

		CancelButton cancelButton = new CancelButton();
		cancelButton.setID(CANCEL_BUTTON_ID);
		// The PIN entry and self-association screens use the same cancel button ID and entry
		// value.
		cancelButton.setEntry((short) 2);

		ScreenParts screenParts = new ScreenParts();
		screenParts.setCancelButton(cancelButton);
		screenParts.setControlList(screenPartsControlList);
		screenParts.setID(SCREEN_ID);
		screenParts.setMessage(Messages.getString(MESSAGES_CLASS, locale, "account-instructions"));
		authDetail.getScreenPartsList().getScreenParts().add(screenParts);
	}

}
