/*
 * Translates HP paper size names, which carry their dimensions, to PaperSizeEnum values through
 * one static table filled when the class loads. Sizes with a dedicated constant are mapped to it
 * directly, while the rest are resolved by their width and height in millimetres. Looking up a
 * name that is not in the table falls back to CUSTOM.
 */
package biz.brarorex.pcng.ext.device.hp;

import biz.brarorex.pcng.domain.printer.PaperSizeEnum;
import biz.brarorex.pcng.util.UnitConverter;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

/**
 * Handles the mapping between PaperCut and HP paper sizes.
 */
final class PaperSizeMap {
  /**
   * Filled only in the static block and not changed afterwards by this class.
   */
  private static final Map<String, PaperSizeEnum> MAP = Maps.newHashMap();
  
  static {
    MAP.put("iso_a3_297x420mm", PaperSizeEnum.A3);
    MAP.put("iso_a4_210x297mm", PaperSizeEnum.A4);
    MAP.put("iso_a5_148x210mm", PaperSizeEnum.A5);
    MAP.put("iso_a6_105x148mm", PaperSizeEnum.A6);
    MAP.put("iso_b5_176x250mm", PaperSizeEnum.B5);
    MAP.put("iso_c5_162x229mm", PaperSizeEnum.C5);
    MAP.put("iso_dl_110x220mm", PaperSizeEnum.ENVELOPE_DL);
    MAP.put("iso_sra3_320x450mm", PaperSizeEnum.SRA3);
    MAP.put("jis_b4_257x364mm", PaperSizeEnum.JIS_B4);
    MAP.put("jis_b5_182x257mm", PaperSizeEnum.JIS_B5);
    
    // No named constant is used here; the size is resolved from its millimetre dimensions, 128 by
    // 182 for this one.
    MAP.put("jis_b6_128x182mm", PaperSizeEnum.findMatchingSize(128d, 182d));
    MAP.put("jpn_oufuku_148x200mm", PaperSizeEnum.findMatchingSize(148d, 200d));
    
    // Inch sizes are converted to millimetres before matching, since findMatchingSize is given
    // millimetres everywhere in this table.
    MAP.put("na_5x7_5x7in", PaperSizeEnum.findMatchingSize(UnitConverter.inchesToMM(5d), UnitConverter.inchesToMM(7d)));
    MAP.put("na_executive_7.25x10.5in", PaperSizeEnum.EXECUTIVE);
    MAP.put("na_foolscap_8.5x13in", PaperSizeEnum.FOOLSCAP);
    MAP.put("na_index-3x5_3x5in", PaperSizeEnum.findMatchingSize(UnitConverter.inchesToMM(3d), UnitConverter.inchesToMM(5d)));
    MAP.put("na_index-4x6_4x6in", PaperSizeEnum.findMatchingSize(UnitConverter.inchesToMM(4d), UnitConverter.inchesToMM(6d)));
    MAP.put("na_index-5x8_5x8in", PaperSizeEnum.findMatchingSize(UnitConverter.inchesToMM(5d), UnitConverter.inchesToMM(8d)));
    MAP.put("na_invoice_5.5x8.5in", PaperSizeEnum.STATEMENT);
    MAP.put("na_ledger_11x17in", PaperSizeEnum.SIZE_11X17);
    MAP.put("na_legal_8.5x14in", PaperSizeEnum.LEGAL);
    MAP.put("na_letter_8.5x11in", PaperSizeEnum.LETTER);
    MAP.put("na_monarch_3.875x7.5in", PaperSizeEnum.findMatchingSize(UnitConverter.inchesToMM(3.875d), UnitConverter.inchesToMM(7.5d)));
    MAP.put("na_number-10_4.125x9.5in", PaperSizeEnum.ENVELOPE_10);
    MAP.put("na_number-9_3.875x8.875in", PaperSizeEnum.findMatchingSize(UnitConverter.inchesToMM(3.875d), UnitConverter.inchesToMM(8.875d)));
  }
  
  private PaperSizeMap() {
  }
  
  /**
   * Any name missing from the table, including null, yields CUSTOM rather than null; for example,
   * na_letter_8.5x11in gives LETTER and an unknown name gives CUSTOM.
   */
  public static PaperSizeEnum get(String hpName) {
    PaperSizeEnum size = MAP.get(hpName);
    if(size == null) {
      size = PaperSizeEnum.CUSTOM;
    }
    return size;
  }
  
  /**
   * Returns the map's live entry set, not a copy.
   */
  public static Set<Map.Entry<String, PaperSizeEnum>> entries() {
    return MAP.entrySet();
  }
}
