package com.papercut.server.lang;

import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * The type of a printer or device, stored by name in the printer's device type column (at most
 * 20 characters). The printer kinds are fixed constants; external devices have names starting
 * with "EXT_", one per device type. {@link #fromString(String)} returns the constant for a known
 * name, so known types may be compared by identity.
 */
public final class DeviceType implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String EXT_DEVICE_TYPE_PREFIX = "EXT_";

    private static final Map<String, DeviceType> TYPES = new ConcurrentHashMap<>();

    public static final DeviceType PRINTER = register("PRINTER");

    public static final DeviceType VIRTUAL_QUEUE = register("VIRTUAL_QUEUE");

    /**
     * A physical printer whose jobs arrive through several print queues.
     */
    public static final DeviceType PRINTER_WITH_QUEUES = register("PRINTER_WITH_QUEUES");

    /**
     * A virtual printer whose jobs arrive through several print queues.
     */
    public static final DeviceType VIRTUAL_PRINTER_WITH_QUEUES = register("VIRTUAL_WITH_QUEUES");

    /**
     * Stands for any external device in filters.
     */
    public static final DeviceType DEVICE = register("DEVICE");

    /**
     * Stands for every type in filters; never stored.
     */
    private static final DeviceType ANY = new DeviceType("ANY");

    private static final Set<DeviceType> ANY_TYPES = ImmutableSet.of(ANY);

    private static final Set<DeviceType> ANY_EXTERNAL_DEVICE = ImmutableSet.of(DEVICE);

    private static final Set<DeviceType> ANY_PHYSICAL_PRINTER = ImmutableSet.of(PRINTER, PRINTER_WITH_QUEUES);

    private static final Set<DeviceType> ANY_VIRTUAL_PRINTER = ImmutableSet.of(VIRTUAL_QUEUE, VIRTUAL_PRINTER_WITH_QUEUES);

    private static final Set<DeviceType> ANY_PRINTER =
            ImmutableSet.of(PRINTER, VIRTUAL_QUEUE, PRINTER_WITH_QUEUES, VIRTUAL_PRINTER_WITH_QUEUES);

    private final String name;

    private DeviceType(String name) {
        this.name = name;
    }

    private static DeviceType register(String name) {
        DeviceType type = new DeviceType(name);
        TYPES.put(name, type);
        return type;
    }

    /**
     * @return the constant for a known name, otherwise a type with that name (an external device
     *         type)
     */
    public static DeviceType fromString(String name) {
        return TYPES.computeIfAbsent(name, DeviceType::new);
    }

    /**
     * Filter value matching every type.
     */
    public static Set<DeviceType> any() {
        return ANY_TYPES;
    }

    /**
     * Filter value matching every type that is not a printer or queue.
     */
    public static Set<DeviceType> anyExternalDevice() {
        return ANY_EXTERNAL_DEVICE;
    }

    public static Set<DeviceType> anyPrinter() {
        return ANY_PRINTER;
    }

    public static Set<DeviceType> anyPhysicalPrinter() {
        return ANY_PHYSICAL_PRINTER;
    }

    public static Set<DeviceType> anyVirtualPrinter() {
        return ANY_VIRTUAL_PRINTER;
    }

    /**
     * The types with the given names. The name of {@link #DEVICE} gives {@link #anyExternalDevice()}.
     */
    public static Set<DeviceType> namedDeviceTypes(String... names) {
        if (names.length == 1 && DEVICE.name.equals(names[0])) {
            return anyExternalDevice();
        }
        return Arrays.stream(names).map(DeviceType::fromString).collect(Collectors.toUnmodifiableSet());
    }

    public static List<String> asNames(Collection<DeviceType> types) {
        return types.stream().map(DeviceType::getName).collect(Collectors.toList());
    }

    public String getName() {
        return name;
    }

    public boolean isPrinter() {
        return equals(PRINTER);
    }

    public boolean isVirtualQueue() {
        return equals(VIRTUAL_QUEUE);
    }

    public boolean isPrinterWithQueues() {
        return equals(PRINTER_WITH_QUEUES);
    }

    public boolean isVirtualPrinterWithQueues() {
        return equals(VIRTUAL_PRINTER_WITH_QUEUES);
    }

    public boolean isExternalDevice() {
        return equals(DEVICE) || name.startsWith(EXT_DEVICE_TYPE_PREFIX);
    }

    /**
     * @return the virtual counterpart of a physical printer type, otherwise this type
     */
    public DeviceType toVirtual() {
        if (isPrinter()) {
            return VIRTUAL_QUEUE;
        }
        return isPrinterWithQueues() ? VIRTUAL_PRINTER_WITH_QUEUES : this;
    }

    /**
     * @return the physical counterpart of a virtual printer type, otherwise this type
     */
    public DeviceType toPhysical() {
        if (isVirtualQueue()) {
            return PRINTER;
        }
        return isVirtualPrinterWithQueues() ? PRINTER_WITH_QUEUES : this;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        return o instanceof DeviceType && name.equals(((DeviceType) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
