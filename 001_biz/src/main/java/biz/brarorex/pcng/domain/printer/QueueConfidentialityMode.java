package biz.brarorex.pcng.domain.printer;

import biz.brarorex.pcng.util.LocalizedEnum;

import java.util.List;

/**
 * Algorithms for hiding details of pending jobs in queues when publishing.
 * Note that this is not for security, only to hide what other users are printing.
 */
public class QueueConfidentialityMode extends LocalizedEnum {

    private static final long serialVersionUID = 7652801023899012369L;

    /**
     * The second argument is the RPC name, which differs from the enum name. For example,
     * DONT_HIDE is sent as "HIDE_NONE", and renaming either side breaks that mapping.
     */
    public static final QueueConfidentialityMode DONT_HIDE = new QueueConfidentialityMode("DONT_HIDE", "HIDE_NONE");
    public static final QueueConfidentialityMode HIDE_DOCUMENT_NAMES_ONLY = new QueueConfidentialityMode("HIDE_DOCUMENT_NAMES_ONLY", "HIDE_NAME");

    // Used for (de)serializing 'this' object via the RPC mechanism.
    private final String rpcName;

    /**
     * The constructor is private, so these two are the only modes.
     */
    private QueueConfidentialityMode(String name, String rpcName) {
        super(name);
        this.rpcName = rpcName;
    }

    public static QueueConfidentialityMode getEnum(String name) {
        return (QueueConfidentialityMode) getEnum(QueueConfidentialityMode.class, name);
    }

    public static List<QueueConfidentialityMode> getEnumList() {
        return getEnumList(QueueConfidentialityMode.class);
    }

    public String getRPCName() {
        return rpcName;
    }

}
