/*
 * Declares the integrated scanning and fax phonebook calls exposed over XML-RPC, using Hashtable
 * and Vector, the struct and array types of classic XML-RPC bindings. Every call starts with a key
 * and the device name. Scan action calls also name the scanner source and the user, while the
 * update, completion and status calls refer to a job by its scan job id.
 */
package biz.brarorex.pcng.ext.device;

import java.util.Hashtable;
import java.util.Vector;

public interface ScanningXMLRPCAPI {

    Hashtable<String, Object> getIntegratedScanActions(final String key, final String deviceName,
                                                              final String scannerSource, final String userName);

    Hashtable<String, Object> getIntegratedScanActionDetails(final String key, final String deviceName, final String scannerSource,
                                                                    final String userName, final String scanActionKey);

    /**
     * Unlike the other calls, this one receives the job attributes as a table and returns a
     * string-to-string table.
     */
    Hashtable<String, String> integratedScanJobStarted(final String key, final String deviceName,
                                                              final String scannerSource, final String userName, final String scanActionKey,
                                                              final Hashtable<String, Object> jobAttributes);

    boolean integratedScanJobUpdated(final String key, final String deviceName, final String scanJobId,
                                            final Hashtable<String, Object> jobAttributes);

    boolean integratedScanJobCompleted(final String key, final String deviceName, final String scannerSource,
                                              final String scanJobId, final String errorMessage);

    String getIntegratedScanJobStatus(final String key, final String deviceName, final String scanJobId);

    /**
     * Both overloads return the rows from startRowIndex to endRowIndex as a vector of rows; the
     * second also takes first and last name search terms.
     */
    Vector<Vector<Object>> getFaxPhonebook(final String key, final String deviceName,
                                                  final String scannerSource, final int startRowIndex, final int endRowIndex);

    Vector<Vector<Object>> getFaxPhonebook(final String key, final String deviceName,
                                                  final String scannerSource, final String firstNameSearchTerm,
                                                  final String lastNameSearchTerm, final int startRowIndex, final int endRowIndex);

    Vector<Hashtable<String, Object>> getScanActionTableOptionRows(final String key, final String deviceName,
                                                                          final String scannerSource, final String userName, final String scanActionKey);

}
