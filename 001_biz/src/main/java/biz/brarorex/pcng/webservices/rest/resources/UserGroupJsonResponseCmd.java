package biz.brarorex.pcng.webservices.rest.resources;

/**
 * One user or group found by the user/group search: its id, type (user or group), the type's
 * localized label and a description (user name and full name, or the group's display name).
 */
public class UserGroupJsonResponseCmd {

    private final long id;
    private final String type;
    private final String typeLabel;
    private final String description;

    public UserGroupJsonResponseCmd(long id, String type, String typeLabel, String description) {
        this.id = id;
        this.type = type;
        this.typeLabel = typeLabel;
        this.description = description;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    public String getDescription() {
        return description;
    }
}
