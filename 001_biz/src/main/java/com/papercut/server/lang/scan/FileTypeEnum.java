package com.papercut.server.lang.scan;

import biz.brarorex.pcng.util.LocalizedEnum;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Output file type of a scan. Searchable PDF and DOCX are made on the server from a PDF scanned on
 * the device, so their MFD type is PDF.
 */
public class FileTypeEnum extends LocalizedEnum {

    private static final long serialVersionUID = 1L;

    private static final String MAPPING_KEY = "scan-file-type";

    public static final FileTypeEnum PDF = new FileTypeEnum("PDF", "pdf", null);
    public static final FileTypeEnum SEARCHABLE_PDF = new FileTypeEnum("SEARCHABLE_PDF", "pdf", PDF);
    public static final FileTypeEnum TIFF = new FileTypeEnum("TIFF", "tif", null);
    public static final FileTypeEnum JPEG = new FileTypeEnum("JPEG", "jpg", null);
    public static final FileTypeEnum DOCX = new FileTypeEnum("DOCX", "docx", PDF);

    private final String fileExtension;

    /**
     * The type the device scans to, or null when it is this type itself.
     */
    @Nullable
    private final FileTypeEnum mfdType;

    protected FileTypeEnum(String name, String fileExtension, @Nullable FileTypeEnum mfdType) {
        super(name);
        this.fileExtension = fileExtension;
        this.mfdType = mfdType;
    }

    public static String getMappingKey() {
        return MAPPING_KEY;
    }

    public static FileTypeEnum getEnum(String name) {
        return (FileTypeEnum) getEnum(FileTypeEnum.class, name);
    }

    public static List<FileTypeEnum> getEnumList() {
        return getEnumList(FileTypeEnum.class);
    }

    /**
     * @return the type the device produces for this type (derived, so not part of the written form)
     */
    @JsonIgnore
    public FileTypeEnum getMfdType() {
        return mfdType != null ? mfdType : this;
    }

    /**
     * @return true for the types made by OCR on the server from the scanned PDF
     */
    public boolean isOcrRequired() {
        return this == SEARCHABLE_PDF || this == DOCX;
    }

    public static boolean isValidFileType(@Nullable String fileType) {
        return find(fileType) != null;
    }

    /**
     * @return the file name extension (without the dot) for the type name, or the lower-cased name
     *         when the type is unknown
     */
    @Nullable
    public static String getFileExtensionForType(@Nullable String fileType) {
        FileTypeEnum type = find(fileType);
        if (type != null) {
            return type.fileExtension;
        }
        return fileType != null ? fileType.toLowerCase(Locale.ROOT) : null;
    }

    public static boolean isPdfOnMfd(@Nullable String fileType) {
        FileTypeEnum type = find(fileType);
        return type != null && type.getMfdType() == PDF;
    }

    public static boolean isTiffOnMfd(@Nullable String fileType) {
        FileTypeEnum type = find(fileType);
        return type != null && type.getMfdType() == TIFF;
    }

    /**
     * Type names from job settings are matched ignoring case.
     */
    @Nullable
    private static FileTypeEnum find(@Nullable String fileType) {
        return fileType != null ? getEnum(fileType.toUpperCase(Locale.ROOT)) : null;
    }

    @Override
    public String toString() {
        return getName();
    }
}
