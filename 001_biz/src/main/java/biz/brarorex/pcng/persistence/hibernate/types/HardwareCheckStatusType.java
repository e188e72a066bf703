/*
 * Adapts CommonsEnumUserType to HardwareCheckStatus by naming the class and passing string lookup
 * to the enum.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import biz.brarorex.pcng.domain.printer.HardwareCheckStatus;

public class HardwareCheckStatusType extends CommonsEnumUserType<HardwareCheckStatus> {

    private static final long serialVersionUID = -6529029531007265717L;

    @Override
    public Class<HardwareCheckStatus> returnedClass() {
        return HardwareCheckStatus.class;
    }

    /**
     * The string goes to HardwareCheckStatus.getEnum unchanged.
     */
    @Override
    public HardwareCheckStatus getEnumFromString(String string) {
        return HardwareCheckStatus.getEnum(string);
    }

}
