// Stand-in for the vendor's jp.co.fujixerox.xcp.security.auth.login type ConfigurationSpi, which no package registry serves.
// It holds only the members this project calls.

package jp.co.fujixerox.xcp.security.auth.login;

public class ConfigurationSpi
{

    public ConfigurationSpi()
    {
    }
}
