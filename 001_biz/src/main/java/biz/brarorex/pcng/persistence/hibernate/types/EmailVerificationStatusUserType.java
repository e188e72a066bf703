/*
 * Specialises CommonsEnumUserType for EmailVerificationStatus by returning its class and passing
 * strings to its lookup.
 */
package biz.brarorex.pcng.persistence.hibernate.types;

import biz.brarorex.pcng.domain.EmailVerificationStatus;

public class EmailVerificationStatusUserType extends CommonsEnumUserType<EmailVerificationStatus> {

    private static final long serialVersionUID = 4465342968697573013L;

    @Override
    public Class<EmailVerificationStatus> returnedClass() {
        return EmailVerificationStatus.class;
    }

    /**
     * Returns exactly what EmailVerificationStatus.getEnum returns for the given string.
     */
    @Override
    public EmailVerificationStatus getEnumFromString(String givenEnumValue) {
        return EmailVerificationStatus.getEnum(givenEnumValue);
    }

}
