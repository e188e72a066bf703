package biz.brarorex.pcng.service.userSync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import biz.brarorex.pcng.domain.UserSourceType;

import org.junit.jupiter.api.Test;

class LdapConnectionConfigTest {

    @Test
    void gSuiteBaseDnInDnFormIsKept() {
        LdapConnectionConfig config = new LdapConnectionConfig();
        config.setBaseDN("dc=example,dc=com");

        assertEquals("dc=example,dc=com", config.createLdapConfig(UserSourceType.G_SUITE_LDAP, true).getBaseDN());
    }
}
