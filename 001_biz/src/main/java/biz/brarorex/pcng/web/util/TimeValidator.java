/*
 * Parses typed "H:mm" or "H:mm:ss" text into a Date on the current day, and formats such Dates
 * back as text. toObject records in a shared flag whether seconds were typed, and toString reads
 * that flag to pick its pattern, so the display follows the last parsed input.
 */
package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.util.Messages;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.valid.ValidatorException;

public class TimeValidator extends DoubleValidator {
    /**
     * When true, a time typed without seconds stands for the end of that minute rather than its
     * start.
     */
    private boolean _maximize;
    private boolean _displaySeconds;

    /*
     * (non-Javadoc)
     *
     * @see biz.brarorex.pcng.web.util.DoubleValidator#toObject(org.apache.tapestry.form.IFormComponent,
     * java.lang.String)
     */
    @Override
    public Object toObject(final IFormComponent field, final String input) throws ValidatorException {

        if (StringUtils.isBlank(input)) {
            // Blank input clears the seconds flag, so the field is later shown in the short form.
            setDisplaySeconds(false);
            return null; // nothing in, nothing out
        }

        // Holds the current date and zone; only the time fields are overwritten below.
        Calendar c = Calendar.getInstance();

        // One or two hour digits, two minute digits and optional seconds; matches() needs the
        // whole input to fit this pattern.
        Pattern p = Pattern.compile("(\\d{1,2}):(\\d\\d)(?::(\\d\\d))?");
        Matcher m = p.matcher(input);

        int hours = 0;
        int minutes = 0;
        // With maximize set, "9:30" gives 09:30:59.999, while "9:30:15" gives 09:30:15.999,
        // because only the seconds are replaced.
        int seconds = isMaximize() ? 59 : 0;
        int milliseconds = isMaximize() ? 999 : 0;

        try {
            // a failed match makes group() throw, which is reported as an invalid time
            m.matches();
            hours = Integer.parseInt(m.group(1));
            minutes = Integer.parseInt(m.group(2));
            if (m.group(3) == null) {
                setDisplaySeconds(false);
            } else {
                seconds = Integer.parseInt(m.group(3));
                setDisplaySeconds(true);
            }
        } catch (Exception e) {
            // Any parse failure, including a number too large for int, becomes the same localized
            // invalid-time message.
            String msg = Messages.getString(getClass(), "TimeValidator.invalid-time", new String[0]);
            throw new ValidatorException(msg);
        }

        c.set(Calendar.HOUR_OF_DAY, hours);
        c.set(Calendar.MINUTE, minutes);
        c.set(Calendar.SECOND, seconds);
        c.set(Calendar.MILLISECOND, milliseconds);

        return c.getTime();
    }

    /*
     * (non-Javadoc)
     *
     * @see biz.brarorex.pcng.web.util.DoubleValidator#toString(org.apache.tapestry.form.IFormComponent,
     * java.lang.Object)
     */
    @Override
    public String toString(final IFormComponent field, final Object value) {

        if (value == null) {
            return "";
        }

        // Formats with Locale.US and two-digit hours, so "9:30" parsed earlier shows as "09:30".
        String format = isDisplaySeconds() ? "HH:mm:ss" : "HH:mm";
        DateFormat df = new SimpleDateFormat(format, Locale.US);
        return df.format((Date) value);
    }

    public boolean isMaximize() {
        return _maximize;
    }

    public void setMaximize(final boolean maximize) {
        _maximize = maximize;
    }

    public boolean isDisplaySeconds() {
        return _displaySeconds;
    }

    public void setDisplaySeconds(final boolean displaySeconds) {
        _displaySeconds = displaySeconds;
    }
}
