package com.papercut.server.lang;

/**
 * How strongly a scanned PDF is compressed. The value is the level stored with a scan action and
 * sent to document processing; 0 means no compression.
 */
public enum PdfCompressionLevelEnum {
    NONE(0),
    LOW(1),
    MEDIUM(2),
    HIGH(3);

    private final int value;

    PdfCompressionLevelEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return the constant with the given stored level
     * @throws IllegalArgumentException if no constant has that level
     */
    public static PdfCompressionLevelEnum valueOf(int value) {
        for (PdfCompressionLevelEnum level : values()) {
            if (level.value == value) {
                return level;
            }
        }
        throw new IllegalArgumentException("Unknown PDF compression level: " + value);
    }
}
