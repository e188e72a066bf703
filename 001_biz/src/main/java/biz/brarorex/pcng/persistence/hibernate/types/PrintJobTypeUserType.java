/*
 * Adapts CommonsEnumUserType to PrintJobType, an enum from another package, by passing string
 * lookup to it and naming its class.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import com.papercut.server.lang.PrintJobType;

public class PrintJobTypeUserType extends CommonsEnumUserType<PrintJobType> {

    private static final long serialVersionUID = 3048334190450003526L;

    /**
     * The result is whatever PrintJobType.getEnum gives.
     */
    @Override
    public PrintJobType getEnumFromString(String givenEnumValue) {
        return PrintJobType.getEnum(givenEnumValue);
    }

    @Override
    public Class<PrintJobType> returnedClass() {
        return PrintJobType.class;
    }

}
