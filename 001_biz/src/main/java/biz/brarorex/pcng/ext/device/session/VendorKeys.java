/*
 * Checks vendor credentials against a built-in table in which both the vendor ID and the vendor
 * key are stored only in encoded form. validate goes through lookup to find the entry for the
 * encoded ID, then encodes the supplied key and requires an exact string match. Either failure
 * raises ApplicationException, each with its own message. The table is filled once in the
 * constructor and never changed afterwards, so lookups succeed only while the encoder is
 * deterministic.
 */
package biz.brarorex.pcng.ext.device.session;

import biz.brarorex.pcng.util.ApplicationException;

import com.papercut.server.lang.device.session.VendorKeyEncoder;

import java.util.Optional;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VendorKeys {

    /**
     * The injected encoder; with VendorKeyEncoderImpl each value becomes a 64-character lowercase
     * hexadecimal SHA-256 digest, the same form as the table entries.
     */
    private final VendorKeyEncoder vendorKeyEncoder;
    /**
     * Keys are encoded vendor IDs and values are encoded vendor keys, so a plain-text ID or key
     * never matches an entry directly. Properties is a Hashtable, so concurrent reads are
     * synchronized.
     */
    private final Properties vendorKeys = new Properties();

    /**
     * The table is filled before the encoder is stored; the order is harmless because filling the
     * table does no encoding.
     */
    @Autowired
    public VendorKeys(VendorKeyEncoder vendorKeyEncoder) {
        // SHA-256 vendorID=vendorKey
        vendorKeys.setProperty("d3ba05945ead0214d187cc0b52da7bb4149e50104cf0669ea17274c7fec72965","82e4b0abf481ffaa3e9c253b46070ba2f056597fa4f6e76639335ba4328d1a11");
        vendorKeys.setProperty("f44e64e75f3948e9f73f8dfa94721c4ce8cbb4f265c4790c702b2d41cfbf2753","956cef2550775efff4f3bcfaba2ffb09917d4e7a31bcc9faf86414c67679cd60");
        vendorKeys.setProperty("91298c390ffa3ff70f9735c7d56c4d98aa9eb16b9adb48c417dd632491bf6918","50d4ef5e714961673fccb68b8ec8faef1c3860037f68e0b6a66616094bd88fb3");
        vendorKeys.setProperty("f731b0dd983617758f315f699ed0d76a91e703cfff1df19608d15caa49059ecb","1cd8b3c716b1d791220e38c82ba5ed5b1a14984b49366e410da5d2811539e568");
        vendorKeys.setProperty("5e070788d9c5bfc7e0aca0bfd6ea54fad8b013488d5e68455b5d9fafda1c5494","05dd413c7dfe98946c20ca5ad8c1ae22b5c9fdb6f4021c799ac31bfc204bd925");
        vendorKeys.setProperty("47012d819a2d70b8d236a2e868a4fe4d9f234dc73c4ed60741e58132c149d2aa","23d64a4ecc8cfc8e99c22d4521cf7b851b463e832f9328892496622f4abc01e3");
        vendorKeys.setProperty("725dc2b9a2b68a5fb8b1abce153f7fe4bf4b5b96ae52ea20493228b83195f829","52dced3d539e696ecdea937d0dbdb5ca94b3fe2155dd36d37ab1185ff8272fe2");
        vendorKeys.setProperty("b83a7509081580441024e328467aa70e5a9b6de2c5205aaf2366de0a96224a94","0e30f8efbc25c4b5cfb0dde97cacf8ac812dc4cea831a9db84af5549f7dc5c25");
        vendorKeys.setProperty("8d18ae48e03ffc2c811bfee8f1768409b62ebd33120d6611b7fe991cfe02c08a","f77c48a5d9b82d6f7b4d2e3e5c9e847a87bbccb13a11b0c36707068bbc792a07");
        vendorKeys.setProperty("327778306973871a8788e1c2dbf85dc11c84e7f7f1e746793d9d4e0650d441fc","109e947412c1fb7e35537c0662cca10bc80552d0b891e471fed56949831d13d7");
        vendorKeys.setProperty("cd0f4a46eb6637057c9e5a30d93e6b634876ebbec78d8e287c3dcd983ec33205","9f64e54b9091f1f7d59c4fe2d98a5887a5491094d794fecc4735fa4dd3c01d82");
        vendorKeys.setProperty("477ac069c92444c741ea13cee1c9cdc0fe163f4a9486aa5b784afc4b232433ce","8fd3639a15c8bb813fbed8c337594fb1635a418d0f538c7c6564df38aadf581e");
        vendorKeys.setProperty("8197e76514f27a9e3974d28d88675dbfa2f2a35dcad2ae110851fe15f6238b38","574929d355070cc0f578f6f51b586ff4cb71650d64e8dc19326be0fd9f560b4e");
        vendorKeys.setProperty("f649d0268d0943ab28d0caf15275026b30efeacc872dfcbc92d47acdab1593d1","fbcce8b274fd9a3863fa073a09e73fff1fdcf504cb0b1a70eb3b0dbc12ef7d75");
        vendorKeys.setProperty("e6b0b61fece4ceda557456bf3f83c3b2501ba06de171749c4d2443bc7277f766","1272374ec37646583b6088b8d605e18ff6994d91dad05a3d4be4f1b828e0bd45");
        vendorKeys.setProperty("ce8b65657d0a509126bd4dc88e1cb054e8ce4c7554e25afa0a6cd7fd7d91d779","410d3043b83ea422415ef0d084de5363693c8c100566fbdef139524bba71b54c");
        vendorKeys.setProperty("ecc7feee14a40e68015ee40e4cb855d4f8c7f52ebffb5b2ce3f7993c5ee0370e","51e367c142df4da7cd351649ee533dc7c2f5814d0821af550c3a5fbef9938d52");
        vendorKeys.setProperty("978d9a9ab21da8092feb56914a9466cf55206ffb12847e6a5da3b6903e518415","d9683b9ff19716edd61007f52b79934cf299507f1ccd556f7a302a6462a438e3");
        vendorKeys.setProperty("45da6a38984e5b647edfd780b8d3d2e006a2b293513b0a5cda0891ddf0ce8771","6159ee699b6dc698ec8ef7119a61c53a4936aac7916427c3e1febfefd8c6572d");
        vendorKeys.setProperty("ea98b73c8a94c83b33322eb83c9a9060b31605f98e8d2aadc8bc41ca292079cb","af90726c227f6031196b109b3b2bcfd548a022c7a24427553c70ad4a7efd1cec");
        vendorKeys.setProperty("cc61403f64aa01937cdbc2578f28e3158e01fa66d6dcf1552ff939d2fd2a5d24","f80d3a5fb1b8fb1a6498fc07ce27dd681bab218365fa2ab6fb3c701a0f2320f9");
        vendorKeys.setProperty("f63f9800ebe280e27659ec65558273f2a6f5777ff5f1add4e275a1a2c3eb8b6c","38df59795455cdfb0c7228f35f5d34056d1fb08c6dcc640001e297afcb14d8a2");
        vendorKeys.setProperty("3531703bd7e32a561635718876aad22e81b7af756d40d81414ccf49dba64389a","2ecefe2ce3bccac24e9021714cc09bfdfbe95499fec48347f0c4b735c3cef916");
        vendorKeys.setProperty("22aabb43d04aa3d5f4e4cf6aa0caf25d2c54f072a8001d5ceaba251c387024eb","9c83fbba692900572ad3602ea9833fdd634e19182346666034dd22c1595cbe2b");
        vendorKeys.setProperty("6aadd07b8d6797f159a166b99c13df7fc8b666fab62016642d6323931002b8f6","935bfba28f7f6c76b7f340d079286437762d82e18b7acd4e64c67c637b38c482");
        vendorKeys.setProperty("01b0fe9f39c82eed485fc7430a6d02f42fdc64d08c1eed60136794a29ba345ed","b4835febe662bb8cec36a72c6f1c04302ff0d4c2efc73e8ad4243116d8992183");
        vendorKeys.setProperty("74be190573de2aaaba7ebbe78ba4e4a1b876fc3ccc7add301a9c5327a2dd5bf6","44e213b74e5f79f7d67299f92cacdd729c38c0c01ae051b753e80f148f1e672a");
        vendorKeys.setProperty("a2dc8fed4a65bf73f8596b040b8e569f080467beb942e5696a31370a63923ee3","64001cbc086b1832046d5d411d79f3ebd8047800d89c2f66aada4fc038aaf218");
        vendorKeys.setProperty("db94814334e87ae3095dd41f153944532ec1c503c9fc9648074971e734265b06","6f66b5c04400ba4e9708373d5f971d70af4306f3ae3fd351cc3c2a14dc450694");
        vendorKeys.setProperty("f3d1e443d264cf35226f40808ba39cfb97ed653da52ba04d0dfe7fe8aa21bbbd","cadd136189bb5009cb140a28d21b5f0840ba9e46c7af9442e4349232fb0b6997");
        vendorKeys.setProperty("281954f6dd5502a2495c64c863243e9b068e717a916494936af2e9a8382910f4","4e80ef7ab0a80bd375bd6fb3188561222dfc8a3c3b9487128295bd6abf271a68");
        vendorKeys.setProperty("74c4c5be3041ccb808cb15122efad7aa4489e000a592d3a4b65edd60ced853c7","d750687063e9afed01d485b115714902386319c4d414fccd0e686ba1c108dbe2");
        vendorKeys.setProperty("80d8f82fc6da53627bbfedfcd63c1b035635358a3a5c5ffaa0fcc6d4f489736f","2ba4ba02b5606510c78ac4d653649c31a2ad86591682597fe3ed21f7268d4e53");
        vendorKeys.setProperty("14f6d862d9b3dbd91eb1ee6b320b4b96c0f671cff4e0f07376b3e502fe3c27c1","beefa295ddcf64232d901a6dc272f7aaf21df00f013debff947c308bfd2e6f4b");
        vendorKeys.setProperty("47fb5c791ae28ad7d21a82689d59ef61899512975949b0f255098c282a76634b","fbbf0cfa027a3ea7a24a24fd02a7a52f41f1ef44489edf7b760859cfa6ef0a3a");

        this.vendorKeyEncoder = vendorKeyEncoder;
    }

    /**
     * Encodes the plain vendor ID and returns the stored encoded key, or empty when the ID isn't
     * listed. Encoding is exact, so "abc" and "ABC " are different IDs. Package-private: code
     * outside this package checks credentials through validate.
     */
    Optional<String> lookup(final String vendorId) {
        return  Optional.ofNullable(vendorKeys.getProperty(vendorKeyEncoder.encode(vendorId)));
    }

    /**
     * An unknown ID fails first, with a message naming the supplied ID, before the key is looked
     * at. A known ID whose key encodes to a different value fails with a generic message that
     * doesn't show the stored value. The method returns normally only on a match.
     */
    public void validate(final String vendorId, final String vendorKey) {
        final String vendor = lookup(vendorId)
                                    .orElseThrow(() -> new ApplicationException("Unknown vendor: " + vendorId));
        // The encoded key is compared with the stored value, so callers pass the plain key while
        // the table holds it only in encoded form.
        if (!vendorKeyEncoder.encode(vendorKey)
                                 .equals(vendor)) {
            throw new ApplicationException("Invalid vendor credentials.");
        }
    }
}
