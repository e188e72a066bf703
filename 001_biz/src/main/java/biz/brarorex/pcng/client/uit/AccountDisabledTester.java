package biz.brarorex.pcng.client.uit;

import biz.brarorex.pcng.common.ClientAccount;
import biz.brarorex.pcng.util.swing.DisabledComboBoxItemTester;

/**
 * Greys out disabled shared accounts in the account combo. Other items (the prompt text) stay
 * enabled.
 */
class AccountDisabledTester implements DisabledComboBoxItemTester {

    @Override
    public boolean isDisabled(Object item) {
        return item instanceof ClientAccount && ((ClientAccount) item).isDisabled();
    }
}
