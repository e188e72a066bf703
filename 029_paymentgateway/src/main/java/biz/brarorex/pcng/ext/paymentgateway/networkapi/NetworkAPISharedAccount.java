package biz.brarorex.pcng.ext.paymentgateway.networkapi;

import biz.brarorex.pcng.domain.Account;

/**
 * The shared account charged for a job, sent to the network API as its parent and sub account
 * names.
 */
public class NetworkAPISharedAccount {
    private String parentAccount;
    private String subAccount;

    /**
     * Fills this object from a shared account display name ("parent\sub", or just "parent") and
     * returns it.
     */
    public NetworkAPISharedAccount parseSharedAccount(String sharedAccount) {
        String[] names = Account.splitSharedAccountDisplayName(sharedAccount);
        parentAccount = names[0];
        subAccount = names[1];
        return this;
    }

    public String getParentAccount() {
        return parentAccount;
    }

    public String getSubAccount() {
        return subAccount;
    }
}
