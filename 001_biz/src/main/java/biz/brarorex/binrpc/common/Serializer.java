package biz.brarorex.binrpc.common;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Writes binary RPC messages. A message is one kind byte ('C' call, 'R' reply, 'F' fault) followed
 * by typed values, each a type byte and its data (see {@link #writeValue(Object)}). Values are the
 * XML-RPC types: String, Integer, Double, Boolean, byte[], Date, List and Map, plus null. Output is
 * buffered until {@link #flush()}.
 */
public class Serializer {

    static final byte CALL = 'C';
    static final byte REPLY = 'R';
    static final byte FAULT = 'F';

    static final byte NULL = 'N';
    static final byte STRING = 'S';
    static final byte INT = 'I';
    static final byte DOUBLE = 'D';
    static final byte BOOLEAN = 'Z';
    static final byte BYTES = 'B';
    static final byte DATE = 'T';
    static final byte LIST = 'V';
    static final byte MAP = 'H';

    private final DataOutputStream _out;

    public Serializer(OutputStream out) {
        _out = new DataOutputStream(new BufferedOutputStream(out));
    }

    public void call(String method, Vector params) throws IOException {
        _out.writeByte(CALL);
        writeString(method);
        writeValue(params);
    }

    public void reply(Object result) throws IOException {
        _out.writeByte(REPLY);
        writeValue(result);
    }

    public void fault(RPCFault fault) throws IOException {
        _out.writeByte(FAULT);
        writeValue(fault.getCode());
        writeValue(fault.getMessage());
    }

    public void flush() throws IOException {
        _out.flush();
    }

    private void writeString(String s) throws IOException {
        writeBytes(s.getBytes(StandardCharsets.UTF_8));
    }

    private void writeBytes(byte[] b) throws IOException {
        _out.writeInt(b.length);
        _out.write(b);
    }

    /**
     * Strings and byte arrays are an int length and the (UTF-8) bytes, Integer an int, Double a
     * double, Boolean a byte, Date the long milliseconds, a List its int size and elements, a Map
     * its int size and (String key, value) pairs.
     */
    private void writeValue(Object value) throws IOException {
        if (value == null) {
            _out.writeByte(NULL);
        } else if (value instanceof String) {
            _out.writeByte(STRING);
            writeString((String) value);
        } else if (value instanceof Integer) {
            _out.writeByte(INT);
            _out.writeInt(((Integer) value).intValue());
        } else if (value instanceof Double) {
            _out.writeByte(DOUBLE);
            _out.writeDouble(((Double) value).doubleValue());
        } else if (value instanceof Boolean) {
            _out.writeByte(BOOLEAN);
            _out.writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof byte[]) {
            _out.writeByte(BYTES);
            writeBytes((byte[]) value);
        } else if (value instanceof Date) {
            _out.writeByte(DATE);
            _out.writeLong(((Date) value).getTime());
        } else if (value instanceof List) {
            List list = (List) value;
            _out.writeByte(LIST);
            _out.writeInt(list.size());
            for (Iterator i = list.iterator(); i.hasNext();) {
                writeValue(i.next());
            }
        } else if (value instanceof Map) {
            Map map = (Map) value;
            _out.writeByte(MAP);
            _out.writeInt(map.size());
            for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                writeString((String) e.getKey());
                writeValue(e.getValue());
            }
        } else {
            throw new IOException("Unsupported binary RPC type: " + value.getClass().getName());
        }
    }
}
