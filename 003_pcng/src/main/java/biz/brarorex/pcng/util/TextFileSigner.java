package biz.brarorex.pcng.util;

import biz.brarorex.pcng.util.io.IOUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

/**
 * Signs plain text files with an RSA signature line and verifies them.
 */
public final class TextFileSigner
{
    private static final int KEY_SIZE = 2048;
    private static final String ALGORITHM = "RSA";
    private static final String SIGNATURE_TYPE = "MD5withRSA"; // NOSONAR

    private TextFileSigner()
    {
        // Intended to be empty
    }

    public static EncodedKeyPair generateKeyPair()
    {
        KeyPairGenerator keyPairGenerator;
        try
        {
            keyPairGenerator = KeyPairGenerator.getInstance(ALGORITHM);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new TextFileSignerException(e.getMessage());
        }
        keyPairGenerator.initialize(KEY_SIZE);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        PrivateKey privateKey = keyPair.getPrivate();
        PublicKey publicKey = keyPair.getPublic();
        // Store the private and public keys in base 64 format
        String privateKeyString = new String(Base64.encodeBase64(privateKey.getEncoded()));
        String publicKeyString = new String(Base64.encodeBase64(publicKey.getEncoded()));

        return new EncodedKeyPair(publicKeyString, privateKeyString);
    }

    public static void signFile(String privateKey, File inFile, File outFile)
    {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try
        {
            fis = new FileInputStream(inFile);
            fos = new FileOutputStream(outFile);
            signStream(privateKey, fis, fos);
        }
        catch (TextFileSignerException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new TextFileSignerException(e.getMessage(), e);
        }
        finally
        {
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(fos);
        }
    }

    public static void signStream(String privateKey, InputStream inStream, OutputStream outStream)
    {
        try
        {
            SignedFile signedFile = new SignedFile();
            signedFile.setBody(inStream);

            // create a RSA private key on the fly
            byte[] privateKeyBytes = Base64.decodeBase64(privateKey.getBytes());
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
            PrivateKey key = keyFactory.generatePrivate(privateKeySpec);

            // sign an MD5 digest using the the RSA algorithm and the private
            // key
            Signature signer = Signature.getInstance(SIGNATURE_TYPE);
            signer.initSign(key);

            byte[] body = signedFile.getBodyAsByteArray();

            signer.update(body);

            byte[] theSig = signer.sign();

            // encode the signature in base 64
            String sig = new String(Base64.encodeBase64(theSig));
            signedFile.setSignature(sig);

            // save the serialized, signed file
            signedFile.save(outStream);
        }
        catch (Exception e)
        {
            throw new TextFileSignerException(e.getMessage(), e);
        }
    }

    public static SignedFile loadSignedFile(File file) throws IOException
    {
        FileInputStream fin = new FileInputStream(file);
        try
        {
            return loadSignedStream(fin);
        }
        finally
        {
            IOUtils.closeQuietly(fin);
        }
    }

    public static SignedFile loadSignedStream(InputStream in) throws IOException
    {
        SignedFile signedFile = new SignedFile();
        signedFile.load(in);
        return signedFile;
    }

    public static boolean verifySignedFile(String publicKey, SignedFile signedFile)
    {
        return verifySignedByteArray(publicKey, signedFile.getBodyAsByteArray(), signedFile.getSignature().getBytes());
    }

    public static boolean verifySignedByteArray(String publicKey, byte[] bodyByteArray, byte[] signatureByteArray)
    {
        try
        {
            // create the RSA key on the fly
            byte[] publicKeyBytes = Base64.decodeBase64(publicKey.getBytes());
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
            PublicKey key = keyFactory.generatePublic(publicKeySpec);

            // verify the signature of an MD5 digest using the RSA algorithm
            Signature signer = Signature.getInstance(SIGNATURE_TYPE);
            signer.initVerify(key);

            signer.update(bodyByteArray);

            boolean signatureVerified = false;

            try
            {
                byte[] theSig = Base64.decodeBase64(signatureByteArray);

                signatureVerified = signer.verify(theSig);
            }
            catch (SignatureException signError)
            {
                signatureVerified = false;
            }

            return signatureVerified;
        }
        catch (Exception e)
        {
            throw new TextFileSignerException(e.getMessage());
        }
    }

