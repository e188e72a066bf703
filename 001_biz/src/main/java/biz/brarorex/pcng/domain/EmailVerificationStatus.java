/*
 * Defines the email verification states VERIFIED and NOT_VERIFIED as LocalizedEnum constants,
 * found by name with getEnum and listed with getEnumList.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

public class EmailVerificationStatus extends LocalizedEnum {
    private static final long serialVersionUID = 256263941268640378L;
    public static final EmailVerificationStatus VERIFIED = new EmailVerificationStatus("VERIFIED");
    public static final EmailVerificationStatus NOT_VERIFIED = new EmailVerificationStatus("NOT_VERIFIED");

    /**
     * The constructor is public, so these two constants are not necessarily the only instances of
     * this type.
     */
    public EmailVerificationStatus(String name) {
        super(name);
    }

    public static EmailVerificationStatus getEnum(String name) {
        return (EmailVerificationStatus) getEnum(EmailVerificationStatus.class, name);
    }

    public static List<EmailVerificationStatus> getEnumList() {
        return getEnumList(EmailVerificationStatus.class);
    }
}
