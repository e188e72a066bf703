/*
 * Contract for a log source that writes into a supplied Writer between start and stop.
 */
package biz.brarorex.ricohmfd.remotelog;

import java.io.Writer;

public interface DeviceLogger {

    void start(Writer appendableForLogOutput);

    void stop();

}
