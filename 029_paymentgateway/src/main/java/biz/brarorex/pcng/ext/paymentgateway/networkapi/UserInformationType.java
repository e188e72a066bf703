/*
 * Enumerates user information types, each paired with the fixed string key that getKey returns,
 * such as "email".
 */
package biz.brarorex.pcng.ext.paymentgateway.networkapi;

public enum UserInformationType {
    USERNAME("username"),
    EMAIL("email"),
    PRIMARY_CARD("primaryCardNumber"),
    SECONDARY_CARD("secondaryCardNumber"),
    USER_ALIAS("userAlias");

    private String key;

    UserInformationType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
