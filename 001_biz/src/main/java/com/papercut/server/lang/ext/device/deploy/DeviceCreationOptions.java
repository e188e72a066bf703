package com.papercut.server.lang.ext.device.deploy;

/**
 * How devices of a type can be created: shown on the device create screen or not, one at a time from the admin web
 * pages, as a fleet (batch / staged), through auto setup, and whether staged devices show a deploy button.
 * <p>
 * The builders are immutable: each setter returns a new builder, so the shared builder constants can be used as
 * templates.
 */
public final class DeviceCreationOptions {

    /**
     * Created one at a time from the admin web pages.
     */
    public static final Builder DEFAULT_BUILDER = new Builder(true, true, false, false, false);

    public static final DeviceCreationOptions DEFAULT = DEFAULT_BUILDER.build();

    /**
     * The device registers itself from an application running on it, so it is not created from the web pages.
     */
    public static final Builder EMBEDDED_MFP_BUILDER = new Builder(true, false, false, false, false);

    public static final DeviceCreationOptions EMBEDDED_MFP = EMBEDDED_MFP_BUILDER.build();

    /**
     * As {@link #EMBEDDED_MFP} but not offered on the create screen until the vendor's integration becomes available
     * (see {@link #enableDeviceCreationForVendor()}).
     */
    public static final DeviceCreationOptions HIDDEN_EMBEDDED_MFP =
            EMBEDDED_MFP_BUILDER.setDisplayOnDeviceCreateScreen(false).build();

    /**
     * An embedded device the server installs through auto setup; can be created as a fleet and staged devices are
     * deployed later.
     */
    public static final Builder EMBEDDED_MFP_WITH_AUTO_SETUP = new Builder(true, false, true, true, true);

    /**
     * The server drives the device through its web services: created one at a time or as a fleet, staged devices
     * are deployed later.
     */
    public static final DeviceCreationOptions WEB_SERVICE_MFP = new Builder(true, true, true, false, true).build();

    private volatile boolean _displayOnDeviceCreateScreen;
    private final boolean _allowSingleDeviceCreation;
    private final boolean _allowFleetCreation;
    private final boolean _supportsAutoSetup;
    private final boolean _displayDeployButton;

    private DeviceCreationOptions(Builder builder) {
        _displayOnDeviceCreateScreen = builder._displayOnDeviceCreateScreen;
        _allowSingleDeviceCreation = builder._allowSingleDeviceCreation;
        _allowFleetCreation = builder._allowFleetCreation;
        _supportsAutoSetup = builder._supportsAutoSetup;
        _displayDeployButton = builder._displayDeployButton;
    }

    public boolean displayOnDeviceCreateScreen() {
        return _displayOnDeviceCreateScreen;
    }

    public boolean allowSingleDeviceCreation() {
        return _allowSingleDeviceCreation;
    }

    public boolean allowFleetCreation() {
        return _allowFleetCreation;
    }

    public boolean supportsAutoSetup() {
        return _supportsAutoSetup;
    }

    public boolean displayDeployButton() {
        return _displayDeployButton;
    }

    /**
     * Called when the vendor's integration has become available: devices of the type are offered on the create
     * screen from now on.
     */
    public void enableDeviceCreationForVendor() {
        _displayOnDeviceCreateScreen = true;
    }

    /**
     * @return a builder holding these options, e.g. to give a device type its own copy
     */
    public Builder toBuilder() {
        return new Builder(_displayOnDeviceCreateScreen, _allowSingleDeviceCreation, _allowFleetCreation,
                _supportsAutoSetup, _displayDeployButton);
    }

    public static final class Builder {
        private final boolean _displayOnDeviceCreateScreen;
        private final boolean _allowSingleDeviceCreation;
        private final boolean _allowFleetCreation;
        private final boolean _supportsAutoSetup;
        private final boolean _displayDeployButton;

        private Builder(boolean displayOnDeviceCreateScreen, boolean allowSingleDeviceCreation,
                boolean allowFleetCreation, boolean supportsAutoSetup, boolean displayDeployButton) {
            _displayOnDeviceCreateScreen = displayOnDeviceCreateScreen;
            _allowSingleDeviceCreation = allowSingleDeviceCreation;
            _allowFleetCreation = allowFleetCreation;
            _supportsAutoSetup = supportsAutoSetup;
            _displayDeployButton = displayDeployButton;
        }

        public Builder setDisplayOnDeviceCreateScreen(boolean value) {
            return new Builder(value, _allowSingleDeviceCreation, _allowFleetCreation, _supportsAutoSetup,
                    _displayDeployButton);
        }

        public Builder setAllowFleetCreation(boolean value) {
            return new Builder(_displayOnDeviceCreateScreen, _allowSingleDeviceCreation, value, _supportsAutoSetup,
                    _displayDeployButton);
        }

        public DeviceCreationOptions build() {
            return new DeviceCreationOptions(this);
        }
    }
}
