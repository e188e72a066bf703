/*
 * Specialises CommonsEnumUserType for PrinterColorDetectionMode by passing string conversion to
 * the enum and returning its class.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import biz.brarorex.pcng.domain.PrinterColorDetectionMode;

public class PrinterColorDetectionModeUserType extends CommonsEnumUserType<PrinterColorDetectionMode> {

    private static final long serialVersionUID = 1146686116593164976L;

    /**
     * Any edge case, such as a null or unmatched string, is decided by
     * PrinterColorDetectionMode.getEnum.
     */
    @Override
    public PrinterColorDetectionMode getEnumFromString(String givenEnumValue) {
        return PrinterColorDetectionMode.getEnum(givenEnumValue);
    }

    @Override
    public Class<PrinterColorDetectionMode> returnedClass() {
        return PrinterColorDetectionMode.class;
    }

}
