/*
 * Offers six fixed charging intervals to a Tapestry property selection. Both the option and the
 * submitted value are the interval in seconds, and the label is a localized message in whole hours
 * or whole minutes. translateValue parses the submitted seconds string back into an Integer.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.util.Messages;

import java.util.Locale;

import org.apache.tapestry.form.IPropertySelectionModel;

/**
 * Offers the time intervals internet use is charged by. Each option is the interval in seconds
 * (an Integer), labelled in minutes or hours.
 */
public class TimeIntervalSelectionModel implements IPropertySelectionModel {

    private static final int[] INTERVAL_SECONDS = {60, 300, 600, 900, 1800, 3600};

    private final Locale _locale;

    public TimeIntervalSelectionModel(Locale locale) {
        _locale = locale;
    }

    @Override
    public int getOptionCount() {
        return INTERVAL_SECONDS.length;
    }

    @Override
    public Object getOption(int index) {
        return INTERVAL_SECONDS[index];
    }

    @Override
    public String getLabel(int index) {
        final int seconds = INTERVAL_SECONDS[index];
        // Only whole-hour intervals take the hours label, so 3600 gives "1". 1800 is not a
        // multiple of 3600, so it falls through to the minutes label as "30".
        if (seconds % 3600 == 0) {
            return Messages.getString(getClass(), _locale, "TimeIntervalSelectionModel.hours",
                    String.valueOf(seconds / 3600));
        }
        return Messages.getString(getClass(), _locale, "TimeIntervalSelectionModel.minutes",
                String.valueOf(seconds / 60));
    }

    @Override
    public String getValue(int index) {
        return String.valueOf(INTERVAL_SECONDS[index]);
    }

    @Override
    public Object translateValue(String value) {
        // A value that is not a decimal integer makes Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(value);
    }
}
