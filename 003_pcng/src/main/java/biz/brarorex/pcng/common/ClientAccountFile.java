/*
 * Saves and loads lists of ClientAccount as a zip stream with one named entry. Inside the entry, a
 * DataOutputStream writes the layout number, the account count, then each account's values in
 * saveToVector order with no type markers. Reading finds the entry, checks the layout against the
 * caller's, and decodes each account using a blank account's value list as a type template. The
 * file methods wrap the stream methods, and writing goes to an ".incomplete" file that replaces
 * the target only after all data is written.
 */
package biz.brarorex.pcng.common;

import biz.brarorex.pcng.util.ApplicationException;
import biz.brarorex.pcng.util.io.IOUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ClientAccountFile {
    private static final Logger logger = LoggerFactory.getLogger(ClientAccountFile.class);

    private static final String CLIENT_ACCOUNTS_ZIP_ENTRY = "client-accounts";

    /**
     * Writes the client accounts to file.
     */
    public static void writeClientAccountFile(String fileName, List<ClientAccount> accounts, int accountFormat)
            throws IOException {
        FileOutputStream fos = null;
        try {
            File file = new File(fileName);
            fileName = file.getCanonicalPath();
            // Writing to a sibling temp file leaves the previous file intact if serialization
            // throws; it is deleted only once the new data is complete.
            File tempFile = new File(fileName + ".incomplete");

            logger.debug("Writing client account file to: {}", fileName);

            File parentDir = new File(fileName).getParentFile();

            //Check if all parent dirs exist, or create them...if needed
            if (!parentDir.exists()) {
                // A failure here is only logged; the FileOutputStream on the next step then throws
                // if the directory is still missing.
                if (!parentDir.mkdirs()) {
                    logger.debug("Unable to create parent dirs");
                }
            }
            fos = new FileOutputStream(tempFile);
            writeClientAccountsToStream(fos, accounts, accountFormat);

            // Closed before the delete and rename so the written data is released first; the close
            // in finally covers the paths that throw before this point.
            IOUtils.closeQuietly(fos);

            // Delete failures are only logged; a failed rename is thrown.
            if (file.exists()) {
                logger.debug("Deleting previous client account file: {}", fileName);
                if (!file.delete()) {
                    logger.debug("Unable to delete old parent account file.");
                }
            }
            // Delete failures were only logged, but if the rename fails it throws, which leaves
            // the complete data in the temp file.
            if (!tempFile.renameTo(file)) {
                logger.debug("Unable to rename tmp file to: {}", file);
                throw new IOException("Unable to rename " + tempFile + " to: " + file);
            }

            logger.debug("Completed writing client account file.");
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * Load the PaperCut client accounts data file.
     */
    public static List<ClientAccount> readClientAccountFile(String fileName, int accountFormat,
                                                            boolean loadDisabledSharedAccounts) throws IOException {

        FileInputStream fin = null;

        try {
            File f = new File(fileName);
            fileName = f.getAbsolutePath();

            long start = System.currentTimeMillis();
            logger.debug("Loading account data from file: {}", fileName);

            if (!f.exists()) {
                throw new FileNotFoundException("Cannot find client account file: " + fileName);
            }

            // The stream is closed in finally even when decoding throws.
            fin = new FileInputStream(f);
            List<ClientAccount> accounts = readClientAccountsFromStream(fin, accountFormat, loadDisabledSharedAccounts);

            long stop = System.currentTimeMillis();

            logger.debug("Completed loading account data from file. Took: {}ms. Accounts: {}",
                    stop - start, accounts.size());

            return accounts;
        } finally {
            IOUtils.closeQuietly(fin);
        }
    }

    /**
     * Writes the client accounts to stream.
     */
    public static void writeClientAccountsToStream(OutputStream out, List<ClientAccount> accounts, int accountFormat)
            throws IOException {
        // The zip and data streams are finished and flushed but not closed, so the caller's stream
        // stays open and the caller must close it.
        ZipOutputStream zipOut = new ZipOutputStream(out);
        zipOut.putNextEntry(new ZipEntry(CLIENT_ACCOUNTS_ZIP_ENTRY));
        DataOutputStream dos = new DataOutputStream(zipOut);
        //write a version number
        dos.writeInt(accountFormat); //account data format version

        // The count lets the reader size its list and know how many accounts to decode.
        dos.writeInt(accounts.size());

        for (var clientAccount : accounts) {
            writeListToStream(dos, clientAccount.saveToVector(accountFormat));
        }

        dos.flush();
        zipOut.finish();
    }

    /**
     * Reads the client accounts from stream.
     */
    public static List<ClientAccount> readClientAccountsFromStream(InputStream in, int accountFormat,
                                                                   boolean loadDisabledSharedAccounts)
            throws IOException {
        // Skips any other entries until the named one is found; if none matches, the loop ends
        // with ze null.
        ZipInputStream zipIn = new ZipInputStream(in);
        ZipEntry ze = null;
        while ((ze = zipIn.getNextEntry()) != null) {
            if (CLIENT_ACCOUNTS_ZIP_ENTRY.equals(ze.getName())) {
                break; //continue...expected entry is found!
            }
        }

        if (ze == null) { //Expected entry is not found
            throw new ApplicationException("Invalid client account file, and does not contain the entry: "
                    + CLIENT_ACCOUNTS_ZIP_ENTRY);
        }

        // Reads only the data of the entry just found.
        DataInputStream din = new DataInputStream(zipIn);

        //version number
        int format = din.readInt(); //account data format version
        if (format != accountFormat) {
            throw new ApplicationException("Unsupported client file format: " + format + ". Expecting: " +
                    accountFormat);
        }

        int size = din.readInt();
        List<ClientAccount> accounts = new ArrayList<>(size);
        // A blank account of the same layout gives the element types, in their positions, of every
        // account written with that layout.
        List<Object> prototypeList = new ClientAccount(0).saveToVector(accountFormat);
        for (int i = 0; i < size; i++) {
            List<Object> acctList = readListFromStream(din, prototypeList);
            var clientAccount = ClientAccount.loadFromList(acctList, accountFormat);

            // Conditionally load accounts based on disabled flag
            if (loadDisabledSharedAccounts || !clientAccount.isDisabled()) {
                accounts.add(clientAccount);
            }
        }
        // Only the entry is closed; the caller still owns and closes the input stream.
        zipIn.closeEntry();
        return accounts;
    }

    /**
     * Reads one value per template element with the DataInputStream method that matches the
     * element's type; readUTF pairs with the writeUTF used on write. A null or unsupported
     * template element throws before anything is read for it.
     */
    private static List<Object> readListFromStream(DataInputStream in, List<Object> prototype) throws IOException {

        List<Object> r = new ArrayList<>(prototype.size());
        for (var protoObj : prototype) {
            switch (protoObj) {
                case null -> throw new IllegalArgumentException("Null prototype data not supported");
                case String s -> {
                    s = in.readUTF();
                    if (s.isEmpty()) {
                        s = "";
                    }
                    r.add(s);
                }
                case Integer i -> r.add(in.readInt());
                case Boolean b -> r.add(in.readBoolean());
                case Double v -> r.add(in.readDouble());
                case Float v -> r.add(in.readFloat());
                default -> throw new IllegalArgumentException(
                        "Unsupported type to serialize: " + protoObj.getClass().getName());
            }
        }
        return r;
    }

    /**
     * A null element, such as a PIN or name set to null, throws. writeUTF throws
     * UTFDataFormatException for strings longer than 65535 encoded bytes.
     */
    private static void writeListToStream(DataOutputStream out, List<Object> data) throws IOException {
        for (var obj : data) {
            switch (obj) {
                case null -> throw new IllegalArgumentException("Null data not supported");
                case String s -> out.writeUTF(s);
                case Integer i -> out.writeInt(i);
                case Boolean b -> out.writeBoolean(b);
                case Double v -> out.writeDouble(v);
                case Float v -> out.writeFloat(v);
                default -> throw new IllegalArgumentException("Unsupported type to serialize: " + obj.getClass().getName());
            }
        }
    }
}
