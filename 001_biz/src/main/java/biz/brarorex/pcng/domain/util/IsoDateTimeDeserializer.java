package biz.brarorex.pcng.domain.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;

import org.apache.commons.lang.StringUtils;

/**
 * Reads an ISO-8601 date-time string (e.g. "2024-05-01T10:15:30Z" or "2024-05-01T10:15:30") into a
 * LocalDateTime. A value with an offset is converted to the server's time zone. Blank gives null.
 */
public class IsoDateTimeDeserializer extends JsonDeserializer<LocalDateTime> {

    @Override
    public LocalDateTime deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        final String text = parser.getValueAsString();
        if (StringUtils.isBlank(text)) {
            return null;
        }
        final TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.parse(text.trim());
        if (parsed.isSupported(ChronoField.OFFSET_SECONDS)) {
            return OffsetDateTime.from(parsed).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
        }
        return LocalDateTime.from(parsed);
    }
}
