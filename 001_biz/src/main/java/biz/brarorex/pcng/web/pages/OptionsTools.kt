/*
 * Options page registered as a render listener that does no work before rendering.
 */
package biz.brarorex.pcng.web.pages

import org.apache.tapestry.event.PageEvent
import org.apache.tapestry.event.PageRenderListener

abstract class OptionsTools : OptionsPage(), PageRenderListener {
    companion object {
        /**
         * Holds the class's simple name, OptionsTools.
         */
        val PAGE_NAME: String = OptionsTools::class.java.simpleName!!
    }

    override fun pageBeginRender(event: PageEvent) {
    }
}
