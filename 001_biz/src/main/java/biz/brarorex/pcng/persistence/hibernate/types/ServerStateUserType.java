/*
 * Specialises CommonsEnumUserType for ServerStateEnum by returning its class and passing string
 * lookup to it.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import biz.brarorex.pcng.domain.ServerStateEnum;

public class ServerStateUserType extends CommonsEnumUserType<ServerStateEnum> {

    private static final long serialVersionUID = 6512019784384795786L;

    @Override
    public Class<ServerStateEnum> returnedClass() {
        return ServerStateEnum.class;
    }

    /**
     * The string goes unchanged to ServerStateEnum.getEnum, which decides the result.
     */
    @Override
    public ServerStateEnum getEnumFromString(String string) {
        return ServerStateEnum.getEnum(string);
    }

}
