/*
 * Holds a fixed table from OCR language codes to English display names and answers lookups in both
 * directions. The table is filled once in a static initializer and never changed after. It is kept
 * sorted by code, so the two list getters return codes and names in matching positions.
 * Name-to-code lookup is a linear scan that needs the exact full display string.
 */
package biz.brarorex.pcng.service.scan.ocr;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

public final class OcrLanguages {
    /**
     * TreeMap orders keys by String natural order. For example "chi_sim" sorts before "chr"
     * because 'i' < 'r'. So values() follows the same code order as keySet().
     */
    private static final SortedMap<String, String> ocrLanguages = new TreeMap<>();
    static {
        ocrLanguages.put("afr", "Afrikaans");
        ocrLanguages.put("amh", "Amharic");
        ocrLanguages.put("ara", "Arabic");
        ocrLanguages.put("asm", "Assamese");
        ocrLanguages.put("aze", "Azerbaijani");
        ocrLanguages.put("bel", "Belarusian");
        ocrLanguages.put("ben", "Bengali");
        ocrLanguages.put("bod", "Tibetan");
        ocrLanguages.put("bos", "Bosnian");
        ocrLanguages.put("bre", "Breton");
        ocrLanguages.put("bul", "Bulgarian");
        // Names holding several variants, such as "Catalan; Valencian", are single strings, so
        // getLanguageCode matches only this whole text, not "Catalan" alone.
        ocrLanguages.put("cat", "Catalan; Valencian");
        ocrLanguages.put("ceb", "Cebuano");
        ocrLanguages.put("ces", "Czech");
        ocrLanguages.put("chi_sim", "Chinese - Simplified");
        ocrLanguages.put("chi_tra", "Chinese - Traditional");
        ocrLanguages.put("chr", "Cherokee");
        ocrLanguages.put("cos", "Corsican");
        ocrLanguages.put("cym", "Welsh");
        ocrLanguages.put("dan", "Danish");
        ocrLanguages.put("deu", "German");
        ocrLanguages.put("div", "Divehi, Dhivehi, Maldivian");
        ocrLanguages.put("dzo", "Dzongkha");
        ocrLanguages.put("ell", "Greek");
        ocrLanguages.put("eng", "English");
        ocrLanguages.put("epo", "Esperanto");
        ocrLanguages.put("est", "Estonian");
        ocrLanguages.put("eus", "Basque");
        ocrLanguages.put("fao", "Faroese");
        ocrLanguages.put("fas", "Persian");
        ocrLanguages.put("fil", "Filipino, Pilipino");
        ocrLanguages.put("fin", "Finnish");
        ocrLanguages.put("fra", "French");
        ocrLanguages.put("frk", "Frankish");
        ocrLanguages.put("fry", "Western Frisian");
        ocrLanguages.put("gla", "Gaelic, Scottish Gaelic");
        ocrLanguages.put("gle", "Irish");
        ocrLanguages.put("glg", "Galician");
        ocrLanguages.put("guj", "Gujarati");
        ocrLanguages.put("hat", "Haitian; Haitian Creole");
        ocrLanguages.put("heb", "Hebrew");
        ocrLanguages.put("hin", "Hindi");
        ocrLanguages.put("hrv", "Croatian");
        ocrLanguages.put("hun", "Hungarian");
        ocrLanguages.put("hye", "Armenian");
        ocrLanguages.put("iku", "Inuktitut");
        ocrLanguages.put("ind", "Indonesian");
        ocrLanguages.put("isl", "Icelandic");
        ocrLanguages.put("ita", "Italian");
        ocrLanguages.put("jav", "Javanese");
        ocrLanguages.put("jpn", "Japanese");
        ocrLanguages.put("kan", "Kannada");
        ocrLanguages.put("kat", "Georgian");
        ocrLanguages.put("kaz", "Kazakh");
        ocrLanguages.put("khm", "Central Khmer");
        ocrLanguages.put("kir", "Kirghiz; Kyrgyz");
        ocrLanguages.put("kmr", "Northern Kurdish");
        ocrLanguages.put("kor", "Korean");
        ocrLanguages.put("lao", "Lao");
        ocrLanguages.put("lat", "Latin");
        ocrLanguages.put("lav", "Latvian");
        ocrLanguages.put("lit", "Lithuanian");
        ocrLanguages.put("ltz", "Letzeburgesch, Luxembourgish");
        ocrLanguages.put("mal", "Malayalam");
        ocrLanguages.put("mar", "Marathi");
        ocrLanguages.put("mkd", "Macedonian");
        ocrLanguages.put("mlt", "Maltese");
        ocrLanguages.put("mon", "Mongolian");
        ocrLanguages.put("mri", "Maori");
        ocrLanguages.put("msa", "Malay");
        ocrLanguages.put("mya", "Burmese");
        ocrLanguages.put("nep", "Nepali");
        ocrLanguages.put("nld", "Dutch; Flemish");
        ocrLanguages.put("nor", "Norwegian");
        ocrLanguages.put("oci", "Occitan");
        ocrLanguages.put("ori", "Oriya");
        ocrLanguages.put("pan", "Panjabi; Punjabi");
        ocrLanguages.put("pol", "Polish");
        ocrLanguages.put("por", "Portuguese");
        ocrLanguages.put("pus", "Pushto; Pashto");
        ocrLanguages.put("que", "Quechua");
        ocrLanguages.put("ron", "Moldavian, Moldovan, Romanian");
        ocrLanguages.put("rus", "Russian");
        ocrLanguages.put("san", "Sanskrit");
        ocrLanguages.put("sin", "Sinhala; Sinhalese");
        ocrLanguages.put("slk", "Slovak");
        ocrLanguages.put("slv", "Slovenian");
        ocrLanguages.put("snd", "Sindhi");
        ocrLanguages.put("spa", "Spanish; Castilian");
        ocrLanguages.put("sqi", "Albanian");
        ocrLanguages.put("srp", "Serbian");
        ocrLanguages.put("sun", "Sundanese");
        ocrLanguages.put("swa", "Swahili");
        ocrLanguages.put("swe", "Swedish");
        ocrLanguages.put("syr", "Syriac");
        ocrLanguages.put("tam", "Tamil");
        ocrLanguages.put("tat", "Tatar");
        ocrLanguages.put("tel", "Telugu");
        ocrLanguages.put("tgk", "Tajik");
        ocrLanguages.put("tha", "Thai");
        ocrLanguages.put("tir", "Tigrinya");
        ocrLanguages.put("ton", "Tonga (Tonga Islands)");
        ocrLanguages.put("tur", "Turkish");
        ocrLanguages.put("uig", "Uighur, Uyghur");
        ocrLanguages.put("ukr", "Ukrainian");
        ocrLanguages.put("urd", "Urdu");
        ocrLanguages.put("uzb", "Uzbek");
        ocrLanguages.put("vie", "Vietnamese");
        ocrLanguages.put("yid", "Yiddish");
        ocrLanguages.put("yor", "Yoruba");
    }

