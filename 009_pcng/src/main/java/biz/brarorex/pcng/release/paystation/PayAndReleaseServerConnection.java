/*
 * Adds the pay-and-release call to ServerConnection. It sends a job release together with the
 * payment denominations and target queues in one XML-RPC request, reusing the session and device
 * ids already set on the base connection.
 */
package biz.brarorex.pcng.release.paystation;

import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

public class PayAndReleaseServerConnection extends ServerConnection
{
    private static final String METHOD_RELEASE_RELEASE_STATION_JOB_WITH_PAYMENT = "api.releaseReleaseStationJobWithPayment";

    public PayAndReleaseServerConnection(String serverHostName, int sslPort)
    {
        super(serverHostName, sslPort);
    }

    public boolean releaseReleaseStationJobWithPayment(String userToCharge,
                                                       String printJobId,
                                                       double jobCost,
                                                       Vector<Vector<Object>> denominations,
                                                       List<String> requestedTargetQueues,
                                                       String comment)
    {
        // Parameters are positional, so their order must match the server method; a null user or
        // comment is sent as an empty string.
        Vector<Object> params = new Vector<Object>();
        params.add(getSessionId());
        params.add(getDeviceId());
        params.add(StringUtils.trimToEmpty(userToCharge));
        params.add(printJobId);
        params.add(Double.valueOf(jobCost));
        params.add(denominations);
        params.add(requestedTargetQueues);
        params.add(StringUtils.trimToEmpty(comment));
        // Failures surface as ServerConnectionException from execute; the server's Boolean reply
        // is returned unboxed.
        return ((Boolean) execute(METHOD_RELEASE_RELEASE_STATION_JOB_WITH_PAYMENT,
                                  params)).booleanValue();
    }
}
