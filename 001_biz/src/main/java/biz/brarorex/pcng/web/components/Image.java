/*
 * Renders an img tag whose URL comes from exactly one of the src parameter or the image asset, and
 * adds the cache parameter to every URL it writes. In hi-res mode it derives an @2x file name,
 * then either offers it through srcset or, for browsers matched by detectIE, puts it straight into
 * src. Otherwise any given srcset is copied with each URL cache-busted and its descriptor kept.
 * Nothing is written while the request cycle is rewinding.
 */
package biz.brarorex.pcng.web.components;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.tapestry.BindingException;
import org.apache.tapestry.IAsset;
import org.apache.tapestry.IMarkupWriter;
import org.apache.tapestry.IRequestCycle;
import org.jetbrains.annotations.Nullable;
import org.springframework.web.util.UriComponentsBuilder;

public abstract class Image extends BaseComponent
{
    private static final String CONFLICT_SRC_MESSAGE = "Cannot provide both image and src parameter";
    private static final String NO_SRC_MESSAGE = "Need to provide either image or src parameter";
    private static final String CONFLICT_SRCSET_MESSAGE = "Cannot use srcset attribute along with hi-res";

    @Nullable
    public abstract IAsset getImage();

    @Nullable
    public abstract String getSrc();

    public abstract int getBorder();

    @Nullable
    public abstract String getSrcset();

    /**
     * When true, the srcset parameter must be blank.
     */
    public abstract boolean getHiRes();


    @Override
    public void renderComponent(final IMarkupWriter writer, final IRequestCycle cycle)
    {
        if (!cycle.isRewinding())
        {
            writer.beginEmpty("img");

            final IAsset imageAsset = getImage();
            // Binding both parameters is an error, reported against the src binding.
            if (getSrc() != null && imageAsset != null)
            {
                throw new BindingException(CONFLICT_SRC_MESSAGE, getBinding("src"));
            }

            // src takes precedence over the asset's URL, and having neither is an error.
            final String imageSrc = getSrc() != null ? getSrc() : (imageAsset != null) ? imageAsset.buildURL(cycle) : null;
            if (imageSrc == null)
            {
                throw new BindingException(NO_SRC_MESSAGE, getBinding("src"));
            }

            if (getHiRes())
            {
                if (StringUtils.isNotBlank(getSrcset()))
                {
                    throw new BindingException(CONFLICT_SRCSET_MESSAGE, getBinding("srcset"));
                }
                if (detectIE(cycle) != null)
                {
                    writer.attribute("src", buildCacheBustedUrl(add2xResolutionImageMarker(imageSrc)));
                }
                else
                {
                    // this is the basic source image at 1x res
                    writer.attribute("src", buildCacheBustedUrl(imageSrc));
                    // and now the 2x resolution equivalent.
                    writer.attribute("srcset", buildCacheBustedUrl(add2xResolutionImageMarker(imageSrc)) + " 2x");
                }
            }
            else
            {
                writer.attribute("src", buildCacheBustedUrl(imageSrc));
                if (getSrcset() != null)
                {
                    // For example, "a.png 1x, b.png 2x" is split on commas and trimmed. Each URL
                    // gets the cache parameter, and the text from the first space is re-appended,
                    // giving "a.png?… 1x, b.png?… 2x"; an entry without a space keeps only the
                    // URL.
                    writer.attribute("srcset", Arrays.stream(getSrcset().split(","))
                            .map(String::trim).map(it ->
                            {
                                final String cacheBustedUrl = buildCacheBustedUrl(getImageFromSrcsetElement(it));
                                if (it.indexOf(' ') == -1)
                                {
                                    return cacheBustedUrl;
                                }
                                return cacheBustedUrl + it.substring(it.indexOf(' '));
                            })
                            .collect(Collectors.joining(", ")));
                }
            }

            // The border attribute is always written; informal parameters follow it, and then the
            // tag is closed.
            writer.attribute("border", getBorder());
            renderInformalParameters(writer, cycle);
            writer.closeTag();
        }
    }

    /**
     * Returns the URL part of one srcset entry: the whole entry when there is no space, otherwise
     * the text before the first space. A null entry gives null.
     */
    private String getImageFromSrcsetElement(final String srcElement)
    {
        if (srcElement == null)
        {
            return null;
        }

        final int index = srcElement.indexOf(' ');
        if (index == -1)
        {
            return srcElement;
        }
        if (index == 0)
        {
            return "";
        }
        return srcElement.substring(0, index);
    }

    /**
     * Adds the cache parameter as a query parameter while keeping any query the URL already has.
     */
    private String buildCacheBustedUrl(final String url)
    {
        return UriComponentsBuilder.fromUriString(url)
                .queryParam(getCacheParam())
                .build()
                .toUriString();
    }

    private String add2xResolutionImageMarker(final String imageName)
    {
        int index = imageName.lastIndexOf('.');
        if (index == -1)
        {
            // no extension
            return imageName;
        }

        return imageName.substring(0, index) + "@2x" + imageName.substring(index);
    }

    /**
     * Substrings that mark Internet Explorer and Edge 12 to 15 user agents.
     */
    private static final List<String> IE_USER_AGENT_FINGERPRINTS = Arrays.asList("MSIE", "Trident", "Edge/12", "Edge/13", "Edge/14", "Edge/15");

    /**
     * Returns the first fingerprint found in the User-Agent header, or null; StringUtils.contains
     * treats a missing header as no match.
     */
    private String detectIE(final IRequestCycle cycle)
    {
        for (String fingerprint : IE_USER_AGENT_FINGERPRINTS)
        {
            if (StringUtils.contains(cycle.getRequestContext().getRequest().getHeader("User-Agent"), fingerprint))
            {
                return fingerprint;
            }
        }

        return null;
    }
}