    /**
     * The immutable copy keeps callers from altering the table. Index i here pairs with index i of
     * getLanguageDisplayNames, for example 0 gives "afr" and "Afrikaans".
     */
    public static List<String> getLanguageCodes() {
        return ImmutableList.copyOf(ocrLanguages.keySet());
    }

    /**
     * Ordered by code, not alphabetically by name. "Tibetan" (bod) comes before "Bosnian" (bos),
     * so sort separately if a name-ordered list is needed.
     */
    public static List<String> getLanguageDisplayNames() {
        return ImmutableList.copyOf(ocrLanguages.values());
    }

    /**
     * Returns null when no name matches, including for a null argument, since Objects.equals(null,
     * name) is false for every stored non-null name. All names in the table are distinct, so a
     * match gives exactly one code. The scan is linear in the table size.
     */
    @Nullable
    public static String getLanguageCode(final String displayName) {

        for (Map.Entry<String, String> entry: ocrLanguages.entrySet())
            if (Objects.equals(displayName, entry.getValue()))
                return entry.getKey();
        return null;
    }

    @Nullable
    public static String getLanguageDisplayName(String langCode) {
        // A missing code gives null. A null code makes TreeMap.get throw NullPointerException
        // under natural ordering instead of returning null.
        return ocrLanguages.get(langCode);
    }
}
