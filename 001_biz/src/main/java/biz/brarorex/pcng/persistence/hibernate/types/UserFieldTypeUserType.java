/*
 * Lets CommonsEnumUserType handle UserFieldType values through two overrides: the lookup from a
 * string and the class of the values.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import biz.brarorex.pcng.domain.UserFieldType;

public class UserFieldTypeUserType extends CommonsEnumUserType<UserFieldType> {

    private static final long serialVersionUID = 9152394175654949510L;

    /**
     * Hands the string to UserFieldType.getEnum without any checks.
     */
    @Override
    public UserFieldType getEnumFromString(String givenEnumValue) {
        return UserFieldType.getEnum(givenEnumValue);
    }

    @Override
    public Class<UserFieldType> returnedClass() {
        return UserFieldType.class;
    }

}
