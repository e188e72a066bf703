/*
 * Builds the body of a GetLastUserLog command, carrying the job-finish acknowledgement URL,
 * inserted as given.
 */
package biz.brarorex.pcng.ext.device.brother;

public class GetLastUserLogCommand extends SerioCommand {

    private final String _finURL;

    public GetLastUserLogCommand(String finURL) {
        this._finURL = finURL;
    }

    @Override
    public String getBody() {
        StringBuilder str = new StringBuilder();

        str.append("<GetLastUserLog>\n");

        str.append("<JobFinAckUrl>" + _finURL + "</JobFinAckUrl>\n");

        str.append("</GetLastUserLog>\n");

        return str.toString();
    }
}
