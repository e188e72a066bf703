/*
 * Reads status flags, error state and page counters from a Ricoh multifunction device over SNMPv1,
 * using one shared connection held in _connection that the constructor opens and setCommunity
 * replaces. determineMIBConfig walks a counter type table and builds a RicohMIBConfig of counter
 * OIDs. The count getters read _mibConfig instead, which starts with all fields null and changes
 * only through setMibConfig, so a discovered config must be stored there before counts come back
 * as anything but -1. Single reads go through getIntMIBEntry or getStringMIBEntry, which wrap any
 * failure in ClientException; the higher-level methods catch these and return false, -1 or null.
 */
package biz.brarorex.ricohmfd.snmp;

import biz.brarorex.extdevice.client.ClientException;
import biz.brarorex.extdevice.client.ToStringBuilder;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import snmp.SNMPInteger;
import snmp.SNMPObjectIdentifier;
import snmp.SNMPSequence;
import snmp.SNMPVarBindList;
import snmp.SNMPv1CommunicationInterface;

@SuppressWarnings("all")
public class RicohSNMPReader
{
  /**
   * Logger.
   */
  private static final Logger logger = Logger.getLogger(RicohSNMPReader.class);

  private InetAddress _address = null;
  private String _community = null;

  private SNMPv1CommunicationInterface _connection;

  /**
   * Under this prefix, column 2 holds a type code per row and column 9 holds the counter value for
   * the same row index.
   */
  private static final String MIB_COUNTER_PREFIX = "1.3.6.1.4.1.367.3.2.1.2.19.5.1.";
  /* MIB Addresses - not all are the same depending on the device */
  private RicohMIBConfig _mibConfig = new RicohMIBConfig();

  public RicohSNMPReader(final String hostname, final String community)
      throws SocketException, UnknownHostException
  {
    if (logger.isDebugEnabled()) {
      logger.debug("Creating SNMP connection to: " + hostname);
    }
    _address = InetAddress.getByName(hostname);
    _community = community;

    _connection = newConnection(_address, _community);
  }

  private static SNMPv1CommunicationInterface newConnection(
      InetAddress address, String community) throws SocketException
  {
    SNMPv1CommunicationInterface connection =
        new SNMPv1CommunicationInterface(0, address, community);
    // The 5000 ms timeout applies to each request, so an unreachable device delays each read by up
    // to five seconds before it fails.
    connection.setSocketTimeout(5000);
    return connection;
  }

  public String getCommunity()
  {
    return _community;
  }

  public void setCommunity(String community)
  {
    // StringUtils.equals also treats two nulls as equal, so setting null twice opens no
    // connection.
    if (StringUtils.equals(_community, community)) {
      return;
    }

    // create the new connection before assigning it. Thus if the connection
    // cannot be created, the attempt will fail without breaking the existing
    // connection
    try {
      SNMPv1CommunicationInterface connection =
          newConnection(_address, community);
      // The old connection is closed only after the new one exists; close swallows its own errors,
      // so the swap always completes.
      close();
      _connection = connection;
      _community = community;
      logger.debug("SNMP community updated");
    } catch (SocketException se) {
      // On failure both the old connection and the old community stay in place.
      logger.debug("Failed to update SNMP community", se);
    }
  }

  public SNMPv1CommunicationInterface getConnection()
  {
    return _connection;
  }

  /**
   * Attempts to find the MIB counter addresses on the device
   *
   * @return Config object containing MIB Addresses
   */
  public RicohMIBConfig determineMIBConfig()
  {
    RicohMIBConfig mc = new RicohMIBConfig();

    try {
      logger.debug("Determining SNMP MIB counters dynamically");

      // Walks every row under prefix + "2", and each row pairs a row OID with an integer type
      // code.
      final SNMPVarBindList typeResult =
          _connection.retrieveMIBTable(MIB_COUNTER_PREFIX + "2");
      for (int i = 0; i < typeResult.size(); i++) {
        final SNMPSequence pair =
            (SNMPSequence) typeResult.getSNMPObjectAt(i);

        final SNMPObjectIdentifier oid =
            (SNMPObjectIdentifier) pair.getSNMPObjectAt(0);
        final SNMPInteger value = (SNMPInteger) pair.getSNMPObjectAt(1);

        final long[] mibDigits = (long[]) oid.getValue();
        if (mibDigits.length == 0) {
          continue;
        }

        // get the last part of the oid and construct the result oid
        final long lastMIBDigit = mibDigits[mibDigits.length - 1];

        // A value that is not an integer throws ClassCastException, which ends the walk; the
        // counters found so far are still returned.
        final BigInteger typeId = (BigInteger) value.getValue();
        final int typeValue = typeId.intValue();

        // Example: a row whose OID ends in 3 with type 604 sets colorCopyCountMIB to the prefix +
        // "9.3". Types 201 and 605 both map to grayscale, later rows of the same type overwrite
        // earlier ones, and unknown types are ignored.
        switch (typeValue) {
          case 701:
            final String newMIB = MIB_COUNTER_PREFIX + "9." + lastMIBDigit;
            logger.info("Found duplex MIB: " + newMIB);
            mc.duplexCopyCountMIB = newMIB;
            break;

          case 700:
            final String newMIB1 = MIB_COUNTER_PREFIX + "9." + lastMIBDigit;
            logger.info("Found large paper MIB: " + newMIB1);
            mc.largePaperCountMIB = newMIB1;
            break;

          case 201:
          case 605:
            final String newMIB2 = MIB_COUNTER_PREFIX + "9." + lastMIBDigit;
            logger.info("Found grayscale copy MIB: " + newMIB2);
            mc.grayScaleCopyCountMIB = newMIB2;
            break;

          case 604:
            final String newMIB3 = MIB_COUNTER_PREFIX + "9." + lastMIBDigit;
            logger.info("Found color copy MIB: " + newMIB3);
            mc.colorCopyCountMIB = newMIB3;
            break;
        }
      }
    } catch (final Throwable e) {
      // Any failure is only logged, so the caller gets a config whose unmatched fields stay null.
      logger.warn("Unable to dynamically determine SNMP MIB counter values. "
          + "Address: " + _address + "  Error: " + e.getMessage(), e);
    }

    logger.debug("MIB config: " + mc);

    return mc;
  }

