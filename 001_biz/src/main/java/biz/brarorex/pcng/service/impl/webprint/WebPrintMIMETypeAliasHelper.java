package biz.brarorex.pcng.service.impl.webprint;

import biz.brarorex.pcng.web.util.MimeTypeUtils;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

public class WebPrintMIMETypeAliasHelper {

    /**
     * Keys are the common names used by MimeTypeUtils and values are short aliases. Because this
     * is a bimap, each alias maps back to exactly one common name, so aliases must stay unique.
     */
    private static final ImmutableBiMap<String, String> mimeAliases = ImmutableBiMap.<String, String> builder()
            .put("Microsoft Excel", "ms-excel")
            .put("Microsoft PowerPoint", "ms-powerpoint")
            .put("Microsoft Word", "ms-word")
            .put("XPS", "xps")
            .put("PDF", "pdf")
            .put("Picture Files", "image")
            .build();

    private WebPrintMIMETypeAliasHelper() {
    }

    /**
     * Gets the alias for a MIME type, or null if no alias exists
     * @param mimeType The mime type
     */
    public static String getMIMEAliasFromMIMEType(String mimeType) {
        String commonName = MimeTypeUtils.getCommonNameFromMimeType(mimeType);
        // Returns null when MimeTypeUtils gives a common name that has no alias.
        return mimeAliases.get(commonName);
    }

    /**
     * Gets all of the MIME types underlying a MIME type alias
     * If not found it assumes the argument was a MIME type
     * @param mimeAlias A mime type alias, or mimetype
     */
    public static Set<String> getAllMIMETypesForAlias(String mimeAlias) {
        // An argument that is not a known alias comes back as a one-element set, so a plain MIME
        // type passes through unchanged.
        return Optional.ofNullable(mimeAliases.inverse().get(mimeAlias))
                .map(MimeTypeUtils::getMimeTypeStringsForCommonName)
                .orElse(Sets.newHashSet(mimeAlias));
    }

    public static Collection<String> getAllMimeTypesAliases() {
        return mimeAliases.values();
    }
}
