/*
 * First setup page for the user source, where the user picks the source or skips it and chooses
 * between importing all users or one group. The first render picks a default type and builds an
 * option list once, marking which sources are usable and preselecting one. A submit copies the
 * selected option and the group choice into the setup data, which decides the later pages shown.
 */
package biz.brarorex.pcng.web.setup;

import biz.brarorex.pcng.service.OptionsUserSourceType;
import biz.brarorex.pcng.service.UserDirectoryFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.tapestry.IRequestCycle;
import org.apache.tapestry.event.PageEvent;
import org.apache.tapestry.valid.IValidationDelegate;
import org.apache.tapestry.valid.ValidationConstraint;

public abstract class SetupUserSource extends BaseSetupPage {

    public static final String NAME = "SetupUserSource";

    public abstract List<UserSourceSelectionOption> getUserSourceOptions();
    public abstract void setUserSourceOptions(List<UserSourceSelectionOption> value);

    public abstract String getSelectedButton();

    public abstract String getImportGroup();

    public abstract UserDirectoryFactory getUserDirectoryFactory();

    @Override
    public void pageBeginRender(final PageEvent event) {
        super.pageBeginRender(event);

        // With no type chosen yet, LDAP is preferred when LDAP defaults exist; otherwise the
        // platform default is used.
        if (getSetupData().getUserSourceType() == null) {
            final LDAPDefaults ldapDefaults = LDAPDefaults.getInstance();
            if (ldapDefaults.hasDefaults()) {
                getSetupData().setUserSourceType(OptionsUserSourceType.LDAP);
            } else {
                getSetupData().setUserSourceType(OptionsUserSourceType.getPlatformDefault());
            }
        }

        // The options are built only once and reused on later renders while the property keeps its
        // value.
        if (getUserSourceOptions() == null) {

            final List<OptionsUserSourceType> userSources = OptionsUserSourceType.getPlatformOptions(false);
            // NONE is not offered as an option; the skip button sets it instead.
            userSources.remove(OptionsUserSourceType.NONE);

            final List<UserSourceSelectionOption> userSourceOptions = new ArrayList<>();

            boolean hasSelected = false;
            for (final OptionsUserSourceType userSource : userSources) {
                // An option is shown but disabled when the factory reports its source as not
                // valid.
                final boolean enabled = getUserDirectoryFactory().isUserSourceValid(userSource);
                final UserSourceSelectionOption userSourceOption = new UserSourceSelectionOption(userSource, enabled);

                // The current type is preselected only if it is enabled.
                if (enabled && userSourceOption.getType() == getSetupData().getUserSourceType()) {
                    userSourceOption.setSelected(true);
                    hasSelected = true;
                }

                userSourceOptions.add(userSourceOption);
            }

            // Otherwise the first enabled option is selected; if none is enabled, nothing is
            // selected.
            if (!hasSelected) {
                for (final UserSourceSelectionOption opt : userSourceOptions) {
                    if (opt.isEnabled()) {
                        opt.setSelected(true);
                        break;
                    }
                }
            }

            setUserSourceOptions(userSourceOptions);
        }

    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void formSubmit(final IRequestCycle cycle) {
        setErrorMessage("");

        if ("previous".equals(getSelectedButton())) {
            gotoPreviousPage(SetupUserSource.NAME, cycle);
            return;
        }

        // Skipping sets the type to NONE and turns off group import before moving on.
        if ("skip".equals(getSelectedButton())) {
            getSetupData().setSkipUserSource(true);
            getSetupData().setUserSourceType(OptionsUserSourceType.NONE);
            getSetupData().setImportFromGroup(false);
            gotoNextPage(SetupUserSource.NAME, cycle);
            return;
        }

        final IValidationDelegate delegate = (IValidationDelegate) getBeans().getBean("delegate");

        // If several options are selected the last one wins; if none is, the type is left
        // unchanged.
        for (final UserSourceSelectionOption userSourceOption : getUserSourceOptions()) {
            if (userSourceOption.isSelected()) {
                getSetupData().setUserSourceType(userSourceOption.getType());
            }
        }

        // A missing import choice records an error, but the user source type set above is kept.
        if (getImportGroup() == null) {
            delegate.record(getMessages().getMessage("group-required"), ValidationConstraint.REQUIRED);
            return;
        }

        // "ALL", in any letter case, means import every user; any other value turns on group
        // import, which shows the group selection page.
        getSetupData().setImportFromGroup(!getImportGroup().equalsIgnoreCase("ALL"));
        getSetupData().setSkipUserSource(false);
        gotoNextPage(SetupUserSource.NAME, cycle);
    }

    /**
     * One row in the source list: the type and enabled flag are fixed at construction, while the
     * selected flag is changed by the form.
     */
    public static class UserSourceSelectionOption {

        private final OptionsUserSourceType _type;
        private final boolean _enabled;
        private boolean _selected;

        public UserSourceSelectionOption(final OptionsUserSourceType type, final boolean enabled) {
            super();
            _type = type;
            _enabled = enabled;
        }

        public OptionsUserSourceType getType() {
            return _type;
        }

        public boolean isEnabled() {
            return _enabled;
        }

        public boolean isSelected() {
            return _selected;
        }

        public void setSelected(final boolean selected) {
            _selected = selected;
        }

    }
}
