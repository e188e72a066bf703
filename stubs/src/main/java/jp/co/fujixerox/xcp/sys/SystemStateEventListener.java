// Stand-in for the vendor's jp.co.fujixerox.xcp.sys type SystemStateEventListener, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.sys;

public interface SystemStateEventListener
{
    void onSystemStateChanged(SystemStateEvent event);
}
