/*
 * Wraps the key/value map of a PayEx reply, or an error made locally, and turns selected entries
 * into typed values. Amount getters treat the raw numbers as lowest-unit amounts and return them
 * divided by 100, and the status getter maps a numeric code to an enum by position.
 */
package biz.brarorex.pcng.ext.paymentgateway.payex;

import biz.brarorex.pcng.ext.paymentgateway.GatewayUtils;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class PayexResponse
{
	/**
	 * Keys are PayEx field names such as "errorCode", "description" and "orderRef";
	 * getResponseData returns this same map.
	 */
	private final Map<String, String> _responseMap;

	/**
	 * The order matters: getTransactionStatus uses the numeric status as an index, so reordering
	 * or inserting constants changes which status a code means.
	 */
	public enum TransactionStatus
	{
		Sale,
		Initialize,
		Credit,
		Authorize,
		Cancel,
		Failure,
		Capture,
		Unknown,
		;
	}

	public PayexResponse(Map<String, String> responseMap)
	{
		_responseMap = responseMap;
	}

	/**
	 * Builds a locally generated error in the same shape as a PayEx reply, so callers check it
	 * with isErrorCodeOK like any other response.
	 */
	public PayexResponse(String errorCode, String errorDescription)
	{
		_responseMap = new HashMap<String, String>();
		_responseMap.put("errorCode", errorCode);
		_responseMap.put("description", errorDescription);
	}

	public String getValue(String key)
	{
		return _responseMap.get(key);
	}

	public String getErrorCode()
	{
		return getValue("errorCode");
	}

	public boolean isErrorCodeOK()
	{
		// Only the exact string "OK" succeeds; a missing code or a different case counts as an
		// error.
		return "OK".equals(getErrorCode());
	}

	public String getDescription()
	{
		return getValue("description");
	}

	@Nullable
	public Double getBalanceMerchantCurrency()
	{
		Double balance = null;
		if (_responseMap.containsKey("balanceMerchantCurrency"))
		{
			String doubleStr = getValue("balanceMerchantCurrency");
			try
			{
				balance = GatewayUtils.parseDoubleExtended(doubleStr);
				// The fraction is dropped before dividing, e.g. "12345" gives 123.45 and "12345.9"
				// also gives 123.45.
				balance = Math.floor(balance) / 100.0;
			}
			catch (NumberFormatException nfe)
			{
				balance = null;
			}
		}

		return balance;
	}

	@Nullable
	public Double getAgreementMaxAmount()
	{
		Double amount = null;
		if (_responseMap.containsKey("maxAmount"))
		{
			String doubleStr = getValue("maxAmount");
			try
			{
				amount = GatewayUtils.parseDoubleExtended(doubleStr);

				// Convert to dollars - assume values are in cents:
				amount = Math.floor(amount) / 100.0;
			}
			catch (NumberFormatException nfe)
			{
				amount = null;
			}
		}

		return amount;
	}

	@Nullable
	public String getMerchantCurrency()
	{
		return StringUtils.trimToNull(getValue("currencyMerchant"));
	}

	@Nullable
	public String getOrderRef()
	{
		return StringUtils.trimToNull(getValue("orderRef"));
	}

	/**
	 * @return one of the TransactionStatus enums, defaulting to Unknown, never null
	 */
	public TransactionStatus getTransactionStatus()
	{
		try
		{
			int statusix = Integer.parseInt(getValue("transactionStatus"));
			// Example: "0" gives Sale and "3" gives Authorize; a missing, non-numeric or
			// out-of-range value is caught and gives Unknown.
			return TransactionStatus.values()[statusix];
		}
		catch (Exception e)
		{
			return TransactionStatus.Unknown;
		}
	}

	@Nullable
	public String getTransactionNumber()
	{
		return StringUtils.trimToNull(getValue("transactionNumber"));
	}

	public Map<String, String> getResponseData()
	{
		return _responseMap;
	}
}
