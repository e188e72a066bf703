/*
 * Localized enumeration of three schemes. Each carries two flags: whether an unknown user gets a
 * user record created, and whether that user may use the system. Static helpers look a constant up
 * by name, list the constants or iterate over them, each passing this class as the lookup key.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.Iterator;
import java.util.List;

public class NewUserManagementSchemeEnum extends LocalizedEnum {


    // management scheme when a new unknown user starts to use the system
    public static final NewUserManagementSchemeEnum CREATE = new NewUserManagementSchemeEnum("CREATE", true, true);
    public static final NewUserManagementSchemeEnum DONT_CREATE_ALLOW_USAGE = new NewUserManagementSchemeEnum("DONT_CREATE_ALLOW_USAGE", false, true);
    public static final NewUserManagementSchemeEnum DONT_CREATE_DONT_ALLOW_USAGE = new NewUserManagementSchemeEnum("DONT_CREATE_DONT_ALLOW_USAGE", false, false);

    private static final long serialVersionUID = 1498450855726540084L;
    
    /**
     * Both flags are set in the constructor from each constant's arguments: CREATE is (true,
     * true), DONT_CREATE_ALLOW_USAGE is (false, true) and DONT_CREATE_DONT_ALLOW_USAGE is (false,
     * false).
     */
    private boolean _createUser;
    private boolean _allowUsage;
    
    /**
     * Stores the name through the superclass first, then sets the two flags through their setters.
     */
    protected NewUserManagementSchemeEnum(String name, boolean createUser, boolean allowUsage) {
        super(name);
        setCreateUser(createUser);
        setAllowUsage(allowUsage);
    }
    
    public boolean isAllowUsage() {
        return _allowUsage;
    }
    public void setAllowUsage(boolean allowUsage) {
        this._allowUsage = allowUsage;
    }
    public boolean isCreateUser() {
        return _createUser;
    }
    public void setCreateUser(boolean createUser) {
        this._createUser = createUser;
    }

    /**
     * Returns the constant whose name equals scheme, casting the result of the inherited
     * class-keyed lookup to this type.
     */
    public static NewUserManagementSchemeEnum getEnum(String scheme) {
        return (NewUserManagementSchemeEnum) getEnum(NewUserManagementSchemeEnum.class, scheme);
    }

    @SuppressWarnings("unchecked")
    public static List<NewUserManagementSchemeEnum> getEnumList() {
        return getEnumList(NewUserManagementSchemeEnum.class);
    }

    /**
     * Iterates over the same constants as getEnumList, through the inherited class-keyed helper.
     */
    public static Iterator<NewUserManagementSchemeEnum> iterator() {
        return iterator(NewUserManagementSchemeEnum.class);
    }

}
