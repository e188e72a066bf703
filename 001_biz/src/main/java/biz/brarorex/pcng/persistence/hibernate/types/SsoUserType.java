/*
 * Adapts CommonsEnumUserType to SsoTypeEnum by returning that class and passing string lookup to
 * it.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import biz.brarorex.pcng.service.auth.SsoTypeEnum;

public class SsoUserType extends CommonsEnumUserType<SsoTypeEnum> {

    private static final long serialVersionUID = 1L;

    @Override
    public Class<SsoTypeEnum> returnedClass() {
        return SsoTypeEnum.class;
    }

    /**
     * Returns the result of SsoTypeEnum.getEnum unchanged.
     */
    @Override
    public SsoTypeEnum getEnumFromString(String string) {
        return SsoTypeEnum.getEnum(string);
    }

}
