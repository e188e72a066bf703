/*
 * Describes one device's session as the Fuji Xerox integration sees it. It covers display
 * settings, the login state, a balance formatter, the release-station flags, and the device's
 * transactions. A transaction starts through startTxn and is then reachable as the current one or
 * in the recent list. Each TxnWrapper records the user, the account, the balance, and the start
 * and end times. LookAndFeel groups the branding values shown on the device panel.
 */
package biz.brarorex.pcng.ext.device.fx;

import biz.brarorex.pcng.ext.device.AuthenticationOptions;
import biz.brarorex.pcng.ext.device.ExtDeviceIntegrationAPI;

import java.util.List;
import java.util.Map;

public interface DeviceSession {
	
	public enum ColorDepth {
		Color16bit, Color8bit
	};
	
	public ColorDepth getColorDepth();

	public void setColorDepth(ColorDepth colorDepth);

	public String formatBalance(double balance);

	public AuthenticationOptions getAuthenticationOptions();

	public boolean isCopier();

	public boolean isReleaseStation();

	public boolean isShowReleaseOnLogin();

	public boolean isShowBusyOnRelease();

	public boolean isShowCostOnRelease();

	public boolean isShowAccountConfirmation();

	public void clearLogin();

	public void updateLoggedInUser(String username);

	public String getLoggedInUsername();

	/**
	 * The cancelRef is a BooleanReference, so a thread waiting on it is notified whenever its
	 * value is set.
	 */
	public TxnWrapper startTxn(boolean isFromRelease, ExtDeviceIntegrationAPI.SharedAccount account,
			BooleanReference cancelRef);

	/**
	 * The wildcard lets an implementation return a list of its own TxnWrapper subtype.
	 */
	public List<? extends TxnWrapper> getRecentTxns();

	public long getDeviceId();

	public LookAndFeel getLookAndFeel();

	public TxnWrapper getCurrentTxn();

	public boolean isBusyPrinting();
	
	public static interface LookAndFeel {

		public Map<String, String> getCustomMessages();

		public String getHeaderColor();

		public String getHeaderTextColor();

		public Object getLogo();

		public String getReleaseListFormat();
	}

	public static interface TxnWrapper {

		public String getUsername();

		public Long getAccountId();

		public boolean isUnrestricted();

		public double getBalance();

		public String getFunkyXeroxShimXML();

		/**
		 * Takes a count of pages printed.
		 */
		public void logDeviceTime(long pagesPrinted);

		public long getStartDeviceTime();

		public long getEndDeviceTime();

		public long getStartSystemTime();
	}
}
