/*
 * Maps numeric device paper-size codes to PaperSizeEnum values through a fixed six-entry table.
 */
package biz.brarorex.pcng.ext.device.konicaminolta3;

import com.papercut.server.lang.PaperSizeEnum;

import java.util.HashMap;
import java.util.Map;

public class PaperSizeMap {

	static Map<Integer, PaperSizeEnum> s_map = new HashMap<Integer, PaperSizeEnum>() {{
		put(0x0103, 	PaperSizeEnum.A3);
		put(0x0104, 	PaperSizeEnum.A4);
		put(0x0105, 	PaperSizeEnum.A5);
		put(0x0605, 	PaperSizeEnum.SIZE_11X17);
		put(0x060b, 	PaperSizeEnum.LEGAL);
		put(0x060f, 	PaperSizeEnum.LETTER);
	}};
	
	static PaperSizeEnum get(int code) {
		// Codes outside the table fall back to A4, never null; for example 0x060f gives LETTER and
		// 0x0000 gives A4.
		return s_map.containsKey(code) ? s_map.get(code) : PaperSizeEnum.A4;
	}
}
