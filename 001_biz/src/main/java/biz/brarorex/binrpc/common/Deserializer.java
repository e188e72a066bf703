/*
 * Decodes the byte stream written by Serializer. readCall on the server and readReply on the
 * client each check the leading kind byte, then decode typed values with the recursive readValue,
 * whose cases mirror Serializer.writeValue. The input is wrapped in a BufferedInputStream that may
 * read ahead, so one Deserializer must be kept for the life of a connection; a second one on the
 * same stream could miss bytes the first had already buffered.
 */
package biz.brarorex.binrpc.common;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the messages written by {@link Serializer}. Lists come back as Vector and maps as
 * Hashtable, as with XML-RPC. An end of stream before a message starts is an EOFException.
 */
public class Deserializer {

    private final DataInputStream _in;

    public Deserializer(InputStream in) {
        _in = new DataInputStream(new BufferedInputStream(in));
    }

    public Call readCall() throws IOException {
        // Any other kind byte is an IOException. An end of stream here surfaces as the
        // EOFException from readByte, which the socket server treats as the client closing.
        expect(Serializer.CALL, _in.readByte());
        String method = readString();
        // The parameters must be encoded as a list, since the value is cast to Vector.
        return new Call(method, (Vector) readValue());
    }

    /**
     * Returns the result of a reply, or throws the fault the server sent instead.
     */
    public Object readReply() throws IOException, RPCFault {
        byte kind = _in.readByte();
        if (kind == Serializer.FAULT) {
            // A fault carries two string values, code then message, in the order Serializer.fault
            // writes them.
            String code = (String) readValue();
            throw new RPCFault(code, (String) readValue());
        }
        expect(Serializer.REPLY, kind);
        return readValue();
    }

    private static void expect(byte expected, byte kind) throws IOException {
        if (kind != expected) {
            throw new IOException("Unexpected binary RPC message type: " + kind);
        }
    }

    private byte[] readBytes() throws IOException {
        int len = _in.readInt();
        if (len < 0) {
            throw new IOException("Negative binary RPC length: " + len);
        }
        // Grow with the data actually received rather than trusting the length up front.
        byte[] buf = new byte[Math.min(len, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
        // For a length of 20000 the loop reads 8192, 8192 and then 3616 bytes; readFully throws
        // EOFException if the stream ends inside the value.
        while (len > 0) {
            int n = Math.min(len, buf.length);
            _in.readFully(buf, 0, n);
            out.write(buf, 0, n);
            len -= n;
        }
        return out.toByteArray();
    }

    private String readString() throws IOException {
        return new String(readBytes(), StandardCharsets.UTF_8);
    }

    private Object readValue() throws IOException {
        byte type = _in.readByte();
        switch (type) {
            case Serializer.NULL:
                return null;
            case Serializer.STRING:
                return readString();
            case Serializer.INT:
                return Integer.valueOf(_in.readInt());
            case Serializer.DOUBLE:
                return Double.valueOf(_in.readDouble());
            case Serializer.BOOLEAN:
                return Boolean.valueOf(_in.readBoolean());
            case Serializer.BYTES:
                return readBytes();
            case Serializer.DATE:
                return new Date(_in.readLong());
            case Serializer.LIST: {
                // Elements are read recursively, so nested lists and maps become nested Vectors
                // and Hashtables; a negative size runs no iterations and gives an empty list.
                int size = _in.readInt();
                Vector list = new Vector();
                for (int i = 0; i < size; i++) {
                    list.add(readValue());
                }
                return list;
            }
            case Serializer.MAP: {
                int size = _in.readInt();
                Hashtable map = new Hashtable();
                for (int i = 0; i < size; i++) {
                    // Keys are bare length-prefixed strings without a type byte, matching
                    // writeString on the writing side.
                    String key = readString();
                    Object value = readValue();
                    // Hashtable holds no nulls; a null entry is left out.
                    if (value != null) {
                        map.put(key, value);
                    }
                }
                return map;
            }
            default:
                throw new IOException("Unknown binary RPC value type: " + type);
        }
    }
}
