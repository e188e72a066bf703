package biz.brarorex.pcng.common.release;

/**
 * Holds protocol constants only; the private constructor blocks instances.
 */
public final class ReleaseStationProtocol {
    public static final int PROTOCOL_VERSION = 2;

    /**
     * The release station protocol versions the server accepts; the release station sends 3.
     */
    public static final int[] SERVER_SUPPORTED_PROTOCOL_VERSIONS = { PROTOCOL_VERSION, 3 };

    public static final String CONFIG_FIELD_SSL_PORT = "sslPort";

    public static final String RELEASE_STATION_TYPE_GUI = "gui";
    public static final String RELEASE_STATION_TYPE_COMMAND_LINE = "commandLine";


    private ReleaseStationProtocol() { }
}
