/*
 * Authenticates a user over a JSON POST and, when the body describes a print job, authorizes that
 * job. A per-username rate limit is checked first. Authentication then uses the password when one
 * is given, and otherwise only checks that the user exists. Authorization either builds a
 * PrintEvent from the job details and runs the account-use and filter checks, or authorizes the
 * user alone when no job is sent. A denial reason yields 403 only if the request carried the job
 * fields that reason depends on; otherwise it is logged and ignored. Failed authentication gives
 * 401, and every other outcome gives 200 with the normalized user name.
 */
package biz.brarorex.pcng.webservices.rest.controllers.api;

import biz.brarorex.pcng.domain.access.AccessRightList;
import biz.brarorex.pcng.domain.event.PrintEvent;
import biz.brarorex.pcng.domain.printer.PrintDeniedReasonEnum;
import biz.brarorex.pcng.domain.util.UserUtils;
import biz.brarorex.pcng.service.ConfigManager;
import biz.brarorex.pcng.service.UserDetailsAndRightsAuthenticationResponse;
import biz.brarorex.pcng.service.impl.MobilityPrintApiRateLimiter;
import biz.brarorex.pcng.service.impl.PrintEventAuthorization;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.base.MoreObjects;
import com.papercut.server.lang.PaperSizeEnum;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Date;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PrintJobAuthorizationController {

    private static final Logger logger = LoggerFactory.getLogger(PrintJobAuthorizationController.class);
    public static final String PATH = "/internal/authentication/printjob/mobility-print";
    private final PrintEventAuthorization printEventAuthorization;
    private final MobilityPrintApiRateLimiter apiRateLimiter;
    private final ConfigManager configManager;

    @Autowired
    public PrintJobAuthorizationController(final PrintEventAuthorization printEventAuthorization,
                                           final MobilityPrintApiRateLimiter apiRateLimiter,
                                           final ConfigManager configManager) {
        this.printEventAuthorization = printEventAuthorization;
        this.apiRateLimiter = apiRateLimiter;
        this.configManager = configManager;
    }

    /**
     * Jackson fills the fields directly, and any key missing from the JSON leaves its field
     * initializer in place, so absent optional values stay Optional.empty() while a missing
     * username stays null.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    static class AuthPrintJobRequest {

        String username;
        Optional<String> password = Optional.empty();
        Optional<PrintJob> printJob = Optional.empty();

        @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
        static class PrintJob {
            String serverName;
            String printerName;
            Optional<String> clientIP = Optional.empty();
            Optional<String> clientType = Optional.empty();
            Optional<Integer> copies = Optional.empty();
            Optional<Integer> colorPages = Optional.empty();
            Optional<Integer> grayscalePages = Optional.empty();
            Optional<Boolean> duplex = Optional.empty();
            Optional<String> documentName = Optional.empty();
            Optional<MediaSize> mediaSize = Optional.empty();

            @Override
            public String toString() {
                return MoreObjects.toStringHelper(this)
                        .add("serverName", serverName)
                        .add("printerName", printerName)
                        .add("clientIP", clientIP)
                        .add("clientType", clientType)
                        .add("copies", copies)
                        .add("pages", colorPages)
                        .add("pages", grayscalePages)
                        .add("duplex", duplex)
                        .add("documentName", documentName)
                        .add("mediaSize", mediaSize)
                        .toString();
            }
        }

        @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
        static class MediaSize {
            Optional<String> name = Optional.empty();
            Optional<Integer> heightMM = Optional.empty();
            Optional<Integer> widthMM = Optional.empty();

            @Override
            public String toString() {
                return MoreObjects.toStringHelper(this)
                        .add("name", name)
                        .add("heightMM", heightMM)
                        .add("widthMM", widthMM)
                        .toString();
            }
        }

        /**
         * Only username and printJob are printed, so the password never reaches the debug log that
         * prints the whole request.
         */
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("username", username)
                    .add("printJob", printJob)
                    .toString();
        }
    }

    /**
     * NON_EMPTY drops null fields and empty Optionals from the JSON, so fields a factory never set
     * are left out instead of being written as null.
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    static class AuthPrintJobResponse {

        Optional<String> normalizedUsername;
        Optional<String> message;
        Optional<String> deniedReason;
        Optional<String> deniedReasonCode;

        /**
         * Only normalizedUsername is set, so an allowed response carries at most that one key, and
         * none at all when the name is null.
         */
        static AuthPrintJobResponse allowed(@Nullable final String username) {
            final AuthPrintJobResponse authPrintJobResponse = new AuthPrintJobResponse();

            authPrintJobResponse.normalizedUsername = Optional.ofNullable(username);

            return authPrintJobResponse;
        }

        /**
         * The message must be non-null because Optional.of rejects null. Both reason fields are
         * filled only when a reason is given: the localized name with a null argument, and the
         * reason's name as the code.
         */
        static AuthPrintJobResponse disallowed(final String message,
                                               @Nullable final String username,
                                               @Nullable final PrintDeniedReasonEnum deniedReason) {
            final AuthPrintJobResponse authPrintJobResponse = new AuthPrintJobResponse();
            authPrintJobResponse.message = Optional.of(message);
            authPrintJobResponse.normalizedUsername = Optional.ofNullable(username);
            if (deniedReason != null) {
                authPrintJobResponse.deniedReason = Optional.of(deniedReason.getLocalizedName(null));
                authPrintJobResponse.deniedReasonCode = Optional.of(deniedReason.getName());
            }
            return authPrintJobResponse;
        }
    }

    @PostMapping(
            path = PATH,
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseEntity<AuthPrintJobResponse> authenticatePrintJob(@RequestBody AuthPrintJobRequest authRequest, HttpServletRequest request) {
        final String remoteAddr = request.getRemoteAddr();
        logger.debug("Validating print job authentication request from '{}': {}", remoteAddr, authRequest);

        // check rate limit before performing authentication
        if (!apiRateLimiter.isRequestInRateLimit(authRequest.username)) {
            logger.error("Request rate '{}/s' exceeded from: {}", 10, remoteAddr);
            throw new AuthenticationValidationController.RateExceededException(remoteAddr);
        }

        final AuthenticationValidationController.AuthResponse response = authenticateUser(authRequest);
        // An invalid login returns 401 with a message built from the submitted name, while
        // normalizedUsername comes from the auth response and may be absent.
        if (!response.authenticated) {
            return new ResponseEntity<>(
                    AuthPrintJobResponse.disallowed("Authentication failed: User " + authRequest.username + " is invalid", response.username, null),
                    HttpStatus.UNAUTHORIZED
            );
        } else {
            // authentication successful
            final PrintDeniedReasonEnum disallowedReason = authorizePrintJob(authRequest, response.username != null ? response.username : authRequest.username);
            if (disallowedReason != PrintDeniedReasonEnum.ALLOWED) {
                // A non-ALLOWED reason is enforced only when isDenied confirms the request holds
                // the data behind it.
                if (isDenied(disallowedReason, authRequest.printJob)) {
                    return new ResponseEntity<>(
                            AuthPrintJobResponse.disallowed(String.format(
                                    "%s: This job cannot be printed",
                                    authRequest.username
                            ), response.username, disallowedReason),
                            HttpStatus.FORBIDDEN
                    );
                } else {
                    logger.debug("Status '{}' ignored, request does not have job information required to validate it fully", disallowedReason);
                }
            }
            // Reached both for a fully allowed job and for a denial that isDenied waived.
            return new ResponseEntity<>(
                    AuthPrintJobResponse.allowed(response.username),
                    HttpStatus.OK
            );
        }
    }

    /**
     * Decides whether a denial reason is backed by data the client actually sent. Each listed
     * reason counts only when its matching job field is present or positive, and when no job is
     * present at all it counts as false. Any other non-ALLOWED reason always denies. For example,
     * TOO_MANY_PAGES with colorPages 0 and grayscalePages absent gives false, so the request is
     * allowed.
     */
    private boolean isDenied(final PrintDeniedReasonEnum disallowedReason, final Optional<AuthPrintJobRequest.PrintJob> printJob) {
        boolean denied = disallowedReason != PrintDeniedReasonEnum.ALLOWED;

        if (disallowedReason == PrintDeniedReasonEnum.DISALLOWED_DOC_NAME
                || disallowedReason == PrintDeniedReasonEnum.DUPLICATE_DOCUMENT) {
            return printJob
                    .map(p -> p.documentName.isPresent())
                    .orElse(false);
        } else if (disallowedReason == PrintDeniedReasonEnum.DISALLOWED_PAPER_SIZE) {
            return printJob
                    .map(p -> p.mediaSize.isPresent())
                    .orElse(false);
        } else if (disallowedReason == PrintDeniedReasonEnum.TOO_MANY_PAGES
                || disallowedReason == PrintDeniedReasonEnum.DISALLOWED_COLOR_MODE
                || disallowedReason == PrintDeniedReasonEnum.TOO_FEW_PAGES) {
            // A page count only counts if it is above zero, so explicitly sent zeros are treated
            // the same as missing values.
            return printJob
                    .map(p -> (p.grayscalePages.orElse(0) > 0
                            || p.colorPages.orElse(0) > 0))
                    .orElse(false);
        } else if (disallowedReason == PrintDeniedReasonEnum.TOO_MANY_COPIES) {
            return printJob
                    .map(p -> p.copies.orElse(0) > 0)
                    .orElse(false);
        } else if (disallowedReason == PrintDeniedReasonEnum.DISALLOWED_DUPLEX_MODE) {
            return printJob
                    .map(p -> p.duplex.isPresent())
                    .orElse(false);
        }

        // This is reached for ALLOWED (false) and for any reason not listed above (true).
        return denied;
    }

    /**
     * With a password the credentials are verified. Without one, only the user's existence is
     * checked, so a request without a password authenticates any known user. Both results go
     * through createAuthResponse.
     */
    private AuthenticationValidationController.AuthResponse authenticateUser(final AuthPrintJobRequest authRequest) {
        return authRequest.password
                .map(password -> printEventAuthorization.authenticateUser(authRequest.username, password))
                .map(this::createAuthResponse)
                .orElseGet(() -> createAuthResponse(printEventAuthorization.checkUserExists(authRequest.username)));
    }

    /**
     * An invalid result is logged and mapped to an unauthenticated response. A valid one carries
     * an admin flag that is true only when access rights are present and include some admin right.
     */
    private AuthenticationValidationController.AuthResponse createAuthResponse(final UserDetailsAndRightsAuthenticationResponse response) {
        if (!response.isValid()) {
            logger.info("Invalid authentication: {}", response.getError());
            return AuthenticationValidationController.AuthResponse.invalid();
        }
        return AuthenticationValidationController.AuthResponse.from(
                response,
                response.getAccessRights().map(AccessRightList::hasAnyAdminRights).orElse(false));
    }

    private PrintDeniedReasonEnum authorizePrintJob(final AuthPrintJobRequest authRequest, final String username) {
        // Only the account-use and filter checks run for a described job; other check kinds are
        // not requested.
        final Set<PrintEventAuthorization.AuthorizeCheck> authorizeChecks = EnumSet.of(
                PrintEventAuthorization.AuthorizeCheck.ACCOUNT_USE,
                PrintEventAuthorization.AuthorizeCheck.FILTERS);
        logger.debug("Selected authorization checks: {}", authorizeChecks);

        // The tolerance for HPGL paper sizes defaults to 4.0 when it is not configured, and it is
        // read on every request.
        final Double hpglToleranceValue = configManager
                .getDoubleWithDefault("print.paper-size-tolerance-percent.hpgl", 4.0);

        // When a job is present, the event built from it is authorized with the selected checks.
        // When no job is sent, the user alone is authorized.
        final PrintDeniedReasonEnum result = authRequest.printJob
                .map(printJob -> createPrintEvent(username, printJob, hpglToleranceValue))
                .map(printEvent -> printEventAuthorization.authorizeEvent(printEvent, authorizeChecks))
                .orElseGet(() -> printEventAuthorization.authorizeUser(username));

        logger.debug("Validated access for print job: {} => {}",  authRequest.printJob, result);
        return result;
    }

    private static PrintEvent createPrintEvent(final String userName, final AuthPrintJobRequest.PrintJob printJob, Double hpglTolerance) {
        // The associated user is taken from the print user name through UserUtils rather than used
        // as given.
        final String associatedUser = UserUtils.extractUserNameFromPrintUserName(userName);
        final PrintEvent printEvent = new PrintEvent();
        printEvent.setPrinter(printJob.serverName, printJob.printerName);
        printEvent.setAssociatedUser(associatedUser);
        printEvent.setEventTime(new Date());
        // When copies is absent it defaults to 1, which keeps the page total below from being zero
        // solely because of copies.
        printEvent.setCopies(printJob.copies.orElse(1));
        // This must follow setCopies because it reads getCopies. For example, 3 colour and 5
        // grayscale pages with 2 copies give 16 total pages.
        printEvent.setTotalPages((printJob.colorPages.orElse(0) + printJob.grayscalePages.orElse(0)) * printEvent.getCopies());
        // The job counts as grayscale whenever the colour page count is zero or absent, even if no
        // grayscale count was sent.
        printEvent.setGrayScale(printJob.colorPages.orElse(0) == 0);

        printJob.documentName.ifPresent(printEvent::setDocumentName);
        printJob.duplex.ifPresent(printEvent::setDuplex);

        // The paper size name starts as CUSTOM's name and is replaced only when the media size
        // supplies a name. Height and width are applied independently of each other.
        printEvent.setPaperSizeName(PaperSizeEnum.CUSTOM.getName());
        printJob.mediaSize.ifPresent(mediaSize -> {
            mediaSize.name.ifPresent(printEvent::setPaperSizeName);
            mediaSize.heightMM.ifPresent(printEvent::setPaperHeightMM);
            mediaSize.widthMM.ifPresent(printEvent::setPaperWidthMM);
        });

        printEvent.setHpglTolerance(hpglTolerance);

        // Normalization runs last so it sees the name, dimensions and tolerance that were set
        // above.
        printEvent.normalizePaperSizeInformation();
        return printEvent;
    }
}
