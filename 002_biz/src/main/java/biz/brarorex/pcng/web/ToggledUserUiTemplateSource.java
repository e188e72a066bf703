/*
 * Chooses, per template name, between the default template and an alternate under a fixed "old/"
 * relative location. Only names in a fixed list of user pages can use the alternate, and only
 * while the new user UI style is off.
 */
package biz.brarorex.pcng.web;

import biz.brarorex.pcng.component.web.UserUiStyle;

import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ToggledUserUiTemplateSource extends ToggledUiTemplateSource {

    /**
     * Names are matched exactly and case-sensitively, and any name not listed here always gets the
     * default template.
     */
    private static final String[] userPages = {
            "UserBorder",
            "UserSummary",
            "UserOptions",
            "UserTransfer",
            "UserWebPrintOptionsAndAccountSelection",
            "UserWebPrintUpload",
            "UserWebPrintSelectPrinter",
            "UserTopUpCards",
            "TopUpCardUse",
            "UserSharedAccountList",
            "ExtnAddCredit",
            "ExtnAuthorizeNet",
            "ExtnBarclaycard",
            "ExtnBarclaycardEPDQ",
            "ExtnBlackboard",
            "ExtnCardSmithDti",
            "ExtnCardSmithlpsx",
            "ExtnCashnet",
            "ExtnCBORD",
            "ExtnCBORDDX",
            "ExtnCommWeb",
            "ExtnCyberSource",
            "ExtnCyberSourceSA",
            "ExtnHeartland",
            "ExtnMoneris",
            "ExtnNelnet",
            "ExtnNuVision",
            "ExtnOfficialPayments",
            "ExtnPayex",
            "ExtnPayflowLink",
            "ExtnPayPalWPS",
            "ExtnRBSWorldPay",
            "ExtnRealexRR",
            "ExtnTouchNet",
            "ExtnTransactionToFile"};
    private static final String OLD_UI_RELATIVE_LOCATION = "old/";

    /**
     * Consulted only for names found in the list.
     */
    private final UserUiStyle userUiStyle;

    @Autowired
    public ToggledUserUiTemplateSource(UserUiStyle userUiStyle) {
        this.userUiStyle = userUiStyle;
    }

    @Override
    String alternateTemplateLocation(String name) {
        // Ignores the name, so every alternate template resolves to the same relative location.
        return OLD_UI_RELATIVE_LOCATION;
    }

    // Listed user pages fall back to the old template unless the new style is enabled.
    @Override
    boolean useDefaultTemplate(String name) {
        // "UserSummary" with the new style off gives false || false, so the alternate is used; an
        // unlisted name gives true before the style is checked.
        return Stream.of(userPages).noneMatch(name::equals) || userUiStyle.isNewStyleEnabled();
    }
}
