/*
 * Signs text files with an RSA key and checks them later, keeping the signature inside the file as
 * a "signature=" line. Keys travel as Base64 strings made by generateKeyPair. Signing reads the
 * input as lines through SignedFile, signs those lines rejoined with CRLF endings, and then writes
 * the lines followed by the signature line. Verifying loads a file into SignedFile, which sets the
 * signature line apart, rebuilds the same CRLF-joined bytes and checks them against the decoded
 * signature, so the original line endings do not affect the result.
 */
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

public final class TextFileSigner {
    private static final int KEY_SIZE = 2048;
    private static final String ALGORITHM = "RSA";
    private static final String SIGNATURE_TYPE = "MD5withRSA";

    private TextFileSigner() {}

    public static EncodedKeyPair generateKeyPair() {
        KeyPairGenerator keyPairGenerator;
        try {
            keyPairGenerator = KeyPairGenerator.getInstance(ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw new TextFileSignerException(e.getMessage());
        }

        keyPairGenerator.initialize(KEY_SIZE);
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        PrivateKey privateKey = keyPair.getPrivate();
        PublicKey publicKey = keyPair.getPublic();
        // getEncoded gives the PKCS#8 form of the private key and the X.509 form of the public
        // key, which is what signStream and verifySignedFile decode.
        String privateKeyString = new String(Base64.encodeBase64(privateKey.getEncoded()));
        String publicKeyString = new String(Base64.encodeBase64(publicKey.getEncoded()));
        return new EncodedKeyPair(publicKeyString, privateKeyString);
    }

    public static void signFile(String privateKey, File inFile, File outFile) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(inFile);
            fos = new FileOutputStream(outFile);
            signStream(privateKey, fis, fos);
        } catch (TextFileSignerException e) {
            throw e;
        } catch (Exception e) {
            throw new TextFileSignerException(e.getMessage(), e);
        } finally {
            // Both streams are closed here whether or not signing worked; signStream itself only
            // flushes the output.
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(fos);
        }
    }

    public static void signStream(String privateKey, InputStream inStream, OutputStream outStream) {
        try {
            SignedFile signedFile = new SignedFile();
            // Every input line is kept as body, including any that already starts with signature=.
            // Load later strips such a line, so re-signing a signed file gives a body that no
            // longer matches on verification.
            signedFile.setBody(inStream);
            byte[] privateKeyBytes = Base64.decodeBase64(privateKey.getBytes());
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
            PrivateKey key = keyFactory.generatePrivate(privateKeySpec);
            Signature signer = Signature.getInstance(SIGNATURE_TYPE);
            signer.initSign(key);
            byte[] body = signedFile.getBodyAsByteArray();
            signer.update(body);
            byte[] theSig = signer.sign();
            String sig = new String(Base64.encodeBase64(theSig));
            // encodeBase64 without chunking keeps the whole signature on one line, which save and
            // load rely on.
            signedFile.setSignature(sig);
            signedFile.save(outStream);
        } catch (Exception e) {
            throw new TextFileSignerException(e.getMessage(), e);
        }
    }

    /**
     * The stream is closed even if loading fails. Unlike signing, read errors reach the caller as
     * IOException.
     */
    public static SignedFile loadSignedFile(File file) throws IOException {
        FileInputStream fin = new FileInputStream(file);
        try {
            return loadSignedStream(fin);
        } finally {
            IOUtils.closeQuietly(fin);
        }
    }

    public static SignedFile loadSignedStream(InputStream in) throws IOException {
        SignedFile signedFile = new SignedFile();
        signedFile.load(in);
        return signedFile;
    }

    public static boolean verifySignedFile(String publicKey, SignedFile signedFile) {
        try {
            byte[] publicKeyBytes = Base64.decodeBase64(publicKey.getBytes());
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
            PublicKey key = keyFactory.generatePublic(publicKeySpec);
            Signature signer = Signature.getInstance(SIGNATURE_TYPE);
            signer.initVerify(key);
            byte[] body = signedFile.getBodyAsByteArray();
            signer.update(body);
            // A signature that does not match, or one the verifier rejects as malformed, gives
            // false. A bad public key or an unavailable algorithm throws instead. A file loaded
            // without a signature line has an empty signature.
            boolean signatureVerified = false;
            try {
                byte[] theSig = Base64.decodeBase64(signedFile.getSignature().getBytes());
                signatureVerified = signer.verify(theSig);
            } catch (SignatureException signError) {
                signatureVerified = false;
            }
            return signatureVerified;
        } catch (Exception e) {
            throw new TextFileSignerException(e.getMessage());
        }
    }

    public static void main(String[] args) throws Exception {
        // With no arguments, or with generate-keys as the first argument, prints a new Base64 key
        // pair; any other first argument does nothing.
        if (args.length == 0 || args[0].equals("generate-keys")) {
            EncodedKeyPair kp = generateKeyPair();
            System.out.println("Public Key: " + kp.getPublicKey());
            System.out.println("Private Key: " + kp.getPrivateKey());
        }
    }

    /**
     * The constructor is protected, so outside code gets instances from generateKeyPair.
     */
    public static class EncodedKeyPair {
        private String _publicKey;
        private String _privateKey;

        protected EncodedKeyPair(String publicKey, String privateKey) {
            _publicKey = publicKey;
            _privateKey = privateKey;
        }

        public String getPrivateKey() {
            return _privateKey;
        }

        public String getPublicKey() {
            return _publicKey;
        }
    }

    /**
     * Holds a file as body lines without their line endings, plus the Base64 signature text.
     * ISO-8859-1 maps every byte value to one character and back, so any byte content survives
     * apart from line endings, which are always rewritten as CRLF.
     */
    public static class SignedFile {
        private static final String CHAR_ENCODING = "ISO-8859-1";
        private static final String SIG_PREFIX = "signature=";
        private static final String END_OF_LINE = "\r\n";
        private String _signature;
        private List<String> _lines;

        protected SignedFile() {}

        protected void load(InputStream is) throws IOException {
            BufferedReader in = new BufferedReader(new InputStreamReader(is, CHAR_ENCODING));
            _lines = new ArrayList<String>();
            _signature = "";
            String line;
            while ((line = in.readLine()) != null) {
                // The signature line may appear anywhere and is not part of the body; if there are
                // several, the last one wins. Example: "signature=abc" gives abc, because the
                // first '=' belongs to the prefix.
                if (line.startsWith(SIG_PREFIX)) {
                    int equalPos = line.indexOf('=');
                    _signature = line.substring(equalPos + 1, line.length());
                } else {
                    _lines.add(line);
                }
            }
        }

        protected void save(OutputStream os) throws IOException {
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(os, CHAR_ENCODING));
            for (String line : _lines) {
                out.write(line);
                out.write(END_OF_LINE);
            }
            // The signature line is written only when a signature is set. The stream is flushed
            // but not closed, which leaves it to the caller.
            if (_signature.length() > 0) {
                out.write(SIG_PREFIX);
                out.write(_signature);
                out.write(END_OF_LINE);
            }
            out.flush();
        }

        public String getSignature() {
            return _signature;
        }

        public void setSignature(String sig) {
            _signature = sig;
        }

        public InputStream getBody() {
            return new ByteArrayInputStream(getBodyAsByteArray());
        }

        public void setBody(InputStream in) {
            BufferedReader br;
            try {
                br = new BufferedReader(new InputStreamReader(in, CHAR_ENCODING));
            } catch (UnsupportedEncodingException e) {
                throw new ApplicationException("Unknown character encoding: " + CHAR_ENCODING, e);
            }
            // Replaces any earlier body. readLine accepts LF, CR or CRLF endings, and the stream
            // is left open.
            _lines = new ArrayList<String>();
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    _lines.add(line);
                }
            } catch (IOException e) {
                throw new RuntimeException("Unable to read from input stream");
            }
        }

        public byte[] getBodyAsByteArray() {
            if (_lines == null) {
                return new byte[0];
            }
            // Each line, including the last, is followed by CRLF, so ["a", "b"] gives the six
            // bytes of "a\r\nb\r\n" whatever endings the input had. Closing the writer flushes it
            // before the bytes are taken.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                BufferedWriter br = new BufferedWriter(new OutputStreamWriter(outputStream, CHAR_ENCODING));
                for (String line : _lines) {
                    br.write(line);
                    br.write(END_OF_LINE);
                }
                br.close();
            } catch (IOException e) {
                throw new ApplicationException("Unable to write to byte array");
            }
            return outputStream.toByteArray();
        }
    }
}
