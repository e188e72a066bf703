/*
 * Pairs each wire-format string with the PaperCut file type it produces; toString yields the wire
 * string, and allFileTypes gathers the file types the formats cover.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import com.papercut.server.lang.scan.FileTypeEnum;

import java.util.HashSet;
import java.util.Set;

public enum STDocumentFormat {

    TIFFV6("TIFFV6", FileTypeEnum.TIFF),

    PDF("PDF", FileTypeEnum.PDF),

    JFIFJPEG("JFIFJPEG", FileTypeEnum.JPEG),

    PDFA1B("PDFA1B", FileTypeEnum.PDF);

    final String formatValue;
    final FileTypeEnum fileType;

    STDocumentFormat(final String formatValue, final FileTypeEnum fileType) {
        this.formatValue = formatValue;
        this.fileType = fileType;
    }

    @Override
    public String toString() {
        return formatValue;
    }

    /**
     * Returns a new set on each call; PDF and PDFA1B share one file type, so the four formats
     * yield three entries.
     */
    static Set<FileTypeEnum> allFileTypes() {
        final Set<FileTypeEnum> allFileTypes = new HashSet<>();
        for (final STDocumentFormat format : values()) {
            allFileTypes.add(format.fileType);
        }
        return allFileTypes;
    }

}
