/*
 * Supplies the Togglz configuration for the feature flags defined by PaperCutFeatures. Flag states
 * are kept in features.properties inside the server's data config folder, which is created if
 * missing, and are read through a short-lived cache. Console access is decided by resolving the
 * current HTTP request to its web visit, and only Admin logins become feature administrators.
 */
package biz.brarorex.pcng.feature;

import biz.brarorex.pcng.server.ServerConfig;
import biz.brarorex.pcng.web.LoginType;
import biz.brarorex.pcng.web.Visit;
import biz.brarorex.pcng.web.WebEngine;
import biz.brarorex.pcng.web.util.WebUtils;

import com.papercut.server.lang.feature.PaperCutFeatures;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.togglz.core.Feature;
import org.togglz.core.manager.TogglzConfig;
import org.togglz.core.repository.StateRepository;
import org.togglz.core.repository.cache.CachingStateRepository;
import org.togglz.core.repository.file.FileBasedStateRepository;
import org.togglz.core.user.SimpleFeatureUser;
import org.togglz.core.user.UserProvider;
import org.togglz.servlet.util.HttpServletRequestHolder;

@Component
public class PaperCutFeaturesConfig implements TogglzConfig {

    private static final Logger logger = LoggerFactory.getLogger(PaperCutFeaturesConfig.class);

    @Override
    public Class<? extends Feature> getFeatureClass() {
        return PaperCutFeatures.class;
    }

    @Override
    public StateRepository getStateRepository() {

        final File featuresFile = new File(initDataConfigPath().getAbsolutePath(), "features.properties");
        logger.debug("Configuring feature file repository: {}", featuresFile.getAbsolutePath());

        // Cached states are reused for 5 seconds, so a hand edit to the file can take that long to
        // show.
        return new CachingStateRepository(new FileBasedStateRepository(featuresFile), 5, TimeUnit.SECONDS);
    }

    private File initDataConfigPath() {
        final File dataConfig = new File(ServerConfig.getInstance().getDataConfigPath());
        if (!dataConfig.exists()) {
            // On failure this only logs, and the path is returned either way.
            if (!dataConfig.mkdir()) {
                logger.error("Unable to create conf folder: {}", dataConfig.getPath());
            }
        }

        return dataConfig;
    }

    @Nullable
    private Visit getCurrentLogin() {
        // The request comes from the holder bound to the current thread; if no engine is found
        // there is no visit and the result is null.
        final WebEngine webEngine = WebUtils.getTapestryEngineFromRequest(HttpServletRequestHolder.get());
        return webEngine != null ? webEngine.getVisit() : null;
    }

    @Override
    public UserProvider getUserProvider() {
        return () -> {
            final Visit visit = getCurrentLogin();
            if (visit != null) {
                logger.debug("Login to feature config console: username '{}' type: {}", visit.getUserName(),
                        visit.getLoginType());
                // The true flag marks the user as a feature admin; any other login type, or no
                // visit, yields null, which denies console access.
                if (visit.getLoginType() == LoginType.Admin) {
                    return new SimpleFeatureUser(visit.getUserName(), true);
                }
            }
            logger.debug("Access to feature config console not allowed");
            return null;
        };
    }
}
