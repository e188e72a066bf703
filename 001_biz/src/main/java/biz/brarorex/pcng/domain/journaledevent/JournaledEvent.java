/*
 * Base type for events recorded in a journal and later replayed by name. Each event exposes two
 * hooks that do nothing by default: preProcess, which also receives an offline flag and returns a
 * boolean, and process. Subclasses override one or both and reach services only through the
 * ManagerPackage they are handed. unmarshalFromJson turns a method name and JSON payload back into
 * the matching subclass, so every new event type needs a case there.
 */
package biz.brarorex.pcng.domain.journaledevent;

import biz.brarorex.pcng.domain.DomainDtoMarshaller;
import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.ext.device.ExtDeviceStateManager;
import biz.brarorex.pcng.persistence.PrinterUsageLogDAO;
import biz.brarorex.pcng.service.AccountManager;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.JobEventManager;
import biz.brarorex.pcng.service.PrintEventOperationsManager;
import biz.brarorex.pcng.service.PrinterManager;
import biz.brarorex.pcng.service.UserCoordinator;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.statistics.PrintStatisticsUpdater;

import com.papercut.server.lang.service.TransactionHelper;

import org.springframework.context.ApplicationEventPublisher;

public class JournaledEvent {

    /**
     * Default returns true and ignores the method name, the offline flag and the managers.
     */
    public boolean preProcess(final String method, boolean offline, final ManagerPackage managers) {
        return true; // continue
    }

    /**
     * Default does nothing, so a subclass that only overrides preProcess performs no work here.
     */
    public void process(final String method, final ManagerPackage managers) {
    }

    /**
     * Immutable bundle of the services that events may call, so events receive their dependencies
     * per call instead of storing them. All twelve fields are final and set once in the
     * constructor.
     */
    public static class ManagerPackage {
        public final ConfigManager configManager;
        public final UserManager userManager;
        public final AccountManager accountManager;
        public final PrinterManager printerManager;
        public final PrintEventOperationsManager printEventOperationsManager;
        public final PrinterUsageLogDAO printerUsageLogDAO;
        public final JobEventManager jobEventManager;
        public final UserCoordinator userCoordinator;
        public final TransactionHelper transactionHelper;
        public final ExtDeviceStateManager extDeviceStateManager;
        public final PrintStatisticsUpdater printStatisticsUpdater;
        public final ApplicationEventPublisher applicationEventPublisher;

        /**
         * No null checks are made; an event that calls a service passed in as null fails with
         * NullPointerException at that call.
         */
        public ManagerPackage(
                final ConfigManager configManager,
                final UserManager userManager,
                final AccountManager accountManager,
                final PrinterManager printerManager,
                final PrintEventOperationsManager printEventOperationsManager,
                final PrinterUsageLogDAO printerUsageLogDAO,
                final JobEventManager jobEventManager,
                final UserCoordinator userCoordinator,
                final TransactionHelper transactionHelper,
                final ExtDeviceStateManager extDeviceStateManager,
                final PrintStatisticsUpdater printStatisticsUpdater,
                final ApplicationEventPublisher applicationEventPublisher) {
            this.configManager = configManager;
            this.userManager = userManager;
            this.accountManager = accountManager;
            this.printerManager = printerManager;
            this.printEventOperationsManager = printEventOperationsManager;
            this.printerUsageLogDAO = printerUsageLogDAO;
            this.jobEventManager = jobEventManager;
            this.userCoordinator = userCoordinator;
            this.transactionHelper = transactionHelper;
            this.extDeviceStateManager = extDeviceStateManager;
            this.printStatisticsUpdater = printStatisticsUpdater;
            this.applicationEventPublisher = applicationEventPublisher;
        }
    }

    /**
     * Selects the concrete class from the method string, then delegates parsing of the payload;
     * the result is typed as the base class but dispatches to the subclass hooks.
     */
    public static JournaledEvent unmarshalFromJson(String method, final String payload) {
        JournaledEvent event;

        // Switching on a String compares with equals, so names are case-sensitive, and a null
        // method throws NullPointerException before any case is tried.
        switch (method) {

            // Both names produce a UsageEvent; only the method string tells them apart, and
            // preProcess and process receive it as their first argument.
            case "chargeForUsage":
            case "recordDeniedOrCancelled":
                event = DomainMarshaller.unmarshalFromJson(UsageEvent.class, payload);
                break;
            case "hardwareCheck":
                event = DomainMarshaller.unmarshalFromJson(HardwareCheckEvent.class, payload);
                break;
            case "deviceAPIHardwareCheck":
                event = DomainMarshaller.unmarshalFromJson(DeviceAPIHardwareCheckEvent.class, payload);
                break;
            case "cancelPrintJob":
                event = DomainMarshaller.unmarshalFromJson(CancelledPrintJobEvent.class, payload);
                break;
            case "setUserPin":
                event = DomainMarshaller.unmarshalFromJson(SetUserPinEvent.class, payload);
                break;
            case "setUserCardNumber":
                event = DomainMarshaller.unmarshalFromJson(SetUserCardNumberEvent.class, payload);
                break;
            // Capabilities go through a dedicated DomainDtoMarshaller method instead of the
            // generic class-based one.
            case "deviceCapabilitiesUpdate":
                event = DomainDtoMarshaller.unmarshalDeviceCapabilities(payload);
                break;
            // An unlisted name such as "printJob" raises IllegalArgumentException with the name in
            // the message rather than returning null.
            default:
                throw new IllegalArgumentException("Unable to unmarshal unknown method: " + method);
        }

        return event;
    }
}
