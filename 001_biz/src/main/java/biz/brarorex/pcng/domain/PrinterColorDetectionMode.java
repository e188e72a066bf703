/*
 * Declares three color detection modes, GRAYSCALE, COLOR_STANDARD and COLOR_PAGE_LEVEL, which are
 * the only instances because the constructor is private. getEnum resolves a name to one of them
 * through the LocalizedEnum lookup.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

public class PrinterColorDetectionMode extends LocalizedEnum {

    private static final long serialVersionUID = 3337681496751912253L;

    public static final PrinterColorDetectionMode GRAYSCALE = new PrinterColorDetectionMode("GRAYSCALE");
    public static final PrinterColorDetectionMode COLOR_STANDARD = new PrinterColorDetectionMode("COLOR_STANDARD");
    public static final PrinterColorDetectionMode COLOR_PAGE_LEVEL = new PrinterColorDetectionMode("COLOR_PAGE_LEVEL");

    private PrinterColorDetectionMode(String name) {
        super(name);
    }

    public static PrinterColorDetectionMode getEnum(String name) {
        return (PrinterColorDetectionMode) getEnum(PrinterColorDetectionMode.class, name);
    }
}
