/*
 * Describes one device (type, model, identifier, firmware version and optional feature flags)
 * together with the CustomerInfoModel of the installation it belongs to. The object is immutable,
 * and Jackson serializes it from its private fields. A Builder collects the values through public
 * fields or with(), and build() decides whether a Features object exists: it is created only when
 * all four feature flags were set. The customer object is stored by reference.
 */
package biz.brarorex.pcng.domain.findmymfd;

import biz.brarorex.pcng.util.ObjectUtils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.function.Consumer;

import javax.annotation.Nullable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DeviceInfoModel
{
    private final String extDeviceType;
    
    private final String model;
    
    private final String deviceId;
    
    private final String firmwareVersion;
    
    /**
     * Null whenever any of the four feature flags was left unset in the builder.
     */
    private final Features features;
    
    private final CustomerInfoModel customer;
    
    /**
     * Private, so only Builder.build() creates instances; firmwareVersion and features may be
     * null, and the other arguments are stored unchecked.
     */
    private DeviceInfoModel(
        String extDeviceType,
        String model,
        String deviceId,
        @Nullable String firmwareVersion,
        @Nullable Features features,
        CustomerInfoModel customer)
    {
        this.extDeviceType = extDeviceType;
        this.model = model;
        this.deviceId = deviceId;
        this.firmwareVersion = firmwareVersion;
        this.features = features;
        this.customer = customer;
    }
    
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class Features
    {
        private final boolean scanTracking;
        
        private final boolean copyTracking;
        
        private final boolean faxTracking;
        
        private final boolean integratedScanning;
        
        private Features(
            boolean scanTracking,
            boolean copyTracking,
            boolean faxTracking,
            boolean integratedScanning)
        {
            this.scanTracking = scanTracking;
            this.copyTracking = copyTracking;
            this.faxTracking = faxTracking;
            this.integratedScanning = integratedScanning;
        }
        
        @Override
        public String toString()
        {
            return ObjectUtils.createToStringBuilder(this)
                .append("scanTracking", scanTracking)
                .append("copyTracking", copyTracking)
                .append("faxTracking", faxTracking)
                .append("integratedScanning", integratedScanning)
                .toString();
        }
    }
    
    public static class Builder
    {
        public String extDeviceType;
        
        public String model;
        
        public String deviceId;
        
        public String firmwareVersion;
        
        /**
         * Boxed Boolean rather than boolean, so that "not set" (null) can be told apart from
         * false; the other three flags follow the same rule.
         */
        public Boolean scanTracking;
        
        public Boolean copyTracking;
        
        public Boolean faxTracking;
        
        public Boolean integratedScanning;
        
        public CustomerInfoModel customerInfo;
        
        /**
         * Runs the given function against this same builder and returns it, so settings can be
         * chained before build().
         */
        public Builder with(final Consumer<Builder> builderFunction)
        {
            builderFunction.accept(this);
            return this;
        }
        
        public DeviceInfoModel build()
        {
            // Example: scanTracking=true, copyTracking=false, faxTracking=true and
            // integratedScanning=null give features=null. The flags are unboxed only when all four
            // are non-null, so the unboxing never meets a null.
            Features features =
                (scanTracking != null
                    && copyTracking != null
                    && faxTracking != null
                    && integratedScanning != null)
                        ? new Features(
                            scanTracking,
                            copyTracking,
                            faxTracking,
                            integratedScanning)
                        : null;
            
            return new DeviceInfoModel(
                extDeviceType,
                model,
                deviceId,
                firmwareVersion,
                features,
                customerInfo);
        }
    }
    
    /**
     * Includes the nested Features and customer through their own toString() methods.
     */
    @Override
    public String toString()
    {
        return ObjectUtils.createToStringBuilder(this)
            .append("extDeviceType", extDeviceType)
            .append("model", model)
            .append("deviceId", deviceId)
            .append("firmwareVersion", firmwareVersion)
            .append("features", features)
            .append("customer", customer)
            .toString();
    }
}
