/*
 * Translates between document MIME types and short aliases such as "pdf" by way of a common name.
 * MimeTypeUtils maps a MIME type to a common name and back, and a fixed table maps each common
 * name to its alias.
 */
package biz.brarorex.pcng.service.impl.webprint;

import biz.brarorex.pcng.web.util.MimeTypeUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Common MIME types supported by Office/PDF and their aliases for PaperCut.
 */
public class WebPrintMIMETypeAliasHelper {

    /**
     * Keyed by common name and valued by alias. It is filled once in the static block and only
     * read afterwards. The five aliases are distinct, so a reverse lookup finds at most one entry.
     */
    private static final Map<String, String> _mimeAliases = new ConcurrentHashMap<String, String>();

    static {
        _mimeAliases.put("Microsoft Office Excel", "ms-excel");
        _mimeAliases.put("Microsoft Office PowerPoint", "ms-powerpoint");
        _mimeAliases.put("Microsoft Office Word", "ms-word");
        _mimeAliases.put("Microsoft XPS", "xps");
        _mimeAliases.put("PDF", "pdf");
    }

    public static String getMIMEAliasFromMIMEType(String mimeType) {
        String commonName = MimeTypeUtils.getCommonNameFromMimeType(mimeType);
        return _mimeAliases.get(commonName);
    }

    public static boolean isMIMEAlias(String mimeType) {
        return _mimeAliases.values().contains(mimeType);
    }

    public static List<String> getAllMIMETypesForAlias(String mimeAlias) {
        for (Map.Entry<String, String> e : _mimeAliases.entrySet()) {
            if (e.getValue().equals(mimeAlias)) {
                String commonName = e.getKey();

                return MimeTypeUtils.getMimeTypesForCommonName(commonName);
            }
        }

        return null;
    }

}
