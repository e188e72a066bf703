/*
 * Backs the options page that picks one of three modes for external accounts: off, an XML-RPC
 * external account source, or the account API server. pageBeginRender loads page properties from
 * configuration on the first non-rewind render and applies default values for the server host and
 * port. formSubmit validates the chosen mode and writes it back through the config manager and the
 * external account manager. The provider name, the selection model and the exposed account label
 * are read during rendering. The three modes share one option property, so only one of them can be
 * saved per submit.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.AccountTypeEnum;
import biz.brarorex.pcng.ext.account.XMLRPCExtAccountProvider;
import biz.brarorex.pcng.service.ApplicationLogManager;
import biz.brarorex.pcng.service.ExtAccountManager;
import biz.brarorex.pcng.service.UserAccountConfigManager;
import biz.brarorex.pcng.service.UserAccountConfigManager.UserAccountConfig;
import biz.brarorex.pcng.util.LocalizedEnum;
import biz.brarorex.pcng.util.StringDataUtils;
import biz.brarorex.pcng.web.util.ValueAndLabelSelectionModel;

import com.google.common.collect.Lists;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.event.PageRenderListener;
import org.apache.tapestry.form.IFormComponent;
import org.apache.tapestry.form.IPropertySelectionModel;
import org.apache.tapestry.valid.ValidationConstraint;
import org.apache.tapestry.valid.ValidationDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OptionsExtAccount extends BasePaperCutPage implements
        PageRenderListener {

    private static final Logger logger = LoggerFactory.getLogger(OptionsExtAccount.class);

    /**
     * Abstract accessors are page properties that the framework implements when it enhances the
     * page class; the manager getters return the services the page delegates to.
     */
    public abstract ExternalAccountEnum getSelectedExternalAccountOption();

    public abstract void setSelectedExternalAccountOption(
            ExternalAccountEnum option);

    public abstract String getServerName();

    public abstract void setServerName(String serverName);

    public abstract int getServerPort();

    public abstract void setServerPort(int serverPort);

    public abstract String getServerPath();

    public abstract void setServerPath(String serverPath);

    public abstract String getExtUserAccount();

    public abstract void setExtUserAccount(String extUserAccount);

    public abstract List<UserAccountConfig> getAccounts();

    public abstract void setAccounts(List<UserAccountConfig> accounts);

    public abstract UserAccountConfigManager getUserAccountConfigManager();

    public abstract ExtAccountManager getExtAccountManager();

    public abstract ApplicationLogManager getApplicationLogManager();

    public abstract String getSelectedButton();

    public abstract String getAllowedAccountApiAddresses();

    public abstract void setAllowedAccountApiAddresses(String allowedAddresses);

    @Override
    public void pageBeginRender(PageEvent event) {
        // Fills the server fields only when no server name is set yet and the form is not
        // rewinding, so values the user has just submitted are not replaced by stored
        // configuration.
        if (StringUtils.isBlank(getServerName())
                && !event.getRequestCycle().isRewinding()) {
            String serverURL = getConfigManager().getString(
                    "ext.acct-prov.props.server-url");
            String providerClassName =
                    getExtAccountManager().getProviderClassName();
            // A non-blank provider class name means an external source is configured, so that mode
            // is preselected.
            if (StringUtils.isNotBlank(providerClassName)) {
                setSelectedExternalAccountOption(ExternalAccountEnum.EXTERNAL_SRC);
            }
            if (StringUtils.isBlank(serverURL)) {
                setServerPort(9191);
                setServerName("localhost");
                setServerPath("/rpc/account/xmlrpc");
            } else {
                try {
                    URL url = new URL(serverURL);
                    setServerName(url.getHost());
                    setServerPort(url.getPort());
                    setServerPath(url.getPath());
                } catch (MalformedURLException e) {
                    // fall back to the defaults applied below
                }
            }
        }

        // Accounts and the exposed account type are reloaded on every non-rewind render, not only
        // on the first one like the server fields.
        if (!event.getRequestCycle().isRewinding()) {
            List<UserAccountConfig> existingAccounts =
                    getUserAccountConfigManager().getConfiguredAccounts();
            if (logger.isDebugEnabled()) {
                logger.debug("Existing accounts: {}", existingAccounts);
            }
            setAccounts(existingAccounts);

            String extAcctTypeStr =
                    getConfigManager().getString("ext.acct-prov.user-account-type");
            if (StringUtils.isBlank(extAcctTypeStr)) {
                extAcctTypeStr = AccountTypeEnum.USER.getName();
            }
            setExtUserAccount(extAcctTypeStr);
        }

        // This runs after the external source check, so when a provider class is set and the
        // account API is enabled, SERVER is the option selected.
        if (StringUtils.isBlank(getAllowedAccountApiAddresses())
                && !event.getRequestCycle().isRewinding()) {
            if (getConfigManager().getBoolean("auth.account-api.enabled")) {
                setSelectedExternalAccountOption(ExternalAccountEnum.SERVER);
            }
            setAllowedAccountApiAddresses(
                    getConfigManager().getString("auth.account-api.allowed-addresses"));
        }

        // These checks also run during rewind, so a blank name or a port of zero or less always
        // gets the defaults.
        if (StringUtils.isBlank(getServerName())) {
            setServerName("localhost");
        }

        if (getServerPort() <= 0) {
            setServerPort(9191);
        }
    }

    /**
     * Returns an empty string during rewind so the provider is not queried while the form is
     * processed; a failed lookup shows the exception message as the name.
     */
    public String getActiveProviderName() {
        if (!getRequestCycle().isRewinding()) {
            try {
                return getExtAccountManager().getProviderName();
            } catch (Exception e) {
                return e.getMessage();
            }
        }
        return "";
    }

    /**
     * Steps run in this order: cancel, earlier validation errors, the external source section, the
     * account API section, then the exposed user account type. An early return in a later step
     * leaves changes saved by earlier steps in place.
     */
    public void formSubmit(IRequestCycle cycle) {
        String selectedButton = getSelectedButton();

        if ("CANCEL".equals(selectedButton)) {
            cycle.activate("OptionsGeneral");
            return;
        }

        ValidationDelegate delegate =
                (ValidationDelegate) getBeans().getBean("delegate");
        if (delegate.getHasErrors()) {
            addErrorMessage(delegate.getFirstError().toString());
            return;
        }

        // Read before anything changes so the application log records only real transitions
        // between enabled and disabled.
        boolean previouslyEnabled =
                StringUtils.isNotBlank(getConfigManager().getString("ext.acct-prov.class-name"));

        if (getSelectedExternalAccountOption() == ExternalAccountEnum.EXTERNAL_SRC) {

            // XML-RPC client
            if (StringUtils.isBlank(getServerName())) {
                delegate.setFormComponent((IFormComponent)
                        getComponent("serverName"));
                delegate.record(getMessages().getMessage("server-name-required"),
                        ValidationConstraint.CONSISTENCY);
            }
            if (getServerPort() <= 0) {
                delegate.setFormComponent((IFormComponent)
                        getComponent("serverName"));
                delegate.record(getMessages().getMessage("server-port-required"),
                        ValidationConstraint.CONSISTENCY);
            }
            // The trimmed path is stored back so the built URL has no stray whitespace; an empty
            // path is allowed, but a non-empty one must start with '/', so "rpc" is rejected.
            setServerPath(StringUtils.trimToEmpty(getServerPath()));
            if (StringUtils.isNotBlank(getServerPath())
                    && getServerPath().charAt(0) != '/') {
                delegate.setFormComponent((IFormComponent)
                        getComponent("serverPath"));
                delegate.record(getMessages().getMessage("server-path-invalid"),
                        ValidationConstraint.CONSISTENCY);
            }

            if (delegate.getHasErrors()) {
                addErrorMessage(delegate.getFirstError().toString());
                return;
            }

            String serverURL =
                    "http://" + getServerName() + ":" +
                            getServerPort() + getServerPath();
            String providerClassName = XMLRPCExtAccountProvider.class.getName();

            try {
                Properties p = new Properties();
                p.setProperty("server-url", serverURL);
                getExtAccountManager().setProviderClassName(providerClassName, p);
                try {
                    // Asking for the provider name works as a probe of the new provider, and the
                    // config keys are written only if this call succeeds.
                    String provName = getExtAccountManager().getProviderName();
                    getConfigManager().setString("ext.acct-prov.props.server-url",
                            serverURL);
                    getConfigManager().setString("ext.acct-prov.class-name",
                            providerClassName);
                    if (!previouslyEnabled) {
                        getApplicationLogManager().
                                logInfo(getClass(),
                                        "OptionsExtAccount.enabled-ext-acct-source",
                                        new String[]{getPaperCutVisit().getUserName(),
                                        getServerName(), String.valueOf(getServerPort())});
                    }

                    addStatusMessage(format("init-ext-src-success", provName));
                } catch (Exception e) {
                    // Rolls back to no provider only when none was configured before; the config
                    // keys are not changed on this path.
                    if (!previouslyEnabled) {
                        getExtAccountManager().setProviderClassName(null, null);
                    }
                    addErrorMessage(format("init-ext-src-problem", e.getMessage()));
                }
            } catch (Exception e) {
                // Reached when installing the provider fails; no config key has been written at
                // that point.
                addErrorMessage(e.getMessage());
            }
        } else {
            if (previouslyEnabled) {
                getApplicationLogManager().
                        logInfo(getClass(),
                                "OptionsExtAccount.disabled-ext-acct-source",
                                new String[]{getPaperCutVisit().getUserName()});
            }
            // Covers both OFF and SERVER, because the external source is cleared whenever it is
            // not the chosen mode.
            getConfigManager().setString("ext.acct-prov.class-name", "");
            getExtAccountManager().setProviderClassName(null, null);
        }

        // Captured before the flag is written, for the same transition logging as above.
        boolean previouslyEnabled1 =
                getConfigManager().getBoolean("auth.account-api.enabled");

        if (getSelectedExternalAccountOption() == ExternalAccountEnum.SERVER) {
            if (StringUtils.isBlank(getAllowedAccountApiAddresses())) {
                addErrorMessage(getMessage("list-ip-address-not-blank"));
                // This return skips saving the user account type, while the external source
                // settings above are already saved.
                return;
            }
            getConfigManager().setBoolean("auth.account-api.enabled", true);
            getConfigManager().setString("auth.account-api.allowed-addresses",
                    getAllowedAccountApiAddresses());
            if (!previouslyEnabled1) {
                getApplicationLogManager().
                        logInfo(getClass(),
                                "OptionsExtAccount.enabled-acct-server",
                                new String[]{getPaperCutVisit().getUserName()});
            }
        } else {
            if (previouslyEnabled1) {
                getApplicationLogManager().
                        logInfo(getClass(),
                                "OptionsExtAccount.disabled-acct-server",
                                new String[]{getPaperCutVisit().getUserName()});
            }
            getConfigManager().setBoolean("auth.account-api.enabled", false);
        }

        // USER is passed as the fallback type when converting the submitted value.
        AccountTypeEnum extUserAccountType =
                StringDataUtils.stringToEnum(getExtUserAccount(),
                        AccountTypeEnum.USER);
        getConfigManager().setString("ext.acct-prov.user-account-type",
                extUserAccountType.getName());
    }

    /**
     * SERVER and OFF both give false.
     */
    public boolean isEnableExtAcctSource() {
        return getSelectedExternalAccountOption() == ExternalAccountEnum.EXTERNAL_SRC;
    }

    public boolean isMPAEnabled() {
        return getUserAccountConfigManager().isMultipleAccountsEnabled();
    }

    /**
     * Defines the three selectable modes. The string passed to each constructor is the name that
     * getEnum looks up, and both static helpers delegate to LocalizedEnum with this class as the
     * key.
     */
    public static class ExternalAccountEnum extends LocalizedEnum {
        public static final ExternalAccountEnum OFF =
                new ExternalAccountEnum("OFF");

        public static final ExternalAccountEnum EXTERNAL_SRC =
                new ExternalAccountEnum("EXTERNAL_SRC");

        public static final ExternalAccountEnum SERVER =
                new ExternalAccountEnum("SERVER");

        private static final long serialVersionUID = 3430380185170569195L;

        public ExternalAccountEnum(String name) {
            super(name);
        }

        public static List<ExternalAccountEnum> getEnumList() {
            return getEnumList(ExternalAccountEnum.class);
        }

        public static ExternalAccountEnum getEnum(String accountOption) {
            return (ExternalAccountEnum) getEnum(ExternalAccountEnum.class,
                    accountOption);
        }
    }

    /**
     * Lists only enabled accounts. Values are account type names and labels are account names,
     * with a built-in suffix added for the built-in account.
     */
    public IPropertySelectionModel getEnabledAccountModel() {
        List<String> labels = Lists.newArrayList();
        List<String> values = Lists.newArrayList();

        for (UserAccountConfig acct : getAccounts()) {
            if (acct.isEnabled()) {
                values.add(acct.getAccountType().getName());
                if (acct.isBuiltIn()) {
                    labels.add(acct.getName() + " " + getMessage("built-in"));
                } else {
                    labels.add(acct.getName());
                }
            }
        }
        return new ValueAndLabelSelectionModel(values, labels);
    }

    /**
     * Builds the USER account's label in the same "name built-in" form as the model above, then
     * passes it into the page message.
     */
    public String getExposedAccountName() {
        UserAccountConfig builtinAcct =
                getUserAccountConfigManager().getAccountConfig(AccountTypeEnum.USER);
        String builtinAcctName = builtinAcct.getName() + " " + getMessage("built-in");
        return format("ext-user-exposed-account", builtinAcctName);
    }
}
