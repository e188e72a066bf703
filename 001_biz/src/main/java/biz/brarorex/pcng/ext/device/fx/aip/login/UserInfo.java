/*
 * Holds one user's name, display name, email, home directory and Profile in final fields set once
 * by the constructor and read back through getters; toString prints only the fields that are not
 * null.
 */
package biz.brarorex.pcng.ext.device.fx.aip.login;

public class UserInfo {

    private final String _name;
    private final String _displayName;
    private final String _email;
    private final String _homeDirectory;
    private final Profile _profile;


    /**
     * No argument is checked, so any field may be null; UserSession.fromJson passes null display
     * name, email or home directory when the JSON lacks those keys.
     */
    public UserInfo(String name, String displayName, String email, String homeDirectory, Profile profile) {
        _name = name;
        _displayName = displayName;
        _email = email;
        _homeDirectory = homeDirectory;
        _profile = profile;
    }

    public String getName() {
        return _name;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public String getEmail() {
        return _email;
    }

    public String getHomeDirectory() {
        return _homeDirectory;
    }


    public Profile getProfile() {
        return _profile;
    }


    @Override
    public String toString() {
        // Null fields are skipped, but the separator after a printed field stays when profile is
        // null, e.g. only name "a" gives "UserInfo [name=a, ]".
        StringBuilder sb = new StringBuilder();
        sb.append("UserInfo [");
        if (_name != null)
            sb.append("name=").append(_name).append(", ");
        if (_displayName != null)
            sb.append("displayName=").append(_displayName).append(", ");
        if (_email != null)
            sb.append("email=").append(_email).append(", ");
        if (_homeDirectory != null)
            sb.append("homeDirectory=").append(_homeDirectory).append(", ");
        if (_profile != null)
            sb.append("profile=").append(_profile);
        sb.append("]");
        return sb.toString();
    }
}
