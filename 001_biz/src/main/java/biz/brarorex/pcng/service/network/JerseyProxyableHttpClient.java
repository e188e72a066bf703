package biz.brarorex.pcng.service.network;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.function.Supplier;

/**
 * Custom Jersey HTTP client which allows to customize the proxy used, primarily used so that the
 * proxy server can be customized and/or changed depending on the configuration or at runtime.
 */
public class JerseyProxyableHttpClient extends Client {

  public JerseyProxyableHttpClient(Supplier<Proxy> proxy, ClientConfig clientConfig) {
    // The supplier is asked for a proxy on every connection, so proxy changes take effect on the
    // next request without rebuilding the client.
    super(new URLConnectionClientHandler((URL url) ->
        (HttpURLConnection) url.openConnection(proxy.get())), clientConfig);
  }

  public JerseyProxyableHttpClient(Supplier<Proxy> proxy) {
    this(proxy, new DefaultClientConfig());
  }
}
