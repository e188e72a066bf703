/*
 * Bean Validation check for a scan-ticket exchange with a device. isValid takes the device's
 * valid/invalid verdict from the response as the result. When the ticket is invalid, it uses
 * Javers to diff the requested document parameters against the corrected ticket the device
 * returned, and turns the path of the first difference into a message key for the violation. The
 * Javers setup decides which parts of the ticket can produce such a difference at all.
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

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Collections;
import java.util.List;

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
	 * Property excluded from comparison on every registered value object, so extra attributes
	 * never count as a difference.
	 */
	private static final List<String> IGNORED_PROPERTIES = Collections.singletonList("otherAttributes");
	/**
	 * A change whose fragment is "a/b" becomes key "a.b" and thus the template
	 * "{device.web.validation.scan-ticket.settings.a.b}".
	 */
	static final String MSG_KEY_TEMPLATE = "{device.web.validation.scan-ticket.settings.%s}";

	/**
	 * Value-object types are diffed property by property; the ignored classes are skipped
	 * entirely, so differences inside them never yield a message key. DocumentParametersType also
	 * skips its "any" content, and QName is compared as a plain value.
	 */
	private final Javers javers = JaversBuilder
			.javers()
			.registerValue(QName.class)
			.registerValueObject(new ValueObjectDefinition(DocumentParametersType.class, ImmutableList.of("any", "otherAttributes")))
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

	@Override
	public void initialize(final ValidatedScanTicket constraintAnnotation) {
		// no-op
	}

	@Override
	public boolean isValid(final ScanTicketValidation value, final ConstraintValidatorContext context) {
		// The response must carry ValidationInfo with a ValidTicket element; this chain has no
		// null checks.
		boolean valid = value.response.getValidationInfo().getValidTicket().isValue();
		logger.debug("Scanner settings valid: {}", valid);

		if (!valid) {
			// The first difference to the device's corrected ticket names the offending setting
			Diff diff = javers.compare(
					value.request.getScanTicket().getDocumentParameters(),
					value.response.getValidationInfo().getValidScanTicket().getDocumentParameters());
			// Only the first change is reported. The change's global id is read as a ValueObjectId
			// and its fragment, the path inside the compared object, becomes the key. If no change
			// is found, the default constraint message stays in place.
			diff.getChanges().stream()
					.findFirst()
					.map(change -> (ValueObjectId)change.getAffectedGlobalId())
					.map(valueObjectId -> valueObjectId.getFragment().replace('/', '.'))
					.ifPresent(key -> handleConstraintViolation(context, key));
		}
		// The result is the device's verdict alone, whether or not a specific setting was
		// identified.
		return valid;
	}

	/**
	 * Adds the custom violation built from the key and suppresses the annotation's default
	 * message, so only the setting-specific message is reported.
	 */
	private static void handleConstraintViolation(final ConstraintValidatorContext context, final String key) {
		context
				.buildConstraintViolationWithTemplate(String.format(MSG_KEY_TEMPLATE, key))
				.addConstraintViolation()
				.disableDefaultConstraintViolation();
	}

}
