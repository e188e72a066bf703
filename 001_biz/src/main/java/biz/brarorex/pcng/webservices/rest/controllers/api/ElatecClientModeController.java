/*
 * Accepts card-read notifications posted as JSON by networked card readers and passes the card
 * data to the card reader manager, keyed by the sender's remote address.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.ext.device.netcardreader.web.WebNetworkCardReaderManager;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ElatecClientModeController {
    private static final Logger logger = LoggerFactory.getLogger(ElatecClientModeController.class);

    private final WebNetworkCardReaderManager webNetworkCardReaderManager;

    @Autowired
    public ElatecClientModeController(final WebNetworkCardReaderManager webNetworkCardReaderManager) {
        this.webNetworkCardReaderManager = webNetworkCardReaderManager;
    }

    /**
     * CardData is cast to String: a missing key passes null, and a value of another type fails
     * with ClassCastException before anyone is notified.
     */
    @PostMapping("/elatec/cardRead")
    public ResponseEntity<Void> handleCardRead(final HttpServletRequest request, @RequestBody final Map<String, Object> payload) {
        logger.debug("Received request: {}", request);

        // notify the listener for the reader's address
        this.webNetworkCardReaderManager.notifyListener(request.getRemoteAddr(), (String)payload.get("CardData"));

        // Answers 200 with an empty body whenever notifyListener returns without throwing.
        return ResponseEntity.ok().build();
    }
}
