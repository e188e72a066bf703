// Stand-in for the vendor's jp.co.fujixerox.xcp.smartcardio type ResponseAPDU, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.smartcardio;

public class ResponseAPDU
{

    public ResponseAPDU()
    {
    }
}
