/*
 * Contract for opening an upload socket, reporting whether a connection exists, and giving a
 * device ID.
 */
package biz.brarorex.ricohmfd.remotelog.upload;

import java.io.IOException;
import java.net.Socket;

public interface RemoteLogConnection {

    Socket createSocket() throws IOException;

    public boolean isConnectionAvailable();

    public String getDeviceId();
}