  public CopyCounts getCopyCounts()
  {
    // Each counter is read on its own, so one failed read sets only that field to -1; -1 also
    // means no OID is configured.
    final CopyCounts counts = new CopyCounts();

    try {
      counts.color = getColorCopyCount();
    } catch (Throwable e) {
      counts.color = -1;
    }

    try {
      counts.grayScale = getGrayscaleCopyCount();
    } catch (Throwable e) {
      counts.grayScale = -1;
    }

    try {
      counts.duplex = getDuplexCount();
    } catch (Throwable e) {
      counts.duplex = -1;
    }

    try {
      counts.largePaper = getLargePaperCount();
    } catch (Throwable e) {
      counts.largePaper = -1;
    }

    return counts;
  }

  public boolean isPrinterRunning()
  {
    try {
      final int v =
          getIntMIBEntry("1.3.6.1.2.1.25.3.5.1.1.1", "Printer Status");
      // Only a status value of exactly 4 counts as running; any other value or a failed read gives
      // false.
      return (v == 4);
    } catch (final Throwable e) {
      if (logger.isTraceEnabled()) {
        logger.trace("Error getting printer status: " + e.getMessage());
      }
      return false;
    }
  }

  public boolean isCopierRunning()
  {
    // Example: a value of 6 (binary 110) has bit 2 set, so the copier counts as running.
    return checkBitMIBField("1.3.6.1.4.1.367.3.2.1.2.2.22.0",
        2, "Copier Status");
  }

  public boolean isScannerRunning()
  {
    return checkBitMIBField("1.3.6.1.4.1.367.3.2.1.2.2.18.0",
        8, "Scanner Status");
  }

  public boolean isFaxRunning()
  {
    return checkBitMIBField("1.3.6.1.4.1.367.3.2.1.2.2.21.0",
        2, "Fax Status");
  }

  public int getColorCopyCount()
  {
    if (StringUtils.isBlank(_mibConfig.colorCopyCountMIB)) {
      return -1;
    }
    return getIntMIBEntry(_mibConfig.colorCopyCountMIB, "Color Copy Count");
  }

  public int getGrayscaleCopyCount()
  {
    if (StringUtils.isBlank(_mibConfig.grayScaleCopyCountMIB)) {
      return -1;
    }
    return getIntMIBEntry(
        _mibConfig.grayScaleCopyCountMIB, "Grayscale Copy Count");
  }

  public int getDuplexCount()
  {
    if (StringUtils.isBlank(_mibConfig.duplexCopyCountMIB)) {
      return -1;
    }
    return getIntMIBEntry(_mibConfig.duplexCopyCountMIB, "Duplex Count");
  }

  public int getLargePaperCount()
  {
    if (StringUtils.isBlank(_mibConfig.largePaperCountMIB)) {
      return -1;
    }
    return getIntMIBEntry(_mibConfig.largePaperCountMIB, "Large Paper Count");
  }

  private boolean checkBitMIBField(
      final String mib, int bitNumber, final String fieldDesc)
  {
    final int value = getIntMIBEntry(mib, fieldDesc);

    // Tests one bit; for bitNumber 8 the mask is 256.
    return ((value & (1 << bitNumber)) == (1 << bitNumber));
  }

  private boolean checkCharBit(final int indexFromLeft, final char value)
  {

    // Bits are counted from the most significant bit of a byte: index 0 gives mask 128 and index 5
    // gives mask 4.
    final int inverseBitIndex = 7 - indexFromLeft;

    final int mask = 1 << inverseBitIndex;

    return ((value & mask) == mask);
  }

