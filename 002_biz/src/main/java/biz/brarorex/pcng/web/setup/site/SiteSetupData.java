/*
 * Mutable holder for the values the site setup wizard collects across its pages. Most getters and
 * setters pass fields straight through. Related servers are the exception: they are stored as a
 * list but read and written as a comma-separated string. isValid decides whether enough data is
 * present to run setup.
 */
package biz.brarorex.pcng.web.setup.site;

import biz.brarorex.pcng.web.setup.SetupData;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SiteSetupData extends SetupData {

    String _displayName;

    String _hostname;

    Integer _port;

    Integer _portSsl;

    String _username;

    String _password;

    Boolean _sslTrustAll;

    Boolean _moveDevices;

    /**
     * Empty by default, so getRelatedServers returns an empty string until a value is set.
     */
    List<String> _relatedServers = Collections.emptyList();

    public String getDisplayName() {
        return _displayName;
    }

    public void setDisplayName(String displayName) {
        this._displayName = displayName;
    }

    public String getHostname() {
        return _hostname;
    }

    public void setHostname(String hostname) {
        this._hostname = hostname;
    }

    public Integer getPort() {
        return _port;
    }

    public void setPort(Integer port) {
        this._port = port;
    }

    public Integer getPortSsl() {
        return _portSsl;
    }

    public void setPortSsl(Integer portSsl) {
        this._portSsl = portSsl;
    }

    public String getUsername() {
        return _username;
    }

    public void setUsername(String username) {
        this._username = username;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        this._password = password;
    }

    public Boolean getSslTrustAll() {
        return _sslTrustAll;
    }

    public void setSslTrustAll(Boolean sslTrustAll) {
        this._sslTrustAll = sslTrustAll;
    }

    public String getRelatedServers() {
        return Joiner.on(',').join(_relatedServers);
    }

    public void setRelatedServers(String relatedServers) {
        // Empty pieces are kept. Null or "" gives one empty element, which joins back to "", and
        // "a,,b" gives three elements.
        this._relatedServers = Splitter.on(',').splitToList(Strings.nullToEmpty(relatedServers));
    }

    public Boolean getMoveDevices() {
        return _moveDevices;
    }

    public void setMoveDevices(Boolean moveDevices) {
        this._moveDevices = moveDevices;
    }

    boolean isValid() {
        // True with a non-blank hostname and at least one port, or with a non-blank username and
        // password. With the default ports from createSetupData, the first half reduces to a
        // non-blank hostname.
        return (StringUtils.isNotBlank(getHostname()) && (getPort() != null || getPortSsl() != null)) || (StringUtils.isNotBlank(getUsername()) && StringUtils.isNotBlank(getPassword()));
    }
}
