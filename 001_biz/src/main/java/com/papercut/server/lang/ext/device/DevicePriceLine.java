package com.papercut.server.lang.ext.device;

import com.papercut.server.lang.PaperSizeEnum;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * One price line of a device that charges copies by price line (e.g. a copier controller): a paper size, colour or
 * grayscale, and simplex or duplex. The lines of a device are stored in its attributes "ext-device.price-line.N" as
 * "PAPER_SIZE,Y|N (grayscale),Y|N (duplex)".
 */
public class DevicePriceLine {

    private final int _lineNumber;
    private PaperSizeEnum _paperSize;
    private boolean _grayScale;
    private boolean _duplex;

    /**
     * A default line: the common sizes of the locale, each as grayscale simplex, grayscale duplex, colour simplex and
     * colour duplex, e.g. A4 for lines 0-3 and A3 for lines 4-7.
     */
    public DevicePriceLine(int lineNumber, Locale locale) {
        final List<PaperSizeEnum> sizes = PaperSizeEnum.getCommonSizesFor(locale);
        _lineNumber = lineNumber;
        _paperSize = sizes.get((lineNumber / 4) % sizes.size());
        _grayScale = (lineNumber / 2) % 2 == 0;
        _duplex = lineNumber % 2 == 1;
    }

    /**
     * A line read from its config value; a value that cannot be read gives the default line.
     */
    public DevicePriceLine(int lineNumber, String configLine, Locale locale) {
        this(lineNumber, locale);
        final String[] parts = StringUtils.split(configLine, ',');
        if (parts.length == 3) {
            final PaperSizeEnum paperSize = PaperSizeEnum.getEnum(parts[0].trim());
            if (paperSize != null) {
                _paperSize = paperSize;
                _grayScale = "Y".equalsIgnoreCase(parts[1].trim());
                _duplex = "Y".equalsIgnoreCase(parts[2].trim());
            }
        }
    }

    protected DevicePriceLine(int lineNumber, PaperSizeEnum paperSize, boolean grayScale, boolean duplex) {
        _lineNumber = lineNumber;
        _paperSize = paperSize;
        _grayScale = grayScale;
        _duplex = duplex;
    }

    /**
     * @return the config value of this line, see the class comment
     */
    public String saveToConfigLine() {
        return _paperSize.getName() + "," + (_grayScale ? "Y" : "N") + "," + (_duplex ? "Y" : "N");
    }

    /**
     * @return the zero-based number of the line
     */
    public int getLineNumber() {
        return _lineNumber;
    }

    public PaperSizeEnum getPaperSize() {
        return _paperSize;
    }

    public void setPaperSize(PaperSizeEnum paperSize) {
        _paperSize = paperSize;
    }

    public boolean isGrayScale() {
        return _grayScale;
    }

    public void setGrayScale(boolean grayScale) {
        _grayScale = grayScale;
    }

    public boolean isDuplex() {
        return _duplex;
    }

    public void setDuplex(boolean duplex) {
        _duplex = duplex;
    }
}
