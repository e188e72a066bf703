/*
 * Pairs device document format names with the server file type each one yields. toString returns
 * the device name, so string concatenation writes that name. allFileTypes collects the distinct
 * types into a new set. PDF and PDFA1B both map to PDF, so four formats give three entries.
 */
package biz.brarorex.pcng.ext.device.xerox.eip2.scan;

import com.papercut.server.lang.scan.FileTypeEnum;

import java.util.HashSet;
import java.util.Set;

public enum STDocumentFormat
{
	TIFFV6("TIFFV6", FileTypeEnum.TIFF),
	PDF("PDF", FileTypeEnum.PDF),
	JFIFJPEG("JFIFJPEG", FileTypeEnum.JPEG),
	PDFA1B("PDFA1B", FileTypeEnum.PDF);

	final String formatValue;
	final FileTypeEnum fileType;

	STDocumentFormat(String formatValue, FileTypeEnum fileType) {
		this.formatValue = formatValue;
		this.fileType = fileType;
	}

	static Set<FileTypeEnum> allFileTypes() {
		Set<FileTypeEnum> allFileTypes = new HashSet<>();
		for (STDocumentFormat format : STDocumentFormat.values()) {
			allFileTypes.add(format.fileType);
		}

		return allFileTypes;
	}

	@Override
	public String toString() {
		return formatValue;
	}
}
