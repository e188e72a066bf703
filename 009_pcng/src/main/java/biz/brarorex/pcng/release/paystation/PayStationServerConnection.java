/*
 * Adds nothing to ServerConnection; its constructor passes host and SSL port through.
 */
package biz.brarorex.pcng.release.paystation;

public class PayStationServerConnection extends ServerConnection
{
    public PayStationServerConnection(String serverHostName, int sslPort)
    {
        super(serverHostName, sslPort);
    }

}
