/*
 * Builds the PIN-entry screen inside a TypeAuthentication by appending one masked string control
 * to the control list and one ScreenParts entry that refers to it by PIN_CONTROL_ID, with a cancel
 * button shown. It follows the same pattern as ScreenAccountSelection but takes no options, and
 * each call appends new entries without removing earlier ones.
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

public class ScreenPinEntry {

    private static final Class<KMDispatcher> MESSAGES_CLASS = KMDispatcher.class;

    static final String SCREEN_ID = "PinEntry";
    static final String PIN_CONTROL_ID = "Pin";
    static final String CANCEL_BUTTON_ID = "CancelButton";

    public static void setup(TypeAuthentication authDetail, Locale locale) {
        CmTypeControl pinControl = new CmTypeControl();
        pinControl.setCustomName(Messages.getString(MESSAGES_CLASS, locale, "pin", new String[0]));
        // The pin-instructions text serves as both this control's message and the screen message
        // set further down.
        pinControl.setMessage(Messages.getString(MESSAGES_CLASS, locale, "pin-instructions", new String[0]));
        pinControl.setID(PIN_CONTROL_ID);
        pinControl.setMeaningType(OpenAPIConstants.CONTROL_MEANING_NORMAL);
        pinControl.setUsageType(OpenAPIConstants.CONTROL_USAGE_PANEL);
        pinControl.setEditType(OpenAPIConstants.CONTROL_EDIT_SHOW);

        pinControl.setType(OpenAPIConstants.CONTROL_TYPE_STRING);

        TypeControlStringControl stringControl = new TypeControlStringControl();
        stringControl.setValue("");
        // Input is shown as asterisks and typed on an ASCII keyboard, within bounds 0 to 64.
        stringControl.setDisplayType(OpenAPIConstants.CONTROL_DISPLAY_ASTERISKS);
        stringControl.setKeyBoardType(OpenAPIConstants.KEYBOARD_TYPE_ASCII);
        stringControl.setMin((short)0);
        stringControl.setMax((short)64);
        pinControl.setStringControl(stringControl);

        authDetail.getControlList().getControl().add(pinControl);

        ScreenPartsControl screenPartsControl = new ScreenPartsControl();
        // The matching ID links this screen entry to the control definition added above.
        screenPartsControl.setID(PIN_CONTROL_ID);

        ScreenPartsControlList screenPartsControlList = new ScreenPartsControlList();
        screenPartsControlList.getControl().add(screenPartsControl);
        // The array size is always 1 here, since only one control is added.
        screenPartsControlList.setArraySize((short)screenPartsControlList.getControl().size());

        CancelButton cancelButton = new CancelButton();
        cancelButton.setID(CANCEL_BUTTON_ID);
        cancelButton.setEntry(OpenAPIConstants.BUTTON_DISPLAY);

        ScreenParts screenParts = new ScreenParts();
        screenParts.setCancelButton(cancelButton);
        screenParts.setControlList(screenPartsControlList);
        screenParts.setID(SCREEN_ID);
        screenParts.setMessage(Messages.getString(MESSAGES_CLASS, locale, "pin-instructions", new String[0]));

        // authDetail must already hold a non-null screen parts list, just as its control list must
        // be non-null above.
        authDetail.getScreenPartsList().getScreenParts().add(screenParts);
    }

}
