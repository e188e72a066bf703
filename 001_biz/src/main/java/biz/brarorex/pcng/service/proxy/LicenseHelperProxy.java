/*
 * Answers licensing queries on a site server by posting to the parent under /primary/license and
 * caching each answer for two hours. The support id is memoised as a single value, while module
 * and device answers are cached per key. The parent is therefore asked again only after an entry
 * expires.
 */
package biz.brarorex.pcng.service.proxy;

import biz.brarorex.pcng.domain.ApplicationModuleEnum;
import biz.brarorex.pcng.domain.DomainMarshaller;
import biz.brarorex.pcng.service.LicenseHelper;
import biz.brarorex.pcng.service.LicenseUtils;
import biz.brarorex.pcng.service.PrinterManager;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.base.Suppliers;

import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.springframework.context.annotation.Profile;

/**
 * A proxy to various licensing methods in the {@link biz.brarorex.pcng.service.LicenseHelper} implementation on the parent
 * server.
 */
@Profile("siteServer")
public class LicenseHelperProxy extends ProxyBase implements LicenseHelper {

    private static final int CACHE_LICENSE_STATE_HOURS = 2;

    private PrinterManager _printerManager;

    /**
     * An absent response becomes an empty string, and that empty value is kept for the full two
     * hours like any other.
     */
    private final Supplier<String> _supportId = Suppliers.memoizeWithExpiration(
            () -> postWithOptionalResponse("support", null, String.class) //
                    .orElse(""),
            CACHE_LICENSE_STATE_HOURS, TimeUnit.HOURS);

    private final Cache<ApplicationModuleEnum, Boolean> _isModuleEnabled //
            = Caffeine.newBuilder() //
            .expireAfterWrite(CACHE_LICENSE_STATE_HOURS, TimeUnit.HOURS) //
            .build();
    private final Cache<Long, Boolean> _deviceIdLicensed //
            = Caffeine.newBuilder() //
            .expireAfterWrite(CACHE_LICENSE_STATE_HOURS, TimeUnit.HOURS) //
            .build();

    public LicenseHelperProxy() {
        super("/primary/license");
    }

    @Override
    public String getSupportId() {
        return _supportId.get();
    }

    @Override
    public void initialiseLicensing() {
        // Not cached: every call posts to the init endpoint.
        post("init", null);
    }

    @Override
    public boolean isModuleEnabled(final ApplicationModuleEnum module) {
        // computeIfAbsent on the cache map asks the parent at most once per module while the entry
        // lives; if the post throws, nothing is stored and the next call retries.
        return _isModuleEnabled.asMap()
                .computeIfAbsent(module, m -> {
                    MultivaluedMap<String, String> params
                            = new MultivaluedHashMap<>();
                    params.putSingle("module", DomainMarshaller.marshalSerializable(module));
                    return post("module", params, Boolean.class);
                });
    }

    @Override
    public boolean isDeviceLicensed(long deviceId) {
        return _deviceIdLicensed.asMap()
                .computeIfAbsent(deviceId, (id) -> {
                    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
                    params.putSingle("deviceId", Long.toString(deviceId));
                    boolean licensed = post("device", params, Boolean.class);
                    LicenseUtils.setDeviceLicensed(getPrinterManager(), deviceId, licensed);
                    return licensed;
                });
    }

    public PrinterManager getPrinterManager() {
        return _printerManager;
    }

    public void setPrinterManager(PrinterManager printerManager) {
        _printerManager = printerManager;
    }
}
