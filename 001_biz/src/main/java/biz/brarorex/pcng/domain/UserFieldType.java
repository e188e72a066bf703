package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * An enumeration of the field types on a {@link User} object.
 */
public class UserFieldType
        extends LocalizedEnum {

    /**
     * Serialization id.
     */
    private static final long serialVersionUID = -1217105621850338360L;

    /**
     * Office user Type.
     */
    public static final UserFieldType OFFICE = new UserFieldType("OFFICE");

    /**
     * Department user type
     */
    public static final UserFieldType DEPARTMENT = new UserFieldType("DEPARTMENT");

    /**
     * Creates user type object of the specified name.
     *
     * @param name
     *            Name of the user type
     */
    private UserFieldType(String name) {
        // Only OFFICE and DEPARTMENT are ever created, because the constructor is private.
        super(name);
    }

    /**
     * Gets enumeration object by name. Note that the class cast is safe here since ALL of the instances of this class have been created
     * directly in this class.
     *
     * @param name
     *            Name of the user type
     * @return Object for the given name
     */
    public static UserFieldType getEnum(String name) {

        // The cast holds because every registered instance of this class is one of the constants
        // declared above.
        return (UserFieldType) LocalizedEnum.getEnum(
                UserFieldType.class,
                name);
    }

    /**
     * Gets the list of user type objects of this class.
     *
     * @return List of user type objects
     */
    public static List<UserFieldType> getEnumList() {

        return LocalizedEnum.getEnumList(UserFieldType.class);
    }
}
