/*
 * Encodes a string as the lowercase hexadecimal SHA-256 digest of its UTF-8 bytes, so the same
 * input always gives the same 64-character value.
 */
package biz.brarorex.pcng.ext.device.session;

import com.google.common.hash.Hashing;
import com.papercut.server.lang.device.session.VendorKeyEncoder;

import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;

@Component("vendorKeyEncoder")
public class VendorKeyEncoderImpl implements VendorKeyEncoder {

    @Override
    public String encode(final String value) {
        return Hashing.sha256()
                .hashString(value, StandardCharsets.UTF_8)
                .toString();
    }

}
