// Stand-in for the vendor's jp.co.fujixerox.xcp.security.auth.login type ConfigurationSpi, which no package registry serves.
// It holds only the members this project calls: a plug-in's login configuration, which the
// platform hands to JAAS as a javax.security.auth.login.Configuration.

package jp.co.fujixerox.xcp.security.auth.login;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public abstract class ConfigurationSpi
{

    public ConfigurationSpi()
    {
    }

    protected abstract AppConfigurationEntry[] engineGetAppConfigurationEntry(String appName);

    /**
     * This configuration in the form JAAS reads (e.g. for a LoginContext).
     */
    public final Configuration toConfiguration()
    {
        return new Configuration()
        {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String appName)
            {
                return engineGetAppConfigurationEntry(appName);
            }
        };
    }
}
