package biz.brarorex.pcng.feature;

import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.togglz.core.Feature;
import org.togglz.core.context.StaticFeatureManagerProvider;
import org.togglz.core.manager.FeatureManager;
import org.togglz.core.manager.FeatureManagerBuilder;
import org.togglz.core.manager.TogglzConfig;
import org.togglz.core.metadata.FeatureMetaData;
import org.togglz.core.repository.FeatureState;
import org.togglz.core.spi.ActivationStrategy;
import org.togglz.core.user.FeatureUser;

/**
 * Singleton that wraps another {@link FeatureManager}. This ensures that all manager clients
 * use the same instance at runtime.
 * <p/>
 * Secondly, this {@link PaperCutFeaturesManager} is set as the {@link StaticFeatureManagerProvider}'s
 * instance, which makes static access to Togglz possible at any arbitrary point without having to
 * explicitly manage the {@link biz.brarorex.pcng.feature.PaperCutFeaturesManager}
 * in e.g. low level persistence code.
 */
@Component
public class PaperCutFeaturesManager implements FeatureManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaperCutFeaturesManager.class);

    private final FeatureManager delegate;

    /**
     * Builds singleton instance from Spring bean {@code TogglzConfig}.
     *
     * @param config Togglz config bean
     */
    @Autowired
    public PaperCutFeaturesManager(TogglzConfig config) {
        delegate = new FeatureManagerBuilder().togglzConfig(config).build();

        LOGGER.debug("Initializing PaperCutFeaturesManager bean with config {}", config);
    }

    /**
     * Called after singleton construction, when this object is available externally.
     * Sets this feature manager as static, so all Togglz-based clients can share a
     * common instance also referenced via the static Togglz API.
     */
    @PostConstruct
    public void init() {
        StaticFeatureManagerProvider.setFeatureManager(this);

        LOGGER.debug("Static PaperCutFeaturesManager set");
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public Set<Feature> getFeatures() {
        return delegate.getFeatures();
    }

    @Override
    public FeatureMetaData getMetaData(Feature feature) {
        return delegate.getMetaData(feature);
    }

    @Override
    public boolean isActive(Feature feature) {
        return delegate.isActive(feature);
    }

    @Override
    public FeatureUser getCurrentFeatureUser() {
        return delegate.getCurrentFeatureUser();
    }

    @Override
    public FeatureState getFeatureState(Feature feature) {
        return delegate.getFeatureState(feature);
    }

    @Override
    public void setFeatureState(FeatureState state) {
        delegate.setFeatureState(state);
    }

    @Override
    public List<ActivationStrategy> getActivationStrategies() {
        return delegate.getActivationStrategies();
    }

    @Override
    public void enable(Feature feature) {
        delegate.enable(feature);
    }

    @Override
    public void disable(Feature feature) {
        delegate.disable(feature);
    }
}
