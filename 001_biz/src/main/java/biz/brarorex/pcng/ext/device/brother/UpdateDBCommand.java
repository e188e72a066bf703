package biz.brarorex.pcng.ext.device.brother;

import java.util.HashMap;
import java.util.Map;

/**
 * This class defines the data change request.
 *
 */
public class UpdateDBCommand extends SerioCommand {

	/** MIB key for page limit enable/disable. */
	public static final String SNMP_PAGE_LIMIT_ENABLE_OID = "1.3.6.1.4.1.2435.2.4.3.2435.5.33.7.1.0";
	/** MIB key for page limit max. */
	public static final String SNMP_PAGE_LIMIT_MAX_OID = "1.3.6.1.4.1.2435.2.4.3.2435.5.33.7.2.0";

	/** end URL. */
	private final String _finURL;

	/** data list of MIB keys and values. */
	private final Map<String, String> _dataList;

	/**
	 * Constructor.
	 *
	 * @param finURL
	 *            job finish acknowledgement URL
	 */
	public UpdateDBCommand(final String finURL) {
		super();
		_finURL = finURL;

		// The HashMap gives no fixed order for the Mib entries, and adding a key again keeps only
		// the last value.
		_dataList = new HashMap<>();
	}

	public void addKeyValue(final String key, final String value) {
		_dataList.put(key, value);
	}

    /**
     * Adds the page limit enable flag to {@link #SNMP_PAGE_LIMIT_ENABLE_OID}.
     * @param value
     *            whether the page limit is enabled
     */
    public void addPageLimitEnable(final boolean value) {
        // The flag is sent as "1" or "0" rather than true or false.
        _dataList.put(SNMP_PAGE_LIMIT_ENABLE_OID, value ? "1" : "0");
    }

	/**
	 * Add the max page limit to {@link #SNMP_PAGE_LIMIT_MAX_OID}.
	 * @param max
	 *            maximum page limit
	 */
	public void addPageLimitMax(final long max) {
	   // The limit is sent as a decimal string, for example 500 becomes "500".
	   _dataList.put(SNMP_PAGE_LIMIT_MAX_OID, String.valueOf(max));
	}

	/**
	 * make MIB list body.
	 *
	 * @return xml data
	 */
	private String getMibListBody() {
		final StringBuilder builder = new StringBuilder();
		// Keys and values are written exactly as stored.
		for (Map.Entry<String, String> entry : _dataList.entrySet()) {
			String value = entry.getValue();
			builder.append("<Mib>\n");
			builder.append("<Key>");
			builder.append(entry.getKey());
			builder.append("</Key>\n");
			builder.append("<Value>");
			builder.append(value);
			builder.append("</Value>\n");
			builder.append("</Mib>\n");
		}
		return builder.toString();
	}

	@Override
	public String getBody() {
		// The finish URL follows the data list inside the UpdateDb element.
		return "<UpdateDb>\n"
				+ "<DataList>\n" + getMibListBody() + "</DataList>\n"
				+ "<JobFinAckUrl>" + _finURL + "</JobFinAckUrl>\n"
				+ "</UpdateDb>\n";
	}

}
