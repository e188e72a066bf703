/*
 * Specialises CommonsEnumUserType for PrintJobProtocol through two overrides: the lookup from a
 * string and the class of the values.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import biz.brarorex.pcng.domain.PrintJobProtocol;

public class PrintJobProtocolUserType extends CommonsEnumUserType<PrintJobProtocol> {

    private static final long serialVersionUID = -8227516832381506402L;

    /**
     * Hands the string straight to PrintJobProtocol.getEnum.
     */
    @Override
    public PrintJobProtocol getEnumFromString(String givenEnumValue) {
        return PrintJobProtocol.getEnum(givenEnumValue);
    }

    @Override
    public Class<PrintJobProtocol> returnedClass() {
        return PrintJobProtocol.class;
    }

}
