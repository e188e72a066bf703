/*
 * Declares three detection settings, GRAYSCALE, COLOR_STANDARD and COLOR_PAGE_LEVEL. The private
 * constructor allows no others, and getEnum looks one up by name through the LocalizedEnum base
 * and casts it back.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

public class PrinterColorDetectionMode extends LocalizedEnum
{
    public static final PrinterColorDetectionMode GRAYSCALE        = new PrinterColorDetectionMode("GRAYSCALE");
    public static final PrinterColorDetectionMode COLOR_STANDARD   = new PrinterColorDetectionMode("COLOR_STANDARD");
    public static final PrinterColorDetectionMode COLOR_PAGE_LEVEL = new PrinterColorDetectionMode("COLOR_PAGE_LEVEL");

    private PrinterColorDetectionMode(String name)
    {
        super(name);
    }

    public static PrinterColorDetectionMode getEnum(String name)
    {
        return (PrinterColorDetectionMode)getEnum(PrinterColorDetectionMode.class, name);
    }
}
