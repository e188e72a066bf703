/*
 * Maps the numeric card type codes that the device reports onto named constants, and any code not
 * listed falls back to Reserved.
 */
package biz.brarorex.pcng.ext.device.konicaminolta3;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

enum KMCardType {
	TypeA(1), Mifare(2), LEGIC(3), FeliCa_IDm(4), FeliCa_SSFC(5), FeliCa_FCF_General(6), Felica_FCF_Camps(7), HID_Prox(8),
	HID_IClass(9), Contact_Card_CAC(10), Contact_Card_PIV(11), Felica_Private_Card(12),
	Reserved;

	private static final Map<Integer, KMCardType> _lookup = new HashMap<Integer, KMCardType>(KMCardType.values().length);

	static {
		// Filled once when the class loads, from each constant's code to that constant.
		for (KMCardType s : EnumSet.allOf(KMCardType.class))
			_lookup.put(s._type, s);
	}

	/**
	 * Stays 0 for Reserved, because Reserved is built by the no-argument constructor, so a code of
	 * 0 also maps to Reserved.
	 */
	private int _type;

	private KMCardType() {
	}

	private KMCardType(int type) {
		this._type = type;
	}

	public static KMCardType valueOf(int type) {
		// For example, 8 gives HID_Prox, while 13 or -1 gives Reserved.
		return _lookup.containsKey(type) ? _lookup.get(type) : KMCardType.Reserved;
	}
}
