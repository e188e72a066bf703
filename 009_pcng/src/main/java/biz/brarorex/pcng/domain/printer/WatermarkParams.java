/*
 * Holds immutable watermark settings, and the constructor normalises input before storing it. The
 * text has each ';' and '=' replaced by ':' and is then cut to 256 characters, and both custom
 * offsets are clamped to -1000..1000 mm. toFormattedString turns the settings into
 * PrintEventResponse key/value pieces, adding the x/y offsets only when the position is CUSTOM.
 */
package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.event.PrintEventResponse;

import org.apache.commons.lang.StringUtils;

public class WatermarkParams {
    public static final int MAX_TEXT_LEN = 256;
    public static final int MIN_OVERRIDE_X_POSITION_MM = -1000;
    public static final int MIN_OVERRIDE_Y_POSITION_MM = -1000;
    public static final int MAX_OVERRIDE_X_POSITION_MM = 1000;
    public static final int MAX_OVERRIDE_Y_POSITION_MM = 1000;

    private final String _watermarkText;
    private final int _watermarkFontSize;
    private final WatermarkGrayLevelEnum _watermarkGrayLevel;
    private final WatermarkPositionEnum _watermarkPosition;
    private final int _watermarkPositionOverrideXmm;
    private final int _watermarkPositionOverrideYmm;

    public WatermarkParams() {
        // With null text, toFormattedString returns an empty string for these defaults.
        this(null, 0, null, null, 0, 0);
    }

    public WatermarkParams(String watermarkText, int watermarkFontSize,
                           WatermarkGrayLevelEnum watermarkGrayLevel, WatermarkPositionEnum watermarkPosition,
                           int watermarkPositionOverrideXmm, int watermarkPositionOverrideYmm) {
        // Filtering swaps one character for one, so it never changes the length, and the cut below
        // applies to the final text.
        String filtered = filterReservedCharacters(watermarkText);
        if (filtered != null){
            // For example, 300 characters become the first 256, while 10 characters stay
            // unchanged; null text skips this step and stays null.
            filtered = filtered.substring(0, Math.min(MAX_TEXT_LEN, filtered.length()));
        }
        _watermarkText = filtered;
        _watermarkFontSize = watermarkFontSize;
        _watermarkGrayLevel = watermarkGrayLevel;
        _watermarkPosition = watermarkPosition;
        // Offsets are clamped and stored even when the position is not CUSTOM.
        _watermarkPositionOverrideXmm = validateOverrideXmm(watermarkPositionOverrideXmm);
        _watermarkPositionOverrideYmm = validateOverrideYmm(watermarkPositionOverrideYmm);
    }

    public String getWatermarkText() {
        return _watermarkText;
    }

    public int getWatermarkFontSize() {
        return _watermarkFontSize;
    }

    public WatermarkGrayLevelEnum getWatermarkGrayLevel() {
        return _watermarkGrayLevel;
    }

    public WatermarkPositionEnum getWatermarkPosition() {
        return _watermarkPosition;
    }

    public int getWatermarkPositionOverrideXmm() {
        return _watermarkPositionOverrideXmm;
    }

    public int getWatermarkPositionOverrideYmm() {
        return _watermarkPositionOverrideYmm;
    }

    public static int validateOverrideXmm(int val) {
        // Clamps into range: 1500 becomes 1000, -2000 becomes -1000, and 50 stays 50.
        return Math.max(MIN_OVERRIDE_X_POSITION_MM, Math.min(MAX_OVERRIDE_X_POSITION_MM, val));
    }

    public static int validateOverrideYmm(int val) {
        return Math.max(MIN_OVERRIDE_Y_POSITION_MM, Math.min(MAX_OVERRIDE_Y_POSITION_MM, val));
    }

    /**
     * Replace instances of semi-colon and equals with a colon.
     */
    private static String filterReservedCharacters(String input) {
        if (input == null) {
            return null;
        }
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < input.length(); ++i) {
            char c = input.charAt(i);
            if (c == ';' || c == '=') {
                output.append(':');
            } else {
                output.append(c);
            }
        }
        return output.toString();
    }

    /**
     * Formats the watermark settings for a print event response; empty if there is no watermark text.
     */
    public String toFormattedString() {
        StringBuilder sb = new StringBuilder();
        // Null, empty or whitespace-only text yields an empty string and ignores every other
        // setting.
        if (!StringUtils.isBlank(getWatermarkText())) {
            sb.append(PrintEventResponse.getAsString("wm-text", getWatermarkText()))
                    .append(PrintEventResponse.getAsString("wm-font-size", Integer.valueOf(getWatermarkFontSize())))
                    .append(PrintEventResponse.getAsString("wm-gray-level", getWatermarkGrayLevel()))
                    .append(PrintEventResponse.getAsString("wm-position", getWatermarkPosition()));
            // The offsets are written only for CUSTOM positions, since other positions do not use
            // them.
            if (getWatermarkPosition() == WatermarkPositionEnum.CUSTOM) {
                sb.append(PrintEventResponse.getAsString("wm-pos-x", Integer.valueOf(getWatermarkPositionOverrideXmm())));
                sb.append(PrintEventResponse.getAsString("wm-pos-y", Integer.valueOf(getWatermarkPositionOverrideYmm())));
            }
        }
        return sb.toString();
    }

}
