// Stand-in for the vendor's jp.co.fujixerox.xcp.plugin.repository type StatusImpl, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.plugin.repository;

public class StatusImpl
{
    private final String pluginId;
    private final int code;
    private final String message;
    private final Throwable exception;

    public StatusImpl(String arg0, int arg1, String arg2, Throwable arg3)
    {
        this.pluginId = arg0;
        this.code = arg1;
        this.message = arg2;
        this.exception = arg3;
    }

    @Override
    public String toString()
    {
        return pluginId + ": " + code + " " + message + (exception != null ? " (" + exception + ")" : "");
    }
}
