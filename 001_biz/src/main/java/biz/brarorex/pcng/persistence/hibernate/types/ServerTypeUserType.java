/*
 * Ties ServerTypeEnum to CommonsEnumUserType through its class and its getEnum string lookup.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import biz.brarorex.pcng.domain.ServerTypeEnum;

public class ServerTypeUserType extends CommonsEnumUserType<ServerTypeEnum> {

    private static final long serialVersionUID = -3429264899158718436L;

    @Override
    public Class<ServerTypeEnum> returnedClass() {
        return ServerTypeEnum.class;
    }

    /**
     * This method only forwards; the mapping rules live in ServerTypeEnum.getEnum.
     */
    @Override
    public ServerTypeEnum getEnumFromString(String givenEnumValue) {
        return ServerTypeEnum.getEnum(givenEnumValue);
    }

}
