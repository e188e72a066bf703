/*
 * Accepts a JSON list of print rooms on an internal POST endpoint and hands it to the registration
 * service; the controller exists only when the applicationServer profile is active. Bean
 * validation checks the body first: the list must be present and each room needs a non-empty name,
 * url and type, or Spring rejects the request before the method runs. An IllegalArgumentException
 * from the service maps to 400, and success gives 200 with no body.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.service.jarrah.JarrahPrintRoomRegistration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("applicationServer")
public class JarrahAPIController {

        private static final Logger logger = LoggerFactory.getLogger(JarrahAPIController.class);
        static final String JARRAH_REGISTER_PATH = "/internal/jarrah/print-rooms";
        private final JarrahPrintRoomRegistration jarrahPrintRoomRegistration;

        @Autowired
        public JarrahAPIController(final JarrahPrintRoomRegistration jarrahPrintRoomRegistration) {
                this.jarrahPrintRoomRegistration = jarrahPrintRoomRegistration;
        }

        @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
        public static class JarrahRegistrationRequest {
                @NotNull
                @Valid
                List<JarrahPrintRoom> printRoomList;

                /**
                 * The room fields are public, so Jackson binds them without any visibility
                 * annotation.
                 */
                public static class JarrahPrintRoom {
                        @NotEmpty
                        public String name;
                        @NotEmpty
                        public String url;
                        @NotEmpty
                        public String type;
                }
        }

        // Bind request data straight to fields rather than through setters.
        @InitBinder
        private void initBinder(WebDataBinder binder) {
                binder.initDirectFieldAccess();
        }

        @PostMapping(path = JARRAH_REGISTER_PATH, consumes = MediaType.APPLICATION_JSON_VALUE)
        public ResponseEntity<Void> registerJarrahPrintRooms(
                        @Valid @RequestBody final JarrahRegistrationRequest registrationRequest,
                        final HttpServletRequest request) {
                // The remote address is only logged at debug level and plays no part in
                // registration.
                String remoteAddr = request.getRemoteAddr();
                logger.debug("Jarrah registration request from: {}", remoteAddr);
                try {
                        // An empty list passes validation, since only NotNull is checked on the
                        // list, so it reaches the service.
                        jarrahPrintRoomRegistration.registerJarrahPrintRooms(registrationRequest.printRoomList);
                } catch (IllegalArgumentException e) {
                        logger.error("Could not register jarrah print rooms", e);
                        return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
                }
                return new ResponseEntity<>(HttpStatus.OK);
        }
}
