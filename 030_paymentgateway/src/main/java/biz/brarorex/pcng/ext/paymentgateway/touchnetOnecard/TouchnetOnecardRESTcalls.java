package biz.brarorex.pcng.ext.paymentgateway.touchnetOnecard;

import biz.brarorex.pcng.ext.paymentgateway.EventLog;
import biz.brarorex.pcng.ext.paymentgateway.GatewayConfig;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.BufferingClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Sends balance inquiry and vend requests to the configured card gateway as JSON and parses each
 * reply into a TouchnetOnecardResponse. Every call builds its own formatter, mapper and
 * RestTemplate; only the pooled HTTP client is shared between calls.
 */
public class TouchnetOnecardRESTcalls {

    private static final Logger logger = LoggerFactory.getLogger(TouchnetOnecardRESTcalls.class);

    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.custom().build();

    /**
     * Return the balance for the given card
     * @param account The card account
     * @param pin The pin number
     * @throws IOException if there is an IO error
     */
    protected TouchnetOnecardResponse getBalance(TouchnetOnecardAccount account, String pin) throws IOException {

        // The pin is never put into this message. The account appears through its toString.
        String msg = "Attempting balance inquiry for account: " + account + ", pin: ****";

        logger.debug(msg); getEventLog().logEvent(msg);

        // A new SimpleDateFormat is made per call because the class is not thread-safe. The
        // timestamp uses the JVM default time zone and a 24-hour clock.
        SimpleDateFormat formatter= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String transdate = formatter.format(new Date());
        TouchnetOnecardBalanceInquiryRequest touchnetOnecardBalanceInquiryRequest = TouchnetOnecardBalanceInquiryRequest.getTouchnetOnecardBalanceInquiryRequest(account, pin,
                transdate,
                getGatewayConfig().getString("touchnet-onecard.terminal-id"),
                getGatewayConfig().getString("touchnet-onecard.terminal-type"),
                getGatewayConfig().getString("touchnet-onecard.operator-id"),
                getGatewayConfig().getString("touchnet-onecard.operator-password"));
        logger.debug("Balance Inquiry Request :{}",touchnetOnecardBalanceInquiryRequest);

        //setting up headers
        MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
        headers.add("Accept", "application/json");
        headers.add("Content-Type", "application/json");
        headers.add("DevKey", "YOUR_DEV_KEY");

        String balanceInquiryURL = getGatewayConfig().getString("touchnet-onecard.balance-inquiry-url");

        HttpEntity<TouchnetOnecardBalanceInquiryRequest> request = new HttpEntity<TouchnetOnecardBalanceInquiryRequest>(touchnetOnecardBalanceInquiryRequest, headers);
        // Non-2xx replies raise a runtime RestClientException from the default error handler, not
        // an IOException. The body is taken as a raw String so the mapper below controls binding.
        ResponseEntity<String> responseEntityForBalanceInquiry = getRestTemplate().postForEntity(balanceInquiryURL, request, String.class);
        ObjectMapper objectMapper = new ObjectMapper();
        // Lets Jackson bind the private capitalised fields under their exact names, such as
        // "Status" and "Result". Through the setters alone they would map as lower camel case.
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

        // Malformed JSON raises a Jackson exception, which is an IOException. A null body makes
        // readValue throw IllegalArgumentException.
        TouchnetOnecardResponse touchnetOnecardResponse = objectMapper.readValue(responseEntityForBalanceInquiry.getBody(), TouchnetOnecardResponse.class);
        logger.debug("Balance Inquiry response object :{}",touchnetOnecardResponse);

        return touchnetOnecardResponse;
    }

    /*
     * Sends money to the card
     * @param account The card account
     * @param pin The pin number
     * @param amount The amount as a double in decimal format e.g. 10.23
     * @throws IOException if there is an IO error
     */
    public TouchnetOnecardResponse vendMoneyProcess(TouchnetOnecardAccount account, String pin, double amount) throws IOException {

        // The amount is written with Double.toString, so 10.23 appears as "10.23".
        String msg = "Attempting transaction for account: " + account + ", pin: ****" + ", amount" + amount;
        logger.debug(msg); getEventLog().logEvent(msg);

        // This pattern uses slashes where the balance inquiry uses dashes. Both use a 24-hour
        // clock and the default time zone.
        SimpleDateFormat formatter= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String transdate = formatter.format(new Date());
        TouchnetOnecardVendMoneyRequest touchnetOnecardVendMoneyRequest = TouchnetOnecardVendMoneyRequest.getTouchnetOnecardVendMoneyRequest(account, pin,
                amount,
                transdate,
                getGatewayConfig().getString("touchnet-onecard.terminal-id"),
                getGatewayConfig().getString("touchnet-onecard.terminal-type"),
                getGatewayConfig().getString("touchnet-onecard.operator-id"),
                getGatewayConfig().getString("touchnet-onecard.operator-password"));

        logger.debug("Vend Money Request :{}",touchnetOnecardVendMoneyRequest);

        //setting up headers
        MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
        headers.add("Accept", "application/json");
        headers.add("Content-Type", "application/json");
        headers.add("DevKey", "YOUR_DEV_KEY");

        String vendMoneyURL = getGatewayConfig().getString("touchnet-onecard.vend-money-url");

        HttpEntity<TouchnetOnecardVendMoneyRequest> request = new HttpEntity<TouchnetOnecardVendMoneyRequest>(touchnetOnecardVendMoneyRequest, headers);
        ResponseEntity<String> responseEntityForVendMoney = getRestTemplate().postForEntity(vendMoneyURL, request, String.class);

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

        TouchnetOnecardResponse touchnetOnecardResponse = objectMapper.readValue(responseEntityForVendMoney.getBody(), TouchnetOnecardResponse.class);
        logger.debug("Vend Money Response object :{}",touchnetOnecardResponse);

        return touchnetOnecardResponse;
    }

    /*
     * Gives access to the gateway configuration
     */
    protected GatewayConfig getGatewayConfig() {
        // Configuration is looked up on every call and not cached in this class.
        return GatewayConfig.getInstance();
    }

    public RestTemplate getRestTemplate() {
        // Wraps the shared HTTP client in a new RestTemplate per call. The buffering factory holds
        // the body in memory so it can be read more than once.
        return new RestTemplate(new BufferingClientHttpRequestFactory(new HttpComponentsClientHttpRequestFactory(HTTP_CLIENT)));
    }


    private static EventLog getEventLog() {
        return EventLog.getInstance();
    }
}
