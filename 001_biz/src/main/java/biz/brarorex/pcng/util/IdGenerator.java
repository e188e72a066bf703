package biz.brarorex.pcng.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Makes readable, unique-enough transaction ids: the current time in the given date pattern
 * followed by a zero-padded counter, e.g. "2403151207" for pattern "yyMMddHH" with 2 digits (the 7th id in that hour). The
 * counter starts again at 1 whenever the date part changes and wraps after the largest number
 * that fits in the digits.
 */
public class IdGenerator {

    private final String _datePattern;
    private final int _counterDigits;
    private final int _counterLimit;

    private String _lastDatePart = "";
    private int _counter;

    public IdGenerator(String datePattern, int counterDigits) {
        _datePattern = datePattern;
        _counterDigits = counterDigits;
        _counterLimit = (int) Math.pow(10, counterDigits);
    }

    public synchronized String nextId() {
        final String datePart = new SimpleDateFormat(_datePattern).format(new Date());
        if (!datePart.equals(_lastDatePart)) {
            _lastDatePart = datePart;
            _counter = 0;
        }
        _counter = (_counter + 1) % _counterLimit;
        return datePart + String.format("%0" + _counterDigits + "d", _counter);
    }
}
