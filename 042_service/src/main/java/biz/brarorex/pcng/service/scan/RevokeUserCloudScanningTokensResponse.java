/*
 * Holds the outcome of revoking users' cloud scanning tokens: either plain success, or failure
 * with a list of per-provider errors. The nested Jackson deserializer chooses between the two by
 * the shape of the JSON. A JSON array becomes the error list. An object whose "status" is "OK" in
 * any letter case becomes success.
 */
package biz.brarorex.pcng.service.scan;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class RevokeUserCloudScanningTokensResponse {

    /**
     * Empty for a successful result, never replaced after construction.
     */
    private final List<StorageProviderAuthRevocationError> errors;

    private final boolean success;

    public RevokeUserCloudScanningTokensResponse() {
        errors = Collections.emptyList();
        success = true;
    }

    /**
     * Any list passed here marks the result as failed, even an empty one, so isSuccess rather than
     * the error count is what decides success.
     */
    public RevokeUserCloudScanningTokensResponse(final List<StorageProviderAuthRevocationError> errors) {
        this.errors = errors;
        success = false;
    }

    /**
     * Each error adds "provider: error. " and the final trim drops the trailing space; two errors
     * (A, x) and (B, y) give "A: x. B: y.".
     */
    public String getConcatenatedErrors() {
        if (errors.isEmpty()) {
            return "";
        } else {
            final StringBuilder sb = new StringBuilder();
            for (final StorageProviderAuthRevocationError error : errors) {
                sb.append(error.getStorageProvider()).append(": ")
                        .append(error.getError()).append(". ");
            }

            return sb.toString().trim();
        }
    }

    public List<StorageProviderAuthRevocationError> getErrors() {
        return errors;
    }

    public boolean isSuccess() {
        return success;
    }


    public static class RevokeUserCloudScanningTokenResponseDeserializer extends JsonDeserializer<RevokeUserCloudScanningTokensResponse> {
        @Override
        public RevokeUserCloudScanningTokensResponse deserialize(final JsonParser jsonParser, final DeserializationContext deserializationContext) throws IOException {
            // The whole value is read as a tree first, so its shape can be checked before any
            // typed conversion.
            final JsonNode node = jsonParser.getCodec().readTree(jsonParser);
            if (node.isArray()) { // An array is read as a list of StorageProviderAuthRevocationError instances.
                // The codec is cast to ObjectMapper to get convertValue and the type factory; a
                // parser with some other codec would fail on this cast.
                final ObjectMapper mapper = (ObjectMapper) jsonParser.getCodec();
                final List<StorageProviderAuthRevocationError> errors = mapper.convertValue(node,  mapper.getTypeFactory().
                        constructCollectionType(List.class, StorageProviderAuthRevocationError.class)
                );
                return new RevokeUserCloudScanningTokensResponse(errors);
            } else if (node.isObject() && "OK".equalsIgnoreCase(node.path("status").asText())) {
                return new RevokeUserCloudScanningTokensResponse();
            } else {
                throw new IOException("Unexpected JSON structure for RevokeUserCloudScanningTokenResponse!");
            }
        }
    }
}
