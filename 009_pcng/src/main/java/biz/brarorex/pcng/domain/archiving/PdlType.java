/*
 * Lists the page description languages with a display name and a lower-case file extension for
 * each, and maps either string back to a constant by a linear scan that returns null when nothing
 * matches.
 */
package biz.brarorex.pcng.domain.archiving;

import biz.brarorex.pcng.util.StringUtils;

import javax.annotation.CheckForNull;

public enum PdlType {
	EMF ("EMF", "emf"),
	PCL5 ("PCL5", "pcl5"),
	PCL6 ("PCL6", "pcl6"),
	PDF ("PDF", "pdf"),
	POSTSCRIPT ("PostScript", "ps"),
	XPS ("XPS", "xps");
	
	private final String _displayName;
	private final String _fileExtension;
	
	private PdlType(String displayName, String fileExtension) {
		_displayName = displayName;
		_fileExtension = fileExtension;
	}
	
	public String getDisplayName() {
		return _displayName;
	}
	
	public String getFileExtension() {
		return _fileExtension;
	}
	
	@CheckForNull
	public static PdlType valueOfDisplayName(String displayName) {
		for (PdlType value : values()) {
			if (value.getDisplayName().equals(displayName)) {
				return value;
			}
		}
		return null;
	}
	
	@CheckForNull
	public static PdlType valueOfFileExtension(String fileExtension) {
		// The argument goes through lowerCaseUS before an exact comparison with the stored
		// lower-case extensions.
		String fileExtensionLower = StringUtils.lowerCaseUS(fileExtension);
		for (PdlType value : values()) {
			if (value.getFileExtension().equals(fileExtensionLower)) {
				return value;
			}
		}
		return null;
	}
	
}
