/*
 * Builds pooled SOAP client ports for the device output management web service and turns user
 * details into the MDS user record it expects. Two shared service objects are created once: one
 * whose handler chain adds the OKI outbound conversion handler, and one without it. A port pool
 * keyed by endpoint URI and filter flag creates ports from the matching service. Each constructor
 * acquires a pool reference that a subclass must release when done, as ToshibaUserClient does in
 * close.
 */
package biz.brarorex.pcng.ext.device.toshiba.v2.soap;

import biz.brarorex.pcng.ext.device.toshiba.ToshibaPermissions;
import biz.brarorex.pcng.ext.device.toshiba.ToshibaUtils;
import biz.brarorex.pcng.util.SimpleObjectPool;
import biz.brarorex.pcng.util.tuple.Pair;

import com.google.common.collect.ImmutableList;
import com.papercut.server.lang.ext.device.BasicUserDetails;
import com.papercut.server.lang.ext.device.SOAPLogMessageHandler;
import com.papercut.server.lang.helper.WsClientSslConfig;

import jakarta.xml.ws.BindingProvider;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.xml.namespace.QName;

import jp.co.toshibatec.e_studio.common.JobQuotaCategoryType;
import jp.co.toshibatec.e_studio.common.MDSUserInfoType;
import jp.co.toshibatec.e_studio.common.PreferenceType;
import jp.co.toshibatec.e_studio.common.PrintQuotaCategoryType;
import jp.co.toshibatec.e_studio.common.QuotaCategoryType;
import jp.co.toshibatec.e_studio.common.QuotaType;
import jp.co.toshibatec.e_studio.common.StringListType;
import jp.co.toshibatec.e_studio.outputmanagementservice.OutputManagementService;
import jp.co.toshibatec.e_studio.outputmanagementservice.OutputManagementServicePortType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ToshibaOutputManagementClientBase extends ToshibaClientBase {

    private static final Logger logger = LoggerFactory.getLogger(ToshibaOutputManagementClientBase.class);

    static final SOAPLogMessageHandler logMessageHandler = SOAPLogMessageHandler.payloadLogger();

    private static final OutputManagementService TOSHIBA_SERVICE = createOutputManagementService(false);
    private static final OutputManagementService OKI_SERVICE = createOutputManagementService(true);


    private static final String OUTPUT_MANAGEMENT_SERVICE_URI = "/OutputManagementService/";

    /**
     * Pool entries are keyed by the endpoint URI together with the filter flag, so a port built
     * with one handler chain is not reused for the other on the same URI.
     */
    private static final SimpleObjectPool<Pair<URI, Boolean>, OutputManagementServicePortType> PORT_POOL =
            new SimpleObjectPool<>(
                    uriAndApplyOkiFilter -> getOutputManagementServicePort(uriAndApplyOkiFilter.get0(), uriAndApplyOkiFilter.get1()),
                    POOL_TIMEOUT,
                    POOL_TIMEOUT_UNIT);


    protected final OutputManagementServicePortType port;
    protected final SimpleObjectPool.PoolRef portRef;

    ToshibaOutputManagementClientBase(final String hostname, final int port, final boolean secure,
                                      final boolean applyOkiFilter) {
        super(hostname, port, secure, OUTPUT_MANAGEMENT_SERVICE_URI);
        logger.debug("Creating OutputManagementService SOAP client for: {}", hostname);
        // The reference is taken after super has set uri; the key uses that URI plus the filter
        // flag.
        portRef = PORT_POOL.acquire(Pair.from(uri, applyOkiFilter));
        this.port = getPort();
        logger.debug("OutputManagementService SOAP client created for {}", hostname);
    }

    protected OutputManagementServicePortType getPort() {
        return (OutputManagementServicePortType) portRef.getValue();
    }

    /**
     * Each new connection socket is bound to the given local address with port 0, so the system
     * picks a free local port; if binding fails, the socket is closed before the bind exception is
     * rethrown, and any close failure is attached to it as suppressed.
     */
    public void configureLocalAddressBinding(final String localBindAddress){
        WsClientSslConfig.setUnboundSocketCreator((BindingProvider) port, socketFactory -> {
            Socket socket = socketFactory.createSocket();
            try {
                socket.bind(new InetSocketAddress(localBindAddress, 0));
            } catch (Exception e) {
                try {
                    socket.close();
                } catch (Exception closeEx) {
                    e.addSuppressed(closeEx);
                }
                throw e;
            }
            return socket;
        });
    }

    private static OutputManagementService createOutputManagementService(final boolean applyOkiFilter){
        URL wsdlURL;
        try {
            // The WSDL is located relative to the generated service class on the classpath, one
            // directory up in a WSDL folder, so it is read from the packaged resources rather than
            // fetched from the device.
            URL baseURL = OutputManagementService.class.getResource("OutputManagementService.class");
            wsdlURL = new URL(baseURL, "../WSDL/OutputManagementServiceBinding.wsdl");
        } catch (MalformedURLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        QName serviceName = new QName("http://www.toshibatec.co.jp/e-STUDIO/OutputManagementService", "OutputManagementService");
        OutputManagementService svc = new OutputManagementService(wsdlURL, serviceName);

        if (applyOkiFilter) {
            // Outbound messages pass through the handlers in list order, so the OKI conversion
            // runs before the payload is logged and the log shows the converted request; each
            // resolver call makes new conversion and detector instances but reuses the one static
            // log handler.
            svc.setHandlerResolver(pi -> ImmutableList.of(new OkiOutboundConversionSOAPHandler(),
                            logMessageHandler,
                            new TransactionInSoapRequestDetector()
                    )
            );
        }
        else {
            svc.setHandlerResolver(portInfo -> ImmutableList.of(logMessageHandler, new TransactionInSoapRequestDetector()));
        }

        return svc;
    }

    static OutputManagementServicePortType getOutputManagementServicePort(final URI uri,
                                                                          final boolean applyOkiFilter) {

        // The flag picks which prebuilt service, and so which handler chain, the new port gets.
        OutputManagementService service = applyOkiFilter ? OKI_SERVICE : TOSHIBA_SERVICE;

        OutputManagementServicePortType port = service.getOutputManagementServicePort();

        ToshibaUtils.configureOutboundSoapPort((BindingProvider) port, uri);

        return port;
    }

    /**
     * Quota and balance are set to the same two-decimal string, formatted with Locale.US so the
     * decimal separator is always a dot; a balance of 5 becomes "5.00" and -1.5 becomes "-1.50".
     */
    protected QuotaCategoryType getQuotaCategoryType(final double balance) {
        QuotaCategoryType quota = new QuotaCategoryType();
        QuotaType totalQuota = new QuotaType();
        String balanceStr = String.format(Locale.US, "%.2f", balance);
        totalQuota.setQuota(balanceStr);
        totalQuota.setBalance(balanceStr);
        totalQuota.setEnable(true);
        quota.setTotal(totalQuota);
        return quota;
    }

    protected MDSUserInfoType createMdsUser(final String username, @Nullable final BasicUserDetails userDetails, final ToshibaPermissions permissions,
                                            @Nullable final Locale locale, @Nullable final Double balance, final boolean unrestricted) {

        MDSUserInfoType mdsUser = new MDSUserInfoType();
        mdsUser.setName(username);

        // Email and home directory are copied only when the details object is present and the
        // value itself is non-null, since Optional.map yields empty for a null result.
        Optional<BasicUserDetails> d = Optional.ofNullable(userDetails);
        d.map(BasicUserDetails::getEmailAddress).ifPresent(mdsUser::setEMailId);
        d.map(BasicUserDetails::getHomeDirectory).ifPresent(mdsUser::setPrivateHomeDirectory);

        if (locale != null) {
            PreferenceType pref = new PreferenceType();
            mdsUser.setPreference(pref);
            // The panel language is the locale's toString form, such as en_US for a US English
            // locale.
            pref.setPanelLanguage(locale.toString());
        }


        logger.debug("Permissions for MDS user {} are: {}", username, permissions);
        mdsUser.setPermissionList(new StringListType());
        mdsUser.getPermissionList().getItem().addAll(permissions.getPermissions());

        QuotaCategoryType quota;
        // The unrestricted flag takes priority, so any balance passed with it is ignored.
        if (unrestricted){
            // a disabled total quota turns quota checking off
            QuotaType disabled = new QuotaType();
            disabled.setEnable(false);
            quota = new QuotaCategoryType();
            quota.setTotal(disabled);
        }
        else if (balance != null) {
            // With a balance of 3.5, the total, the print job quota and the scan quota all read
            // "3.50"; all three refer to the same QuotaType object, so changing one changes the
            // others.
            quota = getQuotaCategoryType(balance);
            QuotaType totalQuota = quota.getTotal();

            JobQuotaCategoryType jobQuota = new JobQuotaCategoryType();
            PrintQuotaCategoryType printQuota = new PrintQuotaCategoryType();
            printQuota.setPrintJobQuota(totalQuota);
            jobQuota.setPrint(printQuota);
            jobQuota.setScan(totalQuota);
            quota.setJob(jobQuota);
        }
        else {
            // Without a balance and when not unrestricted, no quota is sent at all.
            quota = null;
        }

        mdsUser.setQuota(quota);

        return mdsUser;
    }
}
