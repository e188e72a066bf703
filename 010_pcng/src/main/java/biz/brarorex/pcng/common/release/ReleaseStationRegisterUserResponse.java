package biz.brarorex.pcng.common.release;

import java.util.Hashtable;

import javax.annotation.Nullable;

/**
 * The server's answer to a card self-registration at a release station: a status code ("SUCCESS"
 * or an error code such as "INVALID_CARD_NO") and the new user's name. Exchanged as a Hashtable
 * keyed by the FIELD_ names.
 */
public class ReleaseStationRegisterUserResponse {

    private static final String FIELD_STATUS_CODE = "statusCode";
    private static final String FIELD_USERNAME = "username";

    private final String _statusCode;
    @Nullable
    private final String _username;

    public ReleaseStationRegisterUserResponse(final String statusCode, @Nullable final String username) {
        _statusCode = statusCode;
        _username = username;
    }

    public static ReleaseStationRegisterUserResponse createFromRPCData(final Hashtable<String, Object> data) {
        return new ReleaseStationRegisterUserResponse((String) data.get(FIELD_STATUS_CODE),
                (String) data.get(FIELD_USERNAME));
    }

    /**
     * A null username is left out, as a Hashtable cannot hold it.
     */
    public Hashtable<String, Object> saveToHashtable() {
        final Hashtable<String, Object> data = new Hashtable<>(2);
        data.put(FIELD_STATUS_CODE, _statusCode);
        if (_username != null) {
            data.put(FIELD_USERNAME, _username);
        }
        return data;
    }

    public String getStatusCode() {
        return _statusCode;
    }
}
