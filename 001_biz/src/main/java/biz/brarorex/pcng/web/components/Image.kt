/*
 * Renders an img tag from either an asset or a literal src, and exactly one of the two must be
 * bound. A cache-busting query parameter is appended to every URL it writes. In hi-res mode it
 * also points to a 2x variant, through srcset or, when detectIE matches the User-Agent, as the
 * only src. Otherwise any srcset that is given is rewritten element by element.
 */
package biz.brarorex.pcng.web.components

import org.apache.commons.lang.StringUtils
import org.apache.tapestry.BindingException
import org.apache.tapestry.IAsset
import org.apache.tapestry.IMarkupWriter
import org.apache.tapestry.IRequestCycle
import org.springframework.web.util.UriComponentsBuilder

abstract class Image : BaseComponent() {

    abstract val image: IAsset?

    abstract val src: String?

    abstract val border: Int

    abstract val srcset: String?

    abstract val hiRes: Boolean

    override fun renderComponent(writer: IMarkupWriter, cycle: IRequestCycle) {
        if (cycle.isRewinding) return

        writer.beginEmpty("img")

        val imageAsset = this.image
        // Binding both image and src, or neither of them below, raises a BindingException instead
        // of quietly picking one.
        if (src != null && imageAsset != null) throw BindingException("Cannot provide both image and src parameter", this.getBinding("src"))
        val imageSrc = src ?: imageAsset?.buildURL(cycle)
        if (imageSrc == null) throw BindingException("Need to provide either image or src parameter", this.getBinding("src"))

        if (hiRes) {
            if (StringUtils.isNotBlank(srcset)) {
                throw BindingException("Cannot use srcset attribute along with hi-res", this.getBinding("srcset"))
            }
            // detectIE returns the first fingerprint found in the User-Agent header, or null when
            // none matches.
            when (detectIE(cycle)) {
                null -> {
                    writer.attribute("src", imageSrc.buildCacheBustedUrl())
                    writer.attribute("srcset", "${add2xResolutionImageMarker(imageSrc).buildCacheBustedUrl()} 2x")
                }
                else -> writer.attribute("src", add2xResolutionImageMarker(imageSrc).buildCacheBustedUrl())
            }
        } else {
            writer.attribute("src", imageSrc.buildCacheBustedUrl())
            // the image URL of a srcset element is the part before its descriptor
            fun String.getImageFromSrcsetElement() = substringBefore(" ")
            srcset?.let {
                val brandedVersionOfSrcset = it
                        .split(",")
                        .asSequence()
                        .map { it.trim() }
                        .map { srcsetElement ->
                            val srcsetImage = srcsetElement.getImageFromSrcsetElement().buildCacheBustedUrl()
                            // If an element has no space, the whole element becomes the
                            // cache-busted URL; for "a.png 2x", the " 2x" descriptor is kept after
                            // the new URL.
                            return@map srcsetElement.replaceBefore(" ", srcsetImage, srcsetImage)
                        }.joinToString()

                writer.attribute("srcset", brandedVersionOfSrcset)
            }
        }
        writer.attribute("border", border)
        renderInformalParameters(writer, cycle)

        writer.closeTag()
    }

    private fun String.buildCacheBustedUrl(): String =
            UriComponentsBuilder.fromUriString(this).queryParam(cacheParam).build().toUriString()

    private fun add2xResolutionImageMarker(imageName: String) = imageName.reversed().replaceFirst(".", "@2x.".reversed()).reversed()

    private fun detectIE(cycle: IRequestCycle) = IE_USER_AGENT_FINGERPRINTS
            .firstOrNull { StringUtils.contains(cycle.requestContext.request.getHeader("User-Agent"), it) }
}
