/*
 * Wraps one HTTP reply. The constructor fixes validity from the status code and reads the body
 * once; a non-empty body is parsed into the property map that get, getError and isEmpty consult.
 * Reading must happen here because the caller closes the response right after construction.
 */
package biz.brarorex.pcng.ext.paymentgateway.networkapi;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the JSON response body into a map of properties. Checks for valid fields.
 *  
 */
public class NetworkAPIResponse {

    private static final Logger logger = LoggerFactory.getLogger(NetworkAPIResponse.class);

    private Map<String, Object> properties;
    private boolean validResponse;

    public NetworkAPIResponse(Response response) throws IOException {
        logger.debug("NetworkAPIResponse: Begin");
        this.properties = new HashMap<>();

        // && binds before ||, so 2xx and 404 both count as valid: 204 and 404 are valid, 500 is
        // not.
        this.validResponse = response.code() >= 200 && response.code() < 300 || response.code() == 404;

        String bodyContent = "";
        if (response.body() != null) {
            bodyContent = response.body().string();
        }

        // An empty body leaves the map empty; a body that is not a JSON object makes readValue
        // throw to the caller.
        if (!bodyContent.isEmpty()) {
            ObjectMapper objectMapper = new ObjectMapper();
            properties = objectMapper.readValue(bodyContent, Map.class);
            logger.debug("NetworkAPIResponse: Response body not empty, status code {}", response.code());
        } else {
            logger.debug("NetworkAPIResponse: Response body empty, status code {}", response.code());
        }
        logger.debug("NetworkAPIResponse: End");
    }

    /**
     * Returns null for absent keys and for keys mapped to null, logging the reply's "error" field
     * when there is one.
     */
    @Nullable
    public Object get(String key) {
        if (findKey(key)) {
            return properties.get(key);
        }
        if (getError() != null) {
            logger.error(getError());
        }

        return null;
    }

    public String getError() {
        return (String) this.properties.get("error");
    }

    private boolean findKey(String key) {
        if (this.properties.get(key) == null) {
            logger.debug("Cannot find key: " + key);
            return false;    
        }
        return true;
    }

    public boolean getValidResponse() {
        return validResponse;
    }

    public void setValidResponse(boolean value) {
        this.validResponse = value;
    }

    public boolean isEmpty() {
        return this.properties.isEmpty();
    }
}
