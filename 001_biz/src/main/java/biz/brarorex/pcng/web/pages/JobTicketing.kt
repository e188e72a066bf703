/*
 * Options page exposing an injected JarrahStatus's install and run state, a relative reload link
 * to itself, and an OS-specific download URL.
 */
package biz.brarorex.pcng.web.pages

import biz.brarorex.pcng.service.jarrah.JarrahStatus
import biz.brarorex.pcng.web.util.WebUtils
import org.apache.commons.lang.SystemUtils
import org.springframework.beans.factory.annotation.Autowired

abstract class JobTicketing : OptionsPage() {
    /**
     * Set only by the autowired setter, so the status getters throw if they are read before
     * injection.
     */
    private lateinit var jarrahStatus: JarrahStatus

    val isJarrahInstalled get() = jarrahStatus.isInstalled()
    val isJarrahRunning get() = jarrahStatus.isRunning()

    @Autowired
    fun setJarrahStatus(jarrahStatus: JarrahStatus) {
        this.jarrahStatus = jarrahStatus
    }
    val reloadUrl get() =  WebUtils.getPageLinkRelative("JobTicketing")

    /**
     * Windows is checked first, and any OS that is neither Windows nor Linux gets the macos
     * suffix.
     */
    val downloadLink
        get() = "https://www.vendor.example/api/product/job-ticketing/latest/" + if (SystemUtils.IS_OS_WINDOWS) {
            "windows"
        } else if (SystemUtils.IS_OS_LINUX) {
            "linux"
        } else {
            "macos"
        }
}
