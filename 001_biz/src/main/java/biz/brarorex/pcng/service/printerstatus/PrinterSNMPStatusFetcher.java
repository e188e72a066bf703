package biz.brarorex.pcng.service.printerstatus;

import com.papercut.server.lang.SNMPConfiguration;
import com.papercut.server.snmp.PrinterSNMPStatusUtils;

import java.time.Duration;

import org.springframework.stereotype.Service;

/*
 * This is a wrapper around the static status method in PrinterSNMPStatusUtils, exposed as a Spring managed bean.
 */
@Service
public class PrinterSNMPStatusFetcher {

    /**
     * Calls go through this instance method, so the monitor gets the fetch by injection and can be
     * given a substitute. The timeout is passed through unchanged.
     */
    public PrinterSNMPStatusUtils.PrinterSNMPStatus fetchSNMPStatus(final String networkAddress, final Duration timeout, final PrinterSNMPStatusUtils.SnmpStatusByteOrder snmpStatusByteOrder, final SNMPConfiguration snmpSecurity) {
        return PrinterSNMPStatusUtils.getSNMPPrinterStatus(networkAddress, timeout, snmpStatusByteOrder, snmpSecurity);
    }
}
