/*
 * Read-only pair of a list of ToshibaPastPrintEvent and an int highestId, constructible only
 * within this package. The list reference is stored and returned as given.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2.soap;

import java.util.List;

public class ToshibaJobLogResponse {

    private final List<ToshibaPastPrintEvent> pastPrintEvents;
    private final int highestId;

    ToshibaJobLogResponse(List<ToshibaPastPrintEvent> pastPrintEvents, int highestId) {
        this.pastPrintEvents = pastPrintEvents;
        this.highestId = highestId;
    }

    public List<ToshibaPastPrintEvent> getPastPrintEvents() {
        return pastPrintEvents;
    }

    public int getHighestId() {
        return highestId;
    }
}
