package biz.brarorex.pcng.util;

import com.google.common.annotations.VisibleForTesting;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Context aware trust all manager
 *
 */
public class ContextAwareTrustAllManager implements X509TrustManager, HostnameVerifier {
    /** The class logger */
    private static final Logger logger = LoggerFactory.getLogger(ContextAwareTrustAllManager.class);
    /** The single instance */
    private static @Nullable ContextAwareTrustAllManager instance = null;
    @VisibleForTesting
    static final X509TrustManager DEFAULT_TRUST_MANAGER = getDefaultTrustManager();
    @VisibleForTesting
    static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    private final Set<String> packagesAndClasses = ConcurrentHashMap.newKeySet();

    /**
     * Retrieve the singleton instance of this class.
     * <p>
     * NB: all SSL invocations within the application would be affected by calls to this method, including external libraries.
     *
     * @return the singleton instance
     * @deprecated Please use {@link #getInstance(String, String...)} instead of this method
     */
    @Deprecated
    public static synchronized ContextAwareTrustAllManager getInstance() {
        if (instance == null) {
            instance = new ContextAwareTrustAllManager();
        } else if (!instance.packagesAndClasses.isEmpty()) {
            instance.packagesAndClasses.clear();
            logger.debug("Extending customized SSL error handling to be applied globally to all connections");
        }

        return instance;
    }

    /**
     * Retrieve the singleton instance of this class.
     * <p>
     * Automatically extends the callers' allowed types/packages for which all certificate/hostname validation is disabled (i.e. whitelisting itself).
     *
     * @param packageOrClass the prefixes for type and package names for which all certificate/hostname validation is disabled
     * @param morePackagesAndClasses additional (optional) packages and class names for which all certificate/hostname validation is disabled
     * @return the singleton trust manager instance
     */
    public static synchronized ContextAwareTrustAllManager getInstance(final String packageOrClass,
            final String... morePackagesAndClasses) {
        if (instance == null) {
            instance = new ContextAwareTrustAllManager(packageOrClass, morePackagesAndClasses);
        } else {
            instance.add(false, packageOrClass, morePackagesAndClasses);
        }

        return instance;
    }

    /**
     * Construct the context aware trust manager
     */
    private ContextAwareTrustAllManager() {
        logger.debug("Customizing SSL error handling globally for all connections");
    }

    /**
     * Construct the context aware trust manager
     *
     * @param packageOrClass the prefixes for type and package names for which all certificate/hostname validation is disabled
     * @param morePackagesAndClasses additional (optional) packages and class names for which all certificate/hostname validation is disabled
     */
    private ContextAwareTrustAllManager(final String packageOrClass, final String... morePackagesAndClasses) {
        add(true, packageOrClass, morePackagesAndClasses);
    }

    private void add(final boolean forceScopedMode,
                     final String packageOrClass,
                     final String... morePackagesAndClasses) {
        if (!forceScopedMode && packagesAndClasses.isEmpty()) {
            // already in global mode
            return;
        }

        Set<String> allPackagesAndClasses = Stream.concat(Stream.of(packageOrClass), Arrays.stream(morePackagesAndClasses))
                .filter(item -> !item.isEmpty())
                .collect(Collectors.toSet());
        packagesAndClasses.addAll(allPackagesAndClasses);
        logger.debug("Customizing SSL error handling for {}", String.join(", ", allPackagesAndClasses));
    }

    /**
     * Inject the context aware trust manager into the provided SSLContext
     *
     * @param sslContext the SSLContext to inject the context aware trust manager into
     * @throws KeyManagementException if the SSLContext cannot be initialized
     */
    void inject(final SSLContext sslContext) throws KeyManagementException {
        sslContext.init(null, new X509TrustManager[] {this}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(this);
    }

    @VisibleForTesting
    static synchronized void resetForTesting() {
        if (instance == null) {
            instance = new ContextAwareTrustAllManager();
        }

        instance.packagesAndClasses.clear();
        instance.packagesAndClasses.add("dummy entry so that the instance is reset to scoped mode");
    }

    @VisibleForTesting
    boolean requiresValidation() {
        if (packagesAndClasses.isEmpty()) {
            return false; // global mode!
        }

        //noinspection ConstantConditions -- to satisfy IntelliJ
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(
                stream -> stream.allMatch(this::requiresValidation));
    }

    private boolean requiresValidation(StackWalker.StackFrame stackFrame) {
        return packagesAndClasses.stream().noneMatch(name -> stackFrame.getClassName().startsWith(name));
    }

    private static X509TrustManager getDefaultTrustManager() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);

            for (final TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (final Exception exception) {
            throw new ApplicationException(exception.getMessage(), exception);
        }

        throw new ApplicationException("Failed to load the default X509TrustManager");
    }

    // -- X509TrustManager Interface methods ---

    @Override
    public @Nullable X509Certificate[] getAcceptedIssuers() {
        return requiresValidation() ? DEFAULT_TRUST_MANAGER.getAcceptedIssuers() : new X509Certificate[0];
    }

    /*
     * (non-Javadoc)
     * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
     */
    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        if (requiresValidation()) {
            DEFAULT_TRUST_MANAGER.checkClientTrusted(chain, authType);
        }
    }

    /*
     * (non-Javadoc)
     * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
     */
    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        if (requiresValidation()) {
            DEFAULT_TRUST_MANAGER.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return !requiresValidation() || DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
    }
}
