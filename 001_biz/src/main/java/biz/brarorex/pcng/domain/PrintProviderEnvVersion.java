/*
 * Each constant carries a minimum version, and supported(v) holds when v reaches it. For example,
 * CloudPrint accepts 10 and 11 but not 9.
 */
package biz.brarorex.pcng.domain;

public enum PrintProviderEnvVersion {
    CloudPrint(10);

    PrintProviderEnvVersion(int version) {
        _version = version;
    }

    public boolean supported(int version) {
        return (version >= _version);
    }

    public int getVersion() {
        return _version;
    }

    private final int _version;
}
