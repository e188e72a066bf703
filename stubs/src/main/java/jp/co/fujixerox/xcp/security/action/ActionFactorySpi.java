// Stand-in for the vendor's jp.co.fujixerox.xcp.security.action type ActionFactorySpi, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.security.action;

public interface ActionFactorySpi
{
}
