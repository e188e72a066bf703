/*
 * Saves and loads lists of ClientAccount as a zip stream holding a single "client-accounts" entry.
 * The entry holds the format number, the account count and each account's vector fields as
 * untagged DataOutput primitives. When writing to a file, the data goes to a temporary file first,
 * which then replaces the target. When reading, the entry is found, the format and count are
 * checked, and a prototype vector of a blank account tells the reader which primitive to read for
 * each field.
 */
package biz.brarorex.pcng.common;

import biz.brarorex.pcng.util.io.IOUtils;

import java.io.IOException;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Account file.
 */
public final class ClientAccountFile
{

private static final Log logger = LogFactory.getLog(ClientAccountFile.class);

/** The only entry expected in a valid client accounts file. */
private static final String CLIENT_ACCOUNTS_ZIP_ENTRY = "client-accounts";

/**
 * @param fileName output file for account data.
 * @param accounts list of client accounts to save.
 * @param accountFormat the format to save in.
 * @throws IOException
 */
public static void writeClientAccountFile(String fileName, java.util.List<ClientAccount> accounts, int accountFormat) throws IOException
{
    java.io.FileOutputStream fos = null;
    try
    {
        java.io.File file = new java.io.File(fileName);
        fileName = file.getCanonicalPath();

        // All data is written to "<name>.incomplete" first, so the target name is only given a
        // fully written file.
        java.io.File tempFile = new java.io.File(fileName + ".incomplete");
        logger.debug("Writing client account file to: " + fileName);

        java.io.File parentDir = new java.io.File(fileName).getParentFile();
        if (!parentDir.exists())
        {
            parentDir.mkdirs();
        }

        fos = new java.io.FileOutputStream(tempFile);
        writeClientAccountsToStream(fos, accounts, accountFormat);
        // Closed before the rename so the data is flushed and the file is released. The second
        // close in finally then does nothing.
        IOUtils.closeQuietly(fos);

        if (file.exists())
        {
            logger.debug("Deleting previous client account file: " + fileName);
            // File.renameTo may fail when the destination exists on some platforms, so the old
            // file is removed first. From this point until the rename, the target name does not
            // exist.
            file.delete();
        }
        if (!tempFile.renameTo(file))
        {
            throw new IOException("Unable to rename " + tempFile + " to: " + file);
        }
        logger.debug("Completed writing client account file.");
    }
    finally
    {
        IOUtils.closeQuietly(fos);
    }
}

/**
 * Return a vector containing a list of the client accounts stored in the supplied file.
 * 
 * @param fileName configuration data file.
 * @param accountFormat format of the account data to return.
 * @return vector of accounts read from file.
 * @throws IOException
 */
public static java.util.Vector<ClientAccount> readClientAccountFile(String fileName, int accountFormat) throws IOException
{
    java.io.FileInputStream fin = null;
    try
    {
        java.io.File f = new java.io.File(fileName);
        fileName = f.getAbsolutePath();
        long start = System.currentTimeMillis();
        logger.debug("Loading account data from file: " + fileName);

        // Checked up front so the error names the absolute path, rather than leaving it to the
        // stream constructor.
        if (!f.exists())
        {
            throw new java.io.FileNotFoundException("Cannot find client account file: " + fileName);
        }

        fin = new java.io.FileInputStream(f);
        java.util.Vector<ClientAccount> accounts = readClientAccountsFromStream(fin, accountFormat);

        long stop = System.currentTimeMillis();
        logger.debug("Completed loading account data from file. Took: " + (stop - start) + "ms. Accounts: " + accounts.size());
        return accounts;
    }
    finally
    {
        IOUtils.closeQuietly(fin);
    }
}

/**
 * writes list to output stream
 * 
 * @throws IOException
 */
public static void writeClientAccountsToStream(java.io.OutputStream out, java.util.List<ClientAccount> accounts, int accountFormat) throws IOException
{
    // Layout inside the entry: int format, int account count, then each account's fields in
    // saveToVector order.
    java.util.zip.ZipOutputStream zipOut = new java.util.zip.ZipOutputStream(out);
    zipOut.putNextEntry(new java.util.zip.ZipEntry(CLIENT_ACCOUNTS_ZIP_ENTRY));

    java.io.DataOutputStream dos = new java.io.DataOutputStream(zipOut);
    dos.writeInt(accountFormat);
    dos.writeInt(accounts.size());
    for (ClientAccount clientAccount : accounts)
    {
        java.util.Vector<Object> data = clientAccount.saveToVector(accountFormat);
        writeVectorToStream(dos, data);
    }
    dos.flush();
    // finish writes the zip trailer without closing the caller's stream, so whoever opened the
    // stream still closes it.
    zipOut.finish();
}

/**
 * reads client accounts from input stream
 * 
 * @throws IOException
 */
public static java.util.Vector<ClientAccount> readClientAccountsFromStream(java.io.InputStream in, int accountFormat) throws IOException
{
    java.util.zip.ZipInputStream zipIn = new java.util.zip.ZipInputStream(in);
    java.util.zip.ZipEntry ze;
    boolean found = false;
    // Entries with other names are skipped, and reading stops at the first entry named
    // "client-accounts".
    do
    {
        ze = zipIn.getNextEntry();
        if (ze == null)
        {
            break;
        }
        if (CLIENT_ACCOUNTS_ZIP_ENTRY.equals(ze.getName()))
        {
            found = true;
        }
    }
    while (!found);

    if (!found)
    {
        throw new biz.brarorex.pcng.util.ApplicationException("Invalid client account file, and does not contain the entry: " + CLIENT_ACCOUNTS_ZIP_ENTRY);
    }

    java.io.DataInputStream din = new java.io.DataInputStream(zipIn);
    int format = din.readInt();
    if (format != accountFormat)
    {
        throw new biz.brarorex.pcng.util.ApplicationException("Unsupported client file format: " + format + ". Expecting: " + accountFormat);
    }
    int size = din.readInt();
    // A negative count is rejected before the loop, and a count of zero returns an empty vector.
    if (size < 0)
    {
        throw new biz.brarorex.pcng.util.ApplicationException("Invalid client account count: " + size);
    }
    java.util.Vector<ClientAccount> accounts = new java.util.Vector<ClientAccount>();

    // The stream carries no type tags, so a blank account's vector in the same format supplies the
    // element types. For format 3 these are five Strings, a Boolean and two Integers. Vectors in
    // other formats still read, but loadFromVector then rejects them.
    Vector<Object> prototypeVector = new ClientAccount(0).saveToVector(accountFormat);

    for (int i = 0; i < size; i++)
    {
        Vector<Object> acctVector = readVectorFromStream(din, prototypeVector);
        accounts.add(ClientAccount.loadFromVector(acctVector, accountFormat));
    }
    zipIn.closeEntry();
    return accounts;
}

/**
 * Builds the result by reading one value per prototype slot with the matching DataInput method. A
 * mismatch with what was written corrupts every later value, and a short stream throws
 * EOFException.
 */
private static Vector<Object> readVectorFromStream(java.io.DataInputStream in, Vector<Object> prototype) throws IOException
{
    Vector<Object> r = new Vector<Object>(prototype.size());
    for (Object protoObj : prototype)
    {
        if (protoObj == null)
        {
            throw new IllegalArgumentException("Null prototype data not supported");
        }
        else if (protoObj instanceof String)
        {
            r.add(in.readUTF());
        }
        else if (protoObj instanceof Integer)
        {
            r.add(in.readInt());
        }
        else if (protoObj instanceof Boolean)
        {
            r.add(in.readBoolean());
        }
        else if (protoObj instanceof Double)
        {
            r.add(in.readDouble());
        }
        else if (protoObj instanceof Float)
        {
            r.add(in.readFloat());
        }
        else
        {
            throw new IllegalArgumentException("Unsupported type to serialize: " + protoObj.getClass().getName());
        }
    }
    
    return r;
}

/**
 * Mirror of readVectorFromStream and must support the same types. writeUTF uses a length prefix
 * and rejects strings whose modified UTF-8 form exceeds 65535 bytes, throwing
 * UTFDataFormatException.
 */
private static void writeVectorToStream(java.io.DataOutputStream out, java.util.Vector<Object> data) throws IOException
{
    for (Object obj : data)
    {
        if (obj == null)
        {
            throw new IllegalArgumentException("Null data not supported");
        }
        else if (obj instanceof String)
        {
            out.writeUTF((String) obj);
        }
        else if (obj instanceof Integer)
        {
            out.writeInt((Integer) obj);
        }
        else if (obj instanceof Boolean)
        {
            out.writeBoolean((Boolean) obj);
        }
        else if (obj instanceof Double)
        {
            out.writeDouble((Double) obj);
        }
        else if (obj instanceof Float)
        {
            out.writeFloat((Float) obj);
        }
        else
        {
            throw new IllegalArgumentException("Unsupported type to serialize: " + obj.getClass().getName());
        }
    }
}
}
