/*
 * Component exposing whether card-ID auto-generate notifications are enabled in configuration,
 * plus a listener that redirects to the notification options page.
 */
package biz.brarorex.pcng.web.components

import biz.brarorex.pcng.web.util.WebUtils
import org.apache.tapestry.IRequestCycle

abstract class CardNumberSyncOption : BaseComponent() {

    fun isCardIDNotificationOptionEnabled(): Boolean {
        return this.configManager.getBoolean("notify.card-id-auto-generate.enable")
    }

    fun optionsNotifications(cycle: IRequestCycle) {
        WebUtils.redirectToPage(cycle, "OptionsNotify", "card-id-notify")
    }

    // messages are taken from the OptionsUserSource component of the containing page
    override fun getMessage(key: String?): String {
        // The backslash stops Kotlin string templating, so the dollar-prefixed id is looked up
        // literally.
        return this.page.getNestedComponent("\$OptionsUserSource").getMessage(key)
    }
}
