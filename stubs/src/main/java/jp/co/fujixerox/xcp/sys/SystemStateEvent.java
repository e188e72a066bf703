// Stand-in for the vendor's jp.co.fujixerox.xcp.sys type SystemStateEvent, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.sys;

public class SystemStateEvent
{
    private int state;

    public SystemStateEvent()
    {
    }

    public int getState()
    {
        return state;
    }
}
