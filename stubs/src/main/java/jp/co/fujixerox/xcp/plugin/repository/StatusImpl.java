// Stand-in for the vendor's jp.co.fujixerox.xcp.plugin.repository type StatusImpl, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.plugin.repository;

public class StatusImpl
{

    public StatusImpl()
    {
    }
}