    static void main(String[] args)
    {
        if (args.length == 0 || "generate-keys".equals(args[0]))
        {
            EncodedKeyPair kp = generateKeyPair();
            System.out.println("Public Key: " + kp.getPublicKey());
            System.out.println("Private Key: " + kp.getPrivateKey());
        }
    }

    public static class EncodedKeyPair
    {
        private final String _publicKey;
        private final String _privateKey;

        protected EncodedKeyPair(String publicKey, String privateKey)
        {
            _publicKey = publicKey;
            _privateKey = privateKey;
        }

        public String getPrivateKey()
        {
            return _privateKey;
        }

        public String getPublicKey()
        {
            return _publicKey;
        }
    }

    /**
     * Class that represents a plain text file with a signature line on the
     * bottom of the file.
     */
    public static class SignedFile
    {
        private static final String CHAR_ENCODING = "ISO-8859-1";
        private static final String SIG_PREFIX = "signature=";
        private static final String END_OF_LINE = "\r\n";
        private String _signature;
        private List<String> _lines;

        protected SignedFile()
        {
            // Intentionally blank
        }

        /**
         * Loads the key file from the given input stream and copies the lines
         * without the signature line into the array list. Lines starting with
         * the prefix "signature=" are removed, and the value of the last such
         * line is kept as the signature.
         *
         * @param is Input stream where file contents are to be read. Cannot be
         * null
         * @throws IOException in case of stream errors
         */
        protected void load(InputStream is) throws IOException
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(is, CHAR_ENCODING)); // NOSONAR
            String line;

            _lines = new ArrayList<>();
            _signature = "";

            while ((line = in.readLine()) != null)
            {
                if (line.startsWith(SIG_PREFIX))
                {
                    int equalPos = line.indexOf('=');
                    _signature = line.substring(equalPos + 1);
                }
                else
                {
                    _lines.add(line);
                }
            }
        }

        /**
         * Saves the key file to the specified output stream. The text lines are
         * written first, then the signature line is written (with the proper prefix
         * "signature="). Lines are separated by "\r\n".
         *
         * @param os Output stream where the key file is to be written. Cannot be
         * null
         * @throws IOException in case of stream errors
         */
        protected void save(OutputStream os) throws IOException
        {
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os, CHAR_ENCODING));
            for (String line : _lines)
            {
                out.write(line);
                out.write(END_OF_LINE);
            }
            // write the signature line
            if (!_signature.isEmpty())
            {
                out.write(SIG_PREFIX);
                out.write(_signature);
                out.write(END_OF_LINE);
            }
            out.flush();
        }

        public String getSignature()
        {
            return _signature;
        }

        public void setSignature(String sig)
        {
            _signature = sig;
        }

        public InputStream getBody()
        {
            return new ByteArrayInputStream(getBodyAsByteArray());
        }

        public void setBody(InputStream in)
        {
            BufferedReader br;
            try
            {
                br = new BufferedReader(new InputStreamReader(in, CHAR_ENCODING));
            }
            catch (UnsupportedEncodingException e)
            {
                throw new ApplicationException("Unknown character encoding: " + CHAR_ENCODING, e);
            }
            _lines = new ArrayList<>();
            try
            {
                String line;
                while ((line = br.readLine()) != null)
                {
                    _lines.add(line);
                }
            }
            catch (IOException e)
            {
                throw new RuntimeException("Unable to read from input stream");
            }
        }

        public byte[] getBodyAsByteArray()
        {
            if (_lines == null)
            {
                return new byte[0];
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try
            {
                BufferedWriter br = new BufferedWriter(new OutputStreamWriter(outputStream, CHAR_ENCODING));
                for (String line : _lines)
                {
                    br.write(line);
                    br.write(END_OF_LINE);
                }
                br.close();
            }
            catch (IOException e)
            {
                throw new ApplicationException("Unable to write to byte array");
            }
            return outputStream.toByteArray();
        }
    }
}
