/*
 * Holds an immutable snapshot of the administrator's per-device page settings. A
 * DeviceStyleBundleBuilder collects the values through chained setters, and build() copies them
 * into a new bundle. The builder can therefore be changed or reused afterwards without touching
 * bundles already built.
 */
package com.papercut.device.web.resource;

import javax.annotation.Nullable;

/**
 * The per-device look of the device pages: colours, labels and texts set by the administrator.
 * {@code null} values leave the page defaults.
 */
public final class DeviceStyleBundle {

    @Nullable
    private final String welcomeMessagePattern;
    @Nullable
    private final String headerBackgroundColor;
    @Nullable
    private final String headerTextColor;
    @Nullable
    private final String accessDeviceButtonLabel;
    @Nullable
    private final String integratedScanningButtonLabel;
    @Nullable
    private final String loginInstructions;
    /**
     * Unlike the other fields, this one has no null state; it is false unless the builder set it.
     */
    private final boolean nativeKeyboardSupported;

    /**
     * Copies every builder field at build time. Since the strings are immutable and the flag is a
     * primitive, the bundle cannot change afterwards.
     */
    private DeviceStyleBundle(final DeviceStyleBundleBuilder builder) {
        this.welcomeMessagePattern = builder.welcomeMessagePattern;
        this.headerBackgroundColor = builder.headerBackgroundColor;
        this.headerTextColor = builder.headerTextColor;
        this.accessDeviceButtonLabel = builder.accessDeviceButtonLabel;
        this.integratedScanningButtonLabel = builder.integratedScanningButtonLabel;
        this.loginInstructions = builder.loginInstructions;
        this.nativeKeyboardSupported = builder.nativeKeyboardSupported;
    }

    /**
     * This is the only way to get a builder, because its constructor is private. The builder
     * starts with every string null and the flag false.
     */
    public static DeviceStyleBundleBuilder builder() {
        return new DeviceStyleBundleBuilder();
    }

    @Nullable
    public String getWelcomeMessagePattern() {
        return welcomeMessagePattern;
    }

    @Nullable
    public String getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }

    @Nullable
    public String getHeaderTextColor() {
        return headerTextColor;
    }

    @Nullable
    public String getAccessDeviceButtonLabel() {
        return accessDeviceButtonLabel;
    }

    @Nullable
    public String getIntegratedScanningButtonLabel() {
        return integratedScanningButtonLabel;
    }

    @Nullable
    public String getLoginInstructions() {
        return loginInstructions;
    }

    public boolean isNativeKeyboardSupported() {
        return nativeKeyboardSupported;
    }

    /**
     * Each setter overwrites its field and returns this builder for chaining. Calling a setter
     * again keeps only the last value.
     */
    public static final class DeviceStyleBundleBuilder {

        private String welcomeMessagePattern;
        private String headerBackgroundColor;
        private String headerTextColor;
        private String accessDeviceButtonLabel;
        private String integratedScanningButtonLabel;
        private String loginInstructions;
        private boolean nativeKeyboardSupported;

        private DeviceStyleBundleBuilder() {
        }

        /**
         * Passing null clears a value set earlier, so the page keeps its default for it.
         */
        public DeviceStyleBundleBuilder setWelcomeMessagePattern(@Nullable final String welcomeMessagePattern) {
            this.welcomeMessagePattern = welcomeMessagePattern;
            return this;
        }

        public DeviceStyleBundleBuilder setHeaderBackgroundColor(@Nullable final String headerBackgroundColor) {
            this.headerBackgroundColor = headerBackgroundColor;
            return this;
        }

        public DeviceStyleBundleBuilder setHeaderTextColor(@Nullable final String headerTextColor) {
            this.headerTextColor = headerTextColor;
            return this;
        }

        public DeviceStyleBundleBuilder setAccessDeviceButtonLabel(@Nullable final String accessDeviceButtonLabel) {
            this.accessDeviceButtonLabel = accessDeviceButtonLabel;
            return this;
        }

        public DeviceStyleBundleBuilder setIntegratedScanningButtonLabel(
                @Nullable final String integratedScanningButtonLabel) {
            this.integratedScanningButtonLabel = integratedScanningButtonLabel;
            return this;
        }

        public DeviceStyleBundleBuilder setLoginInstructions(@Nullable final String loginInstructions) {
            this.loginInstructions = loginInstructions;
            return this;
        }

        public DeviceStyleBundleBuilder setNativeKeyboardSupported(final boolean nativeKeyboardSupported) {
            this.nativeKeyboardSupported = nativeKeyboardSupported;
            return this;
        }

        /**
         * May be called more than once; each call makes a separate bundle from the values set so
         * far.
         */
        public DeviceStyleBundle build() {
            return new DeviceStyleBundle(this);
        }
    }
}
