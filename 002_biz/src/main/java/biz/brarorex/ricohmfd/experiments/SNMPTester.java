/*
 * Runs ad hoc SNMP probes against a device. main walks a MIB subtree through RicohSNMPReader and
 * prints each identifier with its value. test1 reads a single entry over a raw SNMPv1 connection
 * and prints it as an int.
 */
package biz.brarorex.ricohmfd.experiments;

import biz.brarorex.ricohmfd.snmp.RicohSNMPReader;

import java.math.BigInteger;
import java.net.InetAddress;

import snmp.SNMPInteger;
import snmp.SNMPObject;
import snmp.SNMPObjectIdentifier;
import snmp.SNMPSequence;
import snmp.SNMPVarBindList;
import snmp.SNMPv1CommunicationInterface;

public class SNMPTester {
  public static void main(String[] args) throws Exception {

    RicohSNMPReader r = new RicohSNMPReader("192.168.1.200", "public");
    // The reader's MIB configuration is set from what the device reports before the connection is
    // used for the walk.
    r.setMibConfig(r.determineMIBConfig());

    SNMPVarBindList x = r.getConnection().retrieveAllMIBInfo("1.3.6.1.4.1.367.3.2.1.2.19.5.1");


    for (int i = 0; i < x.size(); i++) {
      // Each varbind is a two-item sequence: the identifier at index 0 and the value at index 1.
      SNMPSequence pair = (SNMPSequence)x.getSNMPObjectAt(i);
      SNMPObjectIdentifier oid = (SNMPObjectIdentifier)pair.getSNMPObjectAt(0);
      SNMPObject value = pair.getSNMPObjectAt(1);
      System.out.println(oid + " = " + value);
    }

  }
  
  public static void test1() throws Exception {

    SNMPv1CommunicationInterface c = new SNMPv1CommunicationInterface(0, InetAddress.getByName("192.168.1.200"), "public");
    SNMPVarBindList r = c.getMIBEntry("1.3.6.1.4.1.367.3.2.1.2.19.5.1.9.18");
    
    SNMPSequence pair = (SNMPSequence)r.getSNMPObjectAt(0);
    System.out.println(pair);
    System.out.println(pair.size());
    
    SNMPObjectIdentifier a = (SNMPObjectIdentifier)pair.getSNMPObjectAt(0);
    System.out.println("id = " + a);
   
    SNMPInteger value = (SNMPInteger)pair.getSNMPObjectAt(1);
    
    BigInteger bigIntValue = (BigInteger)value.getValue();
    // SNMPInteger carries a BigInteger, and intValue keeps only its low 32 bits, so a value above
    // 2147483647 prints wrapped.
    int intValue = bigIntValue.intValue();
    System.out.println(intValue);
    
    c.closeConnection();
  }
}
