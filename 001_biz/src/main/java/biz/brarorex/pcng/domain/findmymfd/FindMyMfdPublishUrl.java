package biz.brarorex.pcng.domain.findmymfd;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.net.URL;
import java.util.Locale;

/**
 * The publish address read from the "url.json" configuration file: where device information is
 * posted ("url") and what kind of endpoint it is ("type").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FindMyMfdPublishUrl
{
    /**
     * Kind of publish endpoint. A value this version does not know reads as UNKNOWN.
     */
    public enum Type
    {
        PUBSUB, HTTP, UNKNOWN;

        @JsonCreator
        public static Type fromString(final String value)
        {
            if (value == null) {
                return UNKNOWN;
            }
            try {
                return valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (final IllegalArgumentException e) {
                return UNKNOWN;
            }
        }
    }

    public final URL url;

    public final Type type;

    @JsonCreator
    public FindMyMfdPublishUrl(@JsonProperty("url") final URL url, @JsonProperty("type") final Type type)
    {
        this.url = url;
        this.type = type == null ? Type.UNKNOWN : type;
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("url", url)
            .add("type", type)
            .toString();
    }
}
