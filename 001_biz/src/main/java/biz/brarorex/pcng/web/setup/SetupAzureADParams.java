package biz.brarorex.pcng.web.setup;

import biz.brarorex.pcng.ldap.LdapSchemaType;
import biz.brarorex.pcng.service.OptionsUserSourceType;

import org.apache.tapestry.IRequestCycle;

/**
 * Setup page for the Azure AD user source (its secure LDAP service). It takes the LDAP settings of
 * {@link SetupLDAPParams}; the connection is always secure and the schema is Active Directory's.
 */
public abstract class SetupAzureADParams extends SetupLDAPParams {

    public static final String NAME = "SetupAzureADParams";

    @Override
    protected boolean displayPage(final SetupData data) {
        return data.getUserSourceType() == OptionsUserSourceType.AZURE_AD;
    }

    @Override
    public void formSubmit(final IRequestCycle cycle) {
        getSetupData().setLdapSchemaType(LdapSchemaType.ACTIVE_DIRECTORY);
        getSetupData().setUserSourceUseSSL(true);
        super.formSubmit(cycle);
    }
}
