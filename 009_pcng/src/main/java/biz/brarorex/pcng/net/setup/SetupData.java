/*
 * Carries the choices shared by the setup wizard pages: the provider configuration, the service
 * account user name and password, and a flag that records whether connection details were entered.
 * It is a plain mutable holder with no validation, so each field stays null or false until some
 * page sets it.
 */
package biz.brarorex.pcng.net.setup;

import biz.brarorex.pcng.net.NetProviderConfig;

public class SetupData {

    private NetProviderConfig _config;
    private String _serviceUserName;
    private String _servicePassword;

    private boolean _connectionDetailsSet;

    public NetProviderConfig getConfig() {
        return _config;
    }

    public void setConfig(NetProviderConfig config) {
        _config = config;
    }

    public String getServicePassword() {
        return _servicePassword;
    }

    public void setServicePassword(String servicePassword) {
        _servicePassword = servicePassword;
    }

    public String getServiceUserName() {
        return _serviceUserName;
    }

    public void setServiceUserName(String serviceUserName) {
        _serviceUserName = serviceUserName;
    }

    public boolean isConnectionDetailsSet() {
        return _connectionDetailsSet;
    }

    public void setConnectionDetailsSet(boolean connectionDetailsSet) {
        _connectionDetailsSet = connectionDetailsSet;
    }

}
