package biz.brarorex.pcng.webservices.rest.controllers.status

import biz.brarorex.pcng.service.impl.ExternalUrlManagerImpl
import com.google.common.base.Supplier
import com.google.common.base.Suppliers
import java.util.concurrent.TimeUnit
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController

/**
 * Returns the harvested usage data for the current environment.
 */
@RestController
class UsageController (
    private val urlManager: ExternalUrlManagerImpl
) {

    val cachedDataSupplier: Supplier<Map<String, String>>

    init {
        val supplier = Supplier {
            urlManager.generateCallHomeDataMap()
        }
        // Requests within one minute share a single map, so generateCallHomeDataMap runs at most
        // once a minute.
        cachedDataSupplier = Suppliers.memoizeWithExpiration(
            supplier, CACHE_TIME_MINUTES, TimeUnit.MINUTES
        )
    }

    companion object {
        const val CACHE_TIME_MINUTES: Long = 1 // How long we re-use a single copy of data (in minutes)
        const val PATH = "/usage" // The REST path for this object
    }

    @GetMapping(PATH)
    fun usage() = Usage(cachedDataSupplier.get())

    class Usage(
        val usage: Map<String, String>
    )
}
