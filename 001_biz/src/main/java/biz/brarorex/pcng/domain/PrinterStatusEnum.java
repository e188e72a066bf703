/*
 * Defines the printer statuses as named constants on the LocalizedEnum base, with static lookups
 * that pass this class to the base's registry helpers. getEnum turns an unmatched key into
 * UNKNOWN, and toExternalStatus maps a status to JobReleasePrinterStatus by matching names.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.LocalizedEnum;

import com.papercut.server.lang.ext.device.JobReleasePrinterStatus;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrinterStatusEnum extends LocalizedEnum {

   private static final Logger logger = LoggerFactory.getLogger(PrinterStatusEnum.class);
   public static final PrinterStatusEnum OK = new PrinterStatusEnum("OK");
   public static final PrinterStatusEnum PAPER_JAM = new PrinterStatusEnum("PAPER_JAM");
   public static final PrinterStatusEnum PAPER_OUT = new PrinterStatusEnum("PAPER_OUT");
   public static final PrinterStatusEnum PAPER_LOW = new PrinterStatusEnum("PAPER_LOW");
   public static final PrinterStatusEnum PAPER_PROBLEM = new PrinterStatusEnum("PAPER_PROBLEM");
   public static final PrinterStatusEnum OUTPUT_BIN_FULL = new PrinterStatusEnum("OUTPUT_BIN_FULL");
   public static final PrinterStatusEnum NOT_AVAILABLE = new PrinterStatusEnum("NOT_AVAILABLE");
   public static final PrinterStatusEnum NO_TONER = new PrinterStatusEnum("NO_TONER");
   public static final PrinterStatusEnum OUT_OF_MEMORY = new PrinterStatusEnum("OUT_OF_MEMORY");
   public static final PrinterStatusEnum OFFLINE = new PrinterStatusEnum("OFFLINE");
   public static final PrinterStatusEnum DOOR_OPEN = new PrinterStatusEnum("DOOR_OPEN");
   public static final PrinterStatusEnum USER_INTERVENTION = new PrinterStatusEnum("USER_INTERVENTION");
   public static final PrinterStatusEnum ERROR = new PrinterStatusEnum("ERROR");
   public static final PrinterStatusEnum UNKNOWN = new PrinterStatusEnum("UNKNOWN");

   private static final long serialVersionUID = -6525818889274793935L;

   public PrinterStatusEnum(String name) {
      super(name);
   }

   /**
    * Compares by name, so any status other than OK and UNKNOWN counts as an error; PAPER_LOW, for
    * instance, returns true.
    */
   public boolean isErrorCode() {
      return !getName().equals(OK.getName()) && !getName().equals(UNKNOWN.getName());
   }

   public static PrinterStatusEnum getEnum(String key) {
      PrinterStatusEnum e = (PrinterStatusEnum) LocalizedEnum.getEnum(PrinterStatusEnum.class, key);
      // A key with no match yields UNKNOWN instead of null, so this lookup never returns null.
      return e == null ? UNKNOWN : e;
   }

   public static Map<String, PrinterStatusEnum> getEnumMap() {
      return LocalizedEnum.getEnumMap(PrinterStatusEnum.class);
   }

   public static List<PrinterStatusEnum> getEnumList() {
      return LocalizedEnum.getEnumList(PrinterStatusEnum.class);
   }

   public static Iterator<PrinterStatusEnum> iterator() {
      return LocalizedEnum.iterator(PrinterStatusEnum.class);
   }

   public JobReleasePrinterStatus toExternalStatus() {
      try {
         // valueOf needs an exact constant name in JobReleasePrinterStatus. A status whose name
         // has no counterpart there throws IllegalArgumentException, which is logged and turned
         // into UNKNOWN.
         return JobReleasePrinterStatus.valueOf(getName());
      } catch (IllegalArgumentException e) {
         logger.error("Unknown Printer Status Type: {}", getName());
         return JobReleasePrinterStatus.UNKNOWN;
      }
   }
}
