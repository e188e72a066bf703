/*
 * Builds the body of a DeactivateLock command, carrying the URL that receives the job-finish
 * acknowledgement, inserted as given.
 */
package biz.brarorex.pcng.ext.device.brother;

public class DeactivateLock extends SerioCommand {

    private final String _finURL;

    public DeactivateLock(String finURL) {
        this._finURL = finURL;
    }

    @Override
    public String getBody() {
        StringBuilder str = new StringBuilder();

        str.append("<DeactivateLock>\n");

        str.append("<JobFinAckUrl>" + _finURL + "</JobFinAckUrl>\n");

        str.append("</DeactivateLock>\n");

        return str.toString();
    }
}
