/*
 * Maps file extensions, MIME type strings and display names to shared MimeType records built once
 * from a fixed table. The static initializer feeds each record through add, which indexes it in
 * three maps, and every public lookup then only reads those maps. Extension lookups lower-case
 * their input, while MIME type and common name lookups match the exact string. Each lookup answers
 * null for anything not in the table.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.domain.MimeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public final class MimeTypeUtils {

	/**
	 * Keyed by the exact MIME string; a second record with the same string would replace the first
	 * here while still being appended to its common-name list.
	 */
	private static final Map<String, MimeType> MIME_TYPES_BY_MIME_TYPE = new HashMap<String, MimeType>();
	/**
	 * Several MIME types share one common name, so each name holds a list in registration order;
	 * "Microsoft Office Excel", for example, collects seven types, from vnd.ms-excel first to the
	 * spreadsheetml template last.
	 */
	private static final Map<String, List<MimeType>> MIME_TYPES_BY_COMMON_NAME = new HashMap<String, List<MimeType>>();
	/**
	 * Keys are the lower-case extensions from the table; an extension registered twice would point
	 * at the later record.
	 */
	private static final Map<String, MimeType> MIME_TYPES_BY_FILE_EXTENSION = new HashMap<String, MimeType>();
	
	static {
		add(new MimeType("application/msword", "Microsoft Office Word", new String[] { "doc", "dot" }));
		add(new MimeType("application/pdf", "PDF", new String[] { "pdf" }));
		add(new MimeType("application/vnd.adobe.air-application-installer-package+zip", "Adobe Air Application Installer Package", new String[] { "air" }));
		add(new MimeType("application/vnd.ms-excel", "Microsoft Office Excel", new String[] { "xls" }));
		add(new MimeType("application/vnd.ms-excel.addin.macroEnabled.12", "Microsoft Office Excel", new String[] { "xlam" }));
		add(new MimeType("application/vnd.ms-excel.sheet.binary.macroEnabled.12", "Microsoft Office Excel", new String[] { "xlsb" }));
		add(new MimeType("application/vnd.ms-excel.sheet.macroEnabled.12", "Microsoft Office Excel", new String[] { "xlsm" }));
		add(new MimeType("application/vnd.ms-excel.template.macroEnabled.12", "Microsoft Office Excel", new String[] { "xltm" }));
		add(new MimeType("application/vnd.ms-powerpoint", "Microsoft Office PowerPoint", new String[] { "pot", "pps", "ppt" }));
		add(new MimeType("application/vnd.ms-powerpoint.addin.macroEnabled.12", "Microsoft Office PowerPoint", new String[] { "ppam" }));
		add(new MimeType("application/vnd.ms-powerpoint.presentation.macroEnabled.12", "Microsoft Office PowerPoint", new String[] { "pptm" }));
		add(new MimeType("application/vnd.ms-powerpoint.slideshow.macroEnabled.12", "Microsoft Office PowerPoint", new String[] { "ppsm" }));
		add(new MimeType("application/vnd.ms-powerpoint.template.macroEnabled.12", "Microsoft Office PowerPoint", new String[] { "potm" }));
		add(new MimeType("application/vnd.ms-word.document.macroEnabled.12", "Microsoft Office Word", new String[] { "docm" }));
		add(new MimeType("application/vnd.ms-word.template.macroEnabled.12", "Microsoft Office Word", new String[] { "dotm" }));
		add(new MimeType("application/vnd.openxmlformats-officedocument.presentationml.presentation", "Microsoft Office PowerPoint", new String[] { "pptx" }));
		add(new MimeType("application/vnd.openxmlformats-officedocument.presentationml.slideshow", "Microsoft Office PowerPoint", new String[] { "ppsx" }));
		add(new MimeType("application/vnd.openxmlformats-officedocument.presentationml.template", "Microsoft Office PowerPoint", new String[] { "potx" }));
		add(new MimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "Microsoft Office Excel", new String[] { "xlsx" }));
		add(new MimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.template", "Microsoft Office Excel", new String[] { "xltx" }));
		add(new MimeType("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "Microsoft Office Word", new String[] { "docx" }));
		add(new MimeType("application/vnd.openxmlformats-officedocument.wordprocessingml.template", "Microsoft Office Word", new String[] { "dotx" }));
		add(new MimeType("application/vnd.ms-xpsdocument", "Microsoft XPS", new String[] { "xps" }));
		add(new MimeType("image/gif", "GIF", new String[] { "gif" }));
		add(new MimeType("image/jpeg", "JPEG", new String[] { "jpeg", "jpg" }));
		add(new MimeType("image/png", "PNG", new String[] { "png" }));
		add(new MimeType("image/svg+xml", "SVG", new String[] { "svg" }));
		add(new MimeType("image/tiff", "TIFF", new String[] { "tif", "tiff" }));
		add(new MimeType("text/css", "Cascading Style Sheets", new String[] { "css" }));
		add(new MimeType("text/html", "HyperText Markup Language", new String[] { "htm", "html" }));
	}

	private MimeTypeUtils() {
		super();
	}

	/**
	 * Indexes one record in all three maps; it is called only from the static block, so the maps
	 * are filled during class initialisation.
	 */
	private static void add(MimeType mimeType) {
		MIME_TYPES_BY_MIME_TYPE.put(mimeType.getMimeType(), mimeType);
	    // The list is created on the first record with a given common name, and the same list is
	    // extended for later ones.
	    List<MimeType> mimeTypesByCommonName = MIME_TYPES_BY_COMMON_NAME.get(mimeType.getCommonName());
	    if (mimeTypesByCommonName == null) {
	    	mimeTypesByCommonName = new ArrayList<MimeType>();
	    	MIME_TYPES_BY_COMMON_NAME.put(mimeType.getCommonName(), mimeTypesByCommonName);
	    }
	    mimeTypesByCommonName.add(mimeType);
	    final String[] fileExtensions = mimeType.getFileExtensions();
	    for (String fileExtension : fileExtensions) {
	    	MIME_TYPES_BY_FILE_EXTENSION.put(fileExtension, mimeType);
	    }
	}	
	
	/**
	 * The OpenDocument types, which are printed through OpenOffice.
	 */
	public static final Set<String> OPEN_OFFICE_MIME_TYPE = Set.of(
			"application/vnd.oasis.opendocument.text",
			"application/vnd.oasis.opendocument.spreadsheet",
			"application/vnd.oasis.opendocument.presentation",
			"application/vnd.oasis.opendocument.graphics");

	/**
	 * Returns null when the name has no dot, has an unlisted extension, or is null, since the
	 * derived key then misses the map.
	 */
	public static MimeType getMimeTypeFromFileName(String fileName) {
		return MIME_TYPES_BY_FILE_EXTENSION.get(getFileExtension(fileName));
	}

	public static String getMimeTypeStringFromFileName(String fileName) {
		final MimeType mt = getMimeTypeFromFileName(fileName);
		return mt == null ? null : mt.getMimeType();
	}

	public static MimeType getMimeTypeFromFileExtension(String fileExtension) {
		// Lower-cases so "PDF" and "pdf" both find the PDF record; a leading dot is not stripped,
		// so ".pdf" yields null.
		return MIME_TYPES_BY_FILE_EXTENSION.get(StringUtils.lowerCase(fileExtension));
	}

	/**
	 * Case-sensitive: the keys keep the table's casing, such as "macroEnabled", so
	 * "application/PDF" returns null.
	 */
	public static MimeType getMimeType(String mimeType) {
		return MIME_TYPES_BY_MIME_TYPE.get(mimeType);
	}

	public static MimeType pdfMimeType() {
		return getMimeType("application/pdf");
	}
	
	public static String getCommonNameFromFileName(String fileName) {
		final MimeType mt = MIME_TYPES_BY_FILE_EXTENSION.get(getFileExtension(fileName));
		return mt == null ? null :  mt.getCommonName();
	}	
		
	public static String getCommonNameFromMimeType(String mimeType) {
		final MimeType mt = MIME_TYPES_BY_MIME_TYPE.get(mimeType);		
		return mt == null ? null :  mt.getCommonName();
	}	
	
	public static String[] getFileExtensionsForMimeType(String mimeType) {
		final MimeType mt = MIME_TYPES_BY_MIME_TYPE.get(mimeType);		
		return mt == null ? null :  mt.getFileExtensions();
	}
	
	/**
	 * Builds a fresh list of MIME strings on each call, in registration order, so callers may
	 * change it without touching the shared map; null means the name is unknown.
	 */
	public static List<String> getMimeTypesForCommonName(String commonName) {
		final List<MimeType> mimeTypes = MIME_TYPES_BY_COMMON_NAME.get(commonName);
		
		if (mimeTypes == null) {
			return null;
		}
		
		final List<String> mimeTypeNames = new ArrayList<String>();
		for (MimeType mimeType : mimeTypes) {
	    	mimeTypeNames.add(mimeType.getMimeType());
	    }
		
		return mimeTypeNames;
	}
	
	/**
	 * The mime type strings of a common name as a set, or null for an unknown common name.
	 */
	public static Set<String> getMimeTypeStringsForCommonName(String commonName) {
		// The LinkedHashSet keeps the list's order.
		final List<String> mimeTypeNames = getMimeTypesForCommonName(commonName);
		return mimeTypeNames == null ? null : new LinkedHashSet<String>(mimeTypeNames);
	}

	/**
	 * Takes the text after the last dot and lower-cases it: "Report.Final.PDF" gives "pdf", a name
	 * without a dot gives "" which matches no key, and a null name gives null.
	 */
	private static String getFileExtension(String fileName) {
		return StringUtils.lowerCase(StringUtils.substringAfterLast(fileName, "."));
	}
}
