/*
 * Maps each supported page description language to a display name and a lowercase file extension,
 * and resolves either string back to its constant by a linear scan over values(), returning null
 * when nothing matches.
 */
package biz.brarorex.pcng.domain.archiving;

import biz.brarorex.pcng.util.StringUtils;

import javax.annotation.Nullable;

public enum PdlType {
    EMF("EMF", "emf"),
    PCL5("PCL5", "pcl5"),
    PCL6("PCL6", "pcl6"),
    PDF("PDF", "pdf"),
    POSTSCRIPT("PostScript", "ps"),
    XPS("XPS", "xps");

    private final String _displayName;
    private final String _fileExtension;

    PdlType(String displayName, String fileExtension) {
        _displayName = displayName;
        _fileExtension = fileExtension;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public String getFileExtension() {
        return _fileExtension;
    }

    @Nullable
    public static PdlType valueOfDisplayName(String displayName) {
        for (PdlType value : values()) {
            // Exact, case-sensitive comparison: "Postscript" finds nothing, only "PostScript"
            // matches.
            if(value.getDisplayName().equals(displayName)) {
                return value;
            }
        }
        return null;
    }

    @Nullable
    public static PdlType valueOfFileExtension(String fileExtension) {
        // Input goes through lowerCaseUS before comparing, because every stored extension is
        // lowercase.
        String fileExtensionLower = StringUtils.lowerCaseUS(fileExtension);
        for (PdlType value : values()) {
            if(value.getFileExtension().equals(fileExtensionLower)) {
                return value;
            }
        }
        return null;
    }
}
