package biz.brarorex.pcng.plugin;

/**
 * Extends the {@link TopupAccountOnDemandPlugin2} allowing PaperCut to determine the available credit that can be used for 
 * topup purposes.
 * 
 */
public interface TopupAccountOnDemandPlugin3 extends TopupAccountOnDemandPlugin2
{

	/**
	 * Determines the amount of credit or balance that can be used for topup purposes
	 * for an account.
	 * 
	 * @param person the user whose balance is to be topped up
	 * @param accountName the name of the account to be topped up
	 * @param accountType the type of account to be topped up
	 * @return the credit available for the account.
	 * Implementors should return unlimited if the source account has an unlimited amount of credit
	 * and 0 if the credit amount is unavailable or should not be used for topup.
	 */
	public AvailableCredit getAvailableCreditForTopUp(String person, String accountName, TopupAccountOnDemandPlugin.AccountType accountType);
	
	/**
	 * Credit available for topup: either unlimited or a fixed amount.
	 */
	public class AvailableCredit 
	{
		/**
		 * Fixed at construction. When _unlimited is true, _available carries no amount. Per the
		 * interface contract, 0 means no credit may be used for topup.
		 */
		final boolean _unlimited;
		final double _available;
		
		/**
		 * Values are stored as given, with no range check. A negative amount is kept unchanged.
		 */
		public AvailableCredit(boolean unlimited, double available) 
		{
			_unlimited = unlimited;
			_available = available;
		}

		public boolean isUnlimited() 
		{
			return _unlimited;
		}

		public double getAvailable() 
		{
			return _available;
		}
		
	}
	
}
