/*
 * Translates device paper size names such as "na_letter_8.5x11in" into PaperSizeEnum constants
 * through a table filled once during class initialization. Sizes without a dedicated constant are
 * resolved from their dimensions by findMatchingSize at load time. get never returns null, because
 * unknown names fall back to CUSTOM.
 */
package biz.brarorex.pcng.ext.device.hp;

import biz.brarorex.pcng.util.UnitConverter;

import com.google.common.collect.Maps;
import com.papercut.server.lang.PaperSizeEnum;

import java.util.Map;
import java.util.Set;

/**
 * Mapping of well-known paper size labels to {@link PaperSizeEnum} constants
 */
final class PaperSizeMap {

    /**
     * Written only by the static block. Each key carries a size name, then its width and height
     * with the unit.
     */
    private static final Map<String, PaperSizeEnum> MAP = Maps.newHashMap();

    static {
        // ISO A & B
        MAP.put("iso_a3_297x420mm", PaperSizeEnum.A3);
        MAP.put("iso_a4_210x297mm", PaperSizeEnum.A4);
        MAP.put("iso_a5_148x210mm", PaperSizeEnum.A5);
        MAP.put("iso_a6_105x148mm", PaperSizeEnum.A6);
        MAP.put("iso_b5_176x250mm", PaperSizeEnum.B5);

        // ISO envelopes
        MAP.put("iso_c5_162x229mm", PaperSizeEnum.C5);
        MAP.put("iso_dl_110x220mm", PaperSizeEnum.ENVELOPE_DL);

        // ISO SRA3
        MAP.put("iso_sra3_320x450mm", PaperSizeEnum.SRA3);

        // JIS
        MAP.put("jis_b4_257x364mm", PaperSizeEnum.JIS_B4);
        MAP.put("jis_b5_182x257mm", PaperSizeEnum.JIS_B5);
        // Resolved from millimetre dimensions instead of a named constant, passing width before
        // height as in the label.
        MAP.put("jis_b6_128x182mm", PaperSizeEnum.findMatchingSize(128.0, 182.0));

        // Japanese
        MAP.put("jpn_oufuku_148x200mm", PaperSizeEnum.findMatchingSize(148.0, 200.0));

        // North American
        MAP.put("na_5x7_5x7in", PaperSizeEnum.findMatchingSize(
                UnitConverter.inchesToMM(5.0),
                UnitConverter.inchesToMM(7.0)));
        MAP.put("na_executive_7.25x10.5in", PaperSizeEnum.EXECUTIVE);
        MAP.put("na_foolscap_8.5x13in", PaperSizeEnum.FOOLSCAP);
        // Inch dimensions are converted to millimetres before matching, the unit the JIS and
        // Japanese entries pass directly.
        MAP.put("na_index-3x5_3x5in", PaperSizeEnum.findMatchingSize(
                UnitConverter.inchesToMM(3.0),
                UnitConverter.inchesToMM(5.0)));
        MAP.put("na_index-4x6_4x6in", PaperSizeEnum.findMatchingSize(
                UnitConverter.inchesToMM(4.0),
                UnitConverter.inchesToMM(6.0)));
        MAP.put("na_index-5x8_5x8in", PaperSizeEnum.findMatchingSize(
                UnitConverter.inchesToMM(5.0),
                UnitConverter.inchesToMM(8.0)));
        // Invoice, 5.5 by 8.5 inches, shares the STATEMENT constant.
        MAP.put("na_invoice_5.5x8.5in", PaperSizeEnum.STATEMENT);
        MAP.put("na_ledger_11x17in", PaperSizeEnum.SIZE_11X17);
        MAP.put("na_legal_8.5x14in", PaperSizeEnum.LEGAL);
        MAP.put("na_letter_8.5x11in", PaperSizeEnum.LETTER);

        // North American envelopes
        MAP.put("na_monarch_3.875x7.5in", PaperSizeEnum.findMatchingSize(
                UnitConverter.inchesToMM(3.875), UnitConverter.inchesToMM(7.5)));
        MAP.put("na_number-10_4.125x9.5in", PaperSizeEnum.ENVELOPE_10);
        MAP.put("na_number-9_3.875x8.875in", PaperSizeEnum.findMatchingSize(
                UnitConverter.inchesToMM(3.875), UnitConverter.inchesToMM(8.875)));
    }

    private PaperSizeMap() {
    }

    /**
     * Exact, case-sensitive lookup. An unknown or null name, or a key whose stored value is null,
     * yields CUSTOM.
     */
    public static PaperSizeEnum get(String hpName) {
        PaperSizeEnum size = MAP.get(hpName);
        if (size == null) {
            size = PaperSizeEnum.CUSTOM;
        }
        return size;
    }

    /**
     * Returns the backing HashMap's own entry view, not a copy. Iteration order is therefore
     * unspecified, and edits made through it change what get returns.
     */
    public static Set<Map.Entry<String, PaperSizeEnum>> entries() {
        return MAP.entrySet();
    }
}
