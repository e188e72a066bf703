/*
 * Extends TopupAccountOnDemandPlugin2 with a query for the credit available to a user or shared
 * account before a top-up, returned as an immutable AvailableCredit value.
 */
package biz.brarorex.pcng.plugin;

public interface TopupAccountOnDemandPlugin3 extends TopupAccountOnDemandPlugin2 {
	/**
	 * Both fields are set only in the constructor; the available figure is kept even when
	 * unlimited is true, and toString prints both on two lines.
	 */
	public static class AvailableCredit {
		private final boolean _unlimited;
        private final double _available;

        public AvailableCredit(boolean unlimited, double available) {
            this._unlimited = unlimited;
            this._available = available;
        }

        public boolean isUnlimited() {
            return _unlimited;
        }

        public double getAvailable() {
            return _available;
        }
        
        public String toString() {
        	String result = "unlimited:" + _unlimited + "\navailable: " + _available;
        	return result;
        }
    }
	
	/**
	 * Get Available credit for a user or shared account.
	 */
	AvailableCredit getAvailableCreditForTopUp(
            String username,
            String sharedAccount,
            TopupAccountOnDemandPlugin.AccountType accountCharged);

}
