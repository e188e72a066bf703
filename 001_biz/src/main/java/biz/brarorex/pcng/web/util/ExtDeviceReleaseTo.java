package biz.brarorex.pcng.web.util;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A type class for where an external device releases jobs to.
 */
public class ExtDeviceReleaseTo extends LocalizedEnum {
    private ExtDeviceReleaseTo(String name) {
        super(name);
    }

    public static final ExtDeviceReleaseTo SINGLE_QUEUE = new ExtDeviceReleaseTo("SINGLE_QUEUE");
    public static final ExtDeviceReleaseTo MULTIPLE_QUEUES = new ExtDeviceReleaseTo("MULTIPLE_QUEUES");
    public static final ExtDeviceReleaseTo MULTIPLE_OS_QUEUES = new ExtDeviceReleaseTo("MULTIPLE_OS_QUEUES");
    /** Multiple queues, with both direct print and server queues on each side. */
    public static final ExtDeviceReleaseTo MULTIPLE_QUEUES_DIRECT_AND_SERVER = new ExtDeviceReleaseTo("MULTIPLE_QUEUES_DIRECT_AND_SERVER");

    public static List<ExtDeviceReleaseTo> getEnumList() {
        return getEnumList(ExtDeviceReleaseTo.class);
    }

    @Nullable
    public static ExtDeviceReleaseTo getEnumByName(String name) {
        return (ExtDeviceReleaseTo)LocalizedEnum.getEnum(ExtDeviceReleaseTo.class, name);
    }
}
