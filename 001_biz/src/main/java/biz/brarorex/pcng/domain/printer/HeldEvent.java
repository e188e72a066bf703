package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.event.PrintEventActionEnum;

import java.util.Optional;

/**
 * A job waiting for release. Filters read its pages, copies and duplex setting here, and other
 * fields through getPrintEvent.
 */
public interface HeldEvent {

    PrintEvent getPrintEvent();

	String getPrinterDisplayName();

    int getCopies();

    int getTotalPages();

    Optional<Double> getCostWithPrintSettingUpdates();
    
    boolean isAccountAssigned();

    boolean isGrayscale();

    boolean isDuplex();

    PrintEventActionEnum getAction();

    long getActionSetDate();

    long getLastPrintProviderActivity();

    /**
     * The time, in milliseconds since the epoch, when the held job times out.
     */
    long getExpiryTime();

}
