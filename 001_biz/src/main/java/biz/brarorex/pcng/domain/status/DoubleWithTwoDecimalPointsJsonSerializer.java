/*
 * Jackson serializer that writes a Double as a JSON number rounded to two decimal places, half up.
 */
package biz.brarorex.pcng.domain.status;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class DoubleWithTwoDecimalPointsJsonSerializer extends JsonSerializer<Double> {

    @Override
    public void serialize(Double value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        // BigDecimal.valueOf uses the double's shortest decimal string, so 2.675 becomes 2.68; a
        // null value throws on unboxing.
        jgen.writeNumber(BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP));
    }

}
