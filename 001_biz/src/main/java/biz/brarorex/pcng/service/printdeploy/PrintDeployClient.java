/*
 * Tells the server's own print-deploy maintenance API which user groups were deleted. It POSTs a
 * JSON body of the form {"deletedGroups": [...]} to localhost on the configured server port. The
 * call is fire-and-forget: the response status and any failure are only logged, never returned or
 * thrown.
 */
package biz.brarorex.pcng.service.printdeploy;

import biz.brarorex.pcng.server.ServerConfig;

import java.util.List;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.jose4j.json.internal.json_simple.JSONArray;
import org.jose4j.json.internal.json_simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PrintDeployClient {
    private static final Logger logger = LoggerFactory.getLogger(PrintDeployClient.class);

    private final ServerConfig serverConfig;

    /**
     * This path has no leading slash because the URL builder adds the slash after the port.
     */
    private final String CLEAN_GROUPS="print-deploy/maintenance/api/zones/cleanGroups";

    @Autowired
    public PrintDeployClient(final ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    // Calls the local Print Deploy maintenance endpoint on the server's own port
    public void cleanUserGroupsInPrintDeploy(List<String> deletedGroups) {
        String serverURL = "http://localhost:" + serverConfig.getServerPort() + "/" + CLEAN_GROUPS;
        HttpPost request = new HttpPost(serverURL);
        JSONArray jsArray= new JSONArray();
        // An empty list still sends an empty array. A null list throws here, before the try block,
        // so that error reaches the caller.
        jsArray.addAll(deletedGroups);

        JSONObject obj = new JSONObject();
        obj.put("deletedGroups", jsArray);
        request.setHeader("Content-Type", "application/json");
        // A new client is built for each call and closed by try-with-resources.
        try(CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            StringEntity postingString = new StringEntity(obj.toJSONString());
            request.setEntity(postingString);
            HttpResponse response = httpClient.execute(request);
            logger.info("Print deploy cleanGroup call resulted in status code :{}" , response.getCode());
        } catch (Exception e) {
            logger.error("Print deploy cleanGroup call resulted in error" , e);
        }
    }
}
