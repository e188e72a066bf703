/*
 * Formats dates for CSV export cells with the pattern "yyyy-MM-dd HH:mm:ss.SSS", including
 * milliseconds, and returns null for a null date so the cell gets no value.
 */
package biz.brarorex.pcng.service.dataexport;

import biz.brarorex.pcng.util.Formatter;

import java.util.Date;

import javax.annotation.Nullable;

public class CSVDateFormatter {
    @Nullable
    static String getFormattedDate(final @Nullable Date date) {
        if (date == null) {
            return null;
        }
        return Formatter.formatDateOfPattern(date, "yyyy-MM-dd HH:mm:ss.SSS");
    }
}
