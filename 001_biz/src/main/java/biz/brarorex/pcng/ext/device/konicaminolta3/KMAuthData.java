/*
 * Turns a custom authentication value from the device into a flat string map, keyed by the ID of
 * each value list. The constructor walks every value list once and keeps that list's single value;
 * get then reads from the map, which gives null for an ID that was never stored.
 */
package biz.brarorex.pcng.ext.device.konicaminolta3;

import com.google.common.collect.Maps;
import com.konicaminolta.service.extopenapi.CmTypeCustomValue;
import com.konicaminolta.service.extopenapi.TypeValueListListValueList;

import java.util.Map;

import javax.annotation.Nonnull;

public class KMAuthData {
	
	/**
	 * Sized for about five entries, but more keys still fit because the map grows as needed.
	 */
	private final Map<String,String> data = Maps.newHashMapWithExpectedSize(5);
	
	public KMAuthData(@Nonnull CmTypeCustomValue customAuthValues) throws ServiceException {
		int valueListListLength = customAuthValues.getValueListList().getArraySize();
		for (int valueListIndex = 0; valueListIndex < valueListListLength; ++valueListIndex) {
			TypeValueListListValueList valueList = customAuthValues.getValueListList().getValueList().get(valueListIndex);
			// A list with zero or several values has no single value to keep, so the whole
			// conversion fails with the list's index and ID in the message. If two lists share an
			// ID, the later one overwrites the earlier.
			if (valueList.getArraySize() != 1) {
				throw new ServiceException(
					"index=" + valueListIndex + "/id=" + valueList.getID() + "invalid value list size: " + valueList.getArraySize());
			}
			data.put(valueList.getID(), valueList.getValue().get(0)); 
		}
	}
	
	public String get(String key) {
		return data.get(key);
	}
	
	public static KMAuthData toAuthData(CmTypeCustomValue value) throws ServiceException {
		return new KMAuthData(value);
	}
}