  public String getPrinterErrorState()
  {
    try {
      String printerError = getStringMIBEntry(
          "1.3.6.1.2.1.25.3.5.1.2.1", "device status");

      if (printerError.length() >= 1) {
        final char byteA = printerError.charAt(0);

        if (logger.isDebugEnabled()) {
          logger.debug("Printer Error Status (1): " + ((int) byteA));
        }

        // The checks run in order and the first set bit wins, so jammed is reported over doorOpen;
        // if no checked bit in the first byte is set, the second byte is tried.
        if (checkCharBit(5, byteA)) {
          return "jammed";
        }
        if (checkCharBit(4, byteA)) {
          return "doorOpen";
        }
        if (checkCharBit(3, byteA)) {
          return "noToner";
        }
        if (checkCharBit(1, byteA)) {
          return "noPaper";
        }
      }

      // A reply shorter than two characters, including an empty one, yields null when the first
      // byte matched nothing.
      if (printerError.length() < 2) {
        return null;
      }

      final char byteB = printerError.charAt(1);

      if (logger.isDebugEnabled()) {
        logger.debug("Printer Error Status (2): " + ((int) byteB));
      }

      if (checkCharBit(0, byteB)) {
        return "inputTrayMissing";
      }
      if (checkCharBit(1, byteB)) {
        return "outputTrayMissing";
      }
      if (checkCharBit(5, byteB)) {
        return "inputTrayEmpty";
      }
    } catch (final Throwable t) {
      logger.debug("Unable to obtain printer status: " + t.getMessage(), t);
    }

    // Retrieval errors are not passed on to the caller
    return null;
  }

  public String getStringMIBEntry(final String mib, final String fieldDesc)
  {
    try {
      final SNMPVarBindList r = _connection.getMIBEntry(mib);
      Object obj = getValueFromResult(r);

      // A null value yields an empty string, byte arrays are decoded as ASCII, and any other
      // object uses its toString.
      String s = "";
      if (obj instanceof byte[]) {
        s = new String((byte[]) obj, "ASCII");
      } else if (obj != null) {
        s = obj.toString();
      }

      if (logger.isTraceEnabled()) {
        logger.trace("SNMP: " + fieldDesc + ": " + s);
      }

      return s;
    } catch (final Throwable e) {
      // Unlike getIntMIBEntry, failures here are not trace-logged before they are wrapped.
      throw new ClientException(
          "Error getting SNMP MIB: " + mib + " - " + e.getMessage(), e);
    }
  }

  public int getIntMIBEntry(final String mib, final String desc)
  {
    try {
      final SNMPVarBindList r = _connection.getMIBEntry(mib);
      // A non-integer value throws ClassCastException and a null value throws
      // NullPointerException, and both are wrapped below; intValue keeps only the low 32 bits of
      // larger counters.
      final BigInteger bi = (BigInteger) getValueFromResult(r);
      final int c = bi.intValue();
      if (logger.isTraceEnabled()) {
        logger.trace("SNMP: " + desc + ": " + c);
      }
      return c;
    } catch (final Throwable e) {
      if (logger.isTraceEnabled()) {
        logger.trace("SNMP: Error getting " + desc + ": " + e.getMessage());
      }
      throw new ClientException(
          "Error getting SNMP MIB: " + mib + " - " + e.getMessage(), e);
    }
  }

  private Object getValueFromResult(final SNMPVarBindList r)
  {
    // Only the first variable binding is read; index 0 of the pair is the OID and index 1 is the
    // value.
    final SNMPSequence pair = (SNMPSequence) r.getSNMPObjectAt(0);
    return pair.getSNMPObjectAt(1).getValue();
  }

  public void close()
  {
    try {
      // Errors on close are ignored, so close can be called on a connection that is already
      // closed.
      _connection.closeConnection();
    } catch (final Throwable e) {
    }
  }

  /**
   * Holds counter OIDs; a blank field makes the matching count getter return -1 without querying
   * the device.
   */
  public static class RicohMIBConfig
  {
    public String colorCopyCountMIB;
    public String grayScaleCopyCountMIB;
    public String largePaperCountMIB;
    public String duplexCopyCountMIB;

    public String toString()
    {
      return new ToStringBuilder("MIBConfig")
          .append("colorCopyCountMIB", colorCopyCountMIB)
          .append("grayScaleCopyCountMIB", grayScaleCopyCountMIB)
          .append("largePaperCountMIB", largePaperCountMIB)
          .append("duplexCopyCountMIB", duplexCopyCountMIB).toString();
    }
  }

  public final synchronized RicohMIBConfig getMibConfig()
  {
    return _mibConfig;
  }

  public final synchronized void setMibConfig(
      final RicohMIBConfig mibConfig)
  {
    // Replaces the whole config object, and later count reads use the fields of the new object.
    _mibConfig = mibConfig;
  }
}
