/*
 * Bean Validation check of a scan ticket against the device's reply to a validation request. The
 * device's ValidTicket flag alone decides the result. When the flag is false, Javers compares the
 * requested document parameters with the valid ticket the device proposes. The path of the first
 * differing property becomes a message key that replaces the default violation message. The Javers
 * setup limits which parts of the tickets can produce such a key.
 */
package biz.brarorex.pcng.ext.device.toshiba.v3.soap;

import com.google.common.collect.ImmutableList;
import com.microsoft.schemas.windows._2006._08.wdp.scan.BoolExtType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ColorJobType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.CompressionQualityFactorType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ContentTypeTicketType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.DimensionsType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.DocumentFormatType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.DocumentInputSizeType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.DocumentInputSourceType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.DocumentParametersType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.FilmScanModeType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ImagesToTransferType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.IntOneExtType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.MediaSideType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.MediaSidesType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ResolutionPairExtType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.RotationType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScalingType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScanExposureType;
import com.microsoft.schemas.windows._2006._08.wdp.scan.ScanRegionType;

import java.util.Collections;
import java.util.List;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.xml.namespace.QName;

import org.javers.core.Javers;
import org.javers.core.JaversBuilder;
import org.javers.core.diff.Diff;
import org.javers.core.metamodel.clazz.ValueObjectDefinition;
import org.javers.core.metamodel.object.ValueObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanTicketValidator implements ConstraintValidator<ValidatedScanTicket, ScanTicketValidation> {

    private static final Logger logger = LoggerFactory.getLogger(ScanTicketValidator.class);

    /**
     * The extension-attribute map is left out of the comparison for every value object registered
     * with this list.
     */
    private static final List<String> IGNORED_PROPERTIES = Collections.singletonList("otherAttributes");

    /**
     * %s receives the differing property path with '/' turned into '.', e.g. fragment "a/b" gives
     * "{device.web.validation.scan-ticket.settings.a.b}".
     */
    static final String MSG_KEY_TEMPLATE = "{device.web.validation.scan-ticket.settings.%s}";

    /**
     * Built once per validator instance. QName is compared as a value. DocumentParametersType also
     * skips its "any" content. Ignored classes never yield changes, so a mismatch inside one of
     * them leaves no specific key and only the default message.
     */
    private final Javers javers = JaversBuilder.javers().registerValue(QName.class)
            .registerValueObject(new ValueObjectDefinition(DocumentParametersType.class,
                    ImmutableList.of("any", "otherAttributes")))
            .registerIgnoredClass(CompressionQualityFactorType.class)
            .registerValueObject(new ValueObjectDefinition(DocumentFormatType.class, IGNORED_PROPERTIES))
            .registerIgnoredClass(ImagesToTransferType.class)
            .registerIgnoredClass(DocumentInputSourceType.class)
            .registerIgnoredClass(FilmScanModeType.class)
            .registerIgnoredClass(ContentTypeTicketType.class)
            .registerValueObject(new ValueObjectDefinition(DocumentInputSizeType.class, IGNORED_PROPERTIES))
            .registerValueObject(new ValueObjectDefinition(DimensionsType.class, IGNORED_PROPERTIES))
            .registerIgnoredClass(ScanExposureType.class)
            .registerIgnoredClass(ScalingType.class)
            .registerIgnoredClass(RotationType.class)
            .registerValueObject(new ValueObjectDefinition(MediaSidesType.class, IGNORED_PROPERTIES))
            .registerValueObject(new ValueObjectDefinition(MediaSideType.class, IGNORED_PROPERTIES))
            .registerIgnoredClass(ScanRegionType.class)
            .registerValueObject(new ValueObjectDefinition(ColorJobType.class, IGNORED_PROPERTIES))
            .registerValueObject(new ValueObjectDefinition(ResolutionPairExtType.class, IGNORED_PROPERTIES))
            .registerValueObject(new ValueObjectDefinition(BoolExtType.class, IGNORED_PROPERTIES))
            .registerValueObject(new ValueObjectDefinition(IntOneExtType.class, IGNORED_PROPERTIES))
            .build();

    /**
     * No annotation attributes are read, so there is nothing to set up.
     */
    @Override
    public void initialize(final ValidatedScanTicket constraintAnnotation) {
    }

    @Override
    public boolean isValid(final ScanTicketValidation value, final ConstraintValidatorContext context) {
        // Assumes the response, its ValidationInfo and ValidTicket are all non-null; a missing one
        // throws NullPointerException instead of failing validation.
        boolean valid = value.response.getValidationInfo().getValidTicket().isValue();
        logger.debug("Scanner settings valid: {}", valid);

        if (!valid) {
            // The request ticket is the left side and the device's proposed ticket the right, so
            // changes describe how the device would alter the request.
            Diff diff = javers.compare(
                    value.request.getScanTicket().getDocumentParameters(),
                    value.response.getValidationInfo().getValidScanTicket().getDocumentParameters());

            // Only the first change is reported. The cast assumes the affected object is a value
            // object whose fragment is a '/'-separated path. With no changes, no custom violation
            // is added and the default message stays.
            diff.getChanges()
                    .stream()
                    .findFirst()
                    .map(change -> (ValueObjectId) change.getAffectedGlobalId())
                    .map(valueObjectId -> valueObjectId.getFragment().replace('/', '.'))
                    .ifPresent(key -> handleConstraintViolation(context, key));
        }

        // The diff only shapes the message; the outcome is always the device's flag.
        return valid;
    }

    /**
     * The custom violation is added before the default is disabled, so exactly one message, the
     * specific one, is reported.
     */
    private static void handleConstraintViolation(ConstraintValidatorContext context, String key) {
        context.buildConstraintViolationWithTemplate(String.format(MSG_KEY_TEMPLATE, key))
                .addConstraintViolation()
                .disableDefaultConstraintViolation();
    }
}
