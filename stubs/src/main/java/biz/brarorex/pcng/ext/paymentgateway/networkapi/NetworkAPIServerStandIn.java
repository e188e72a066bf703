// Stand-in for the outside payment service that the network API top-up plug-in calls (an HTTPS
// JSON service at network-api.server.host and secure-port). It keeps one external balance per
// user name, which starts unpaid (0); only a call to pay(...) or POST /standin/pay?user=U&amount=A
// puts money there. A transaction takes the top-up amount from that balance or answers unpaid.

package biz.brarorex.pcng.ext.paymentgateway.networkapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** usage: NetworkAPIServerStandIn PORT KEYSTORE KEYSTORE-PASSWORD ACCESS-TOKEN */
public class NetworkAPIServerStandIn {

  private final ObjectMapper json = new ObjectMapper();
  private final Map<String, Double> balances = new HashMap<>();
  private final AtomicLong transactionIds = new AtomicLong(1000);
  private final String accessToken;
  private final HttpsServer server;

  public NetworkAPIServerStandIn(int port, String keyStoreFile, String password, String accessToken)
      throws Exception {
    this.accessToken = accessToken;
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    try (InputStream in = new FileInputStream(keyStoreFile)) {
      ks.load(in, password.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, password.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", this::handle);
    server.start();
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** The user pays the amount into the external account. */
  public synchronized void pay(String username, double amount) {
    balances.merge(username, amount, Double::sum);
  }

  private void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    Map<String, Object> reply = new HashMap<>();
    int status = 200;
    if (path.equals("/standin/pay")) {
      Map<String, String> q = new HashMap<>();
      for (String kv : String.valueOf(ex.getRequestURI().getQuery()).split("&")) {
        String[] p = kv.split("=", 2);
        q.put(p[0], p.length > 1 ? p[1] : "");
      }
      pay(q.get("user"), Double.parseDouble(q.get("amount")));
      reply.put("balance", balanceOf(q.get("user")));
    } else if (!accessToken.equals(ex.getRequestHeaders().getFirst("PG-Access-Token"))) {
      status = 401;
      reply.put("error", "Invalid access token");
    } else {
      Map<?, ?> request = json.readValue(ex.getRequestBody(), Map.class);
      Map<?, ?> user = (Map<?, ?>) request.get("user");
      String username = user == null ? null : (String) user.get("username");
      synchronized (this) {
        switch (path) {
          case "/balanceEnquiry" -> reply.put("balance", balanceOf(username));
          case "/creditEnquiry" -> {
            reply.put("unlimited", false);
            reply.put("availableCredit", balanceOf(username));
          }
          case "/transaction" -> {
            double amount = ((Number) request.get("topUpAmount")).doubleValue();
            if (balanceOf(username) >= amount) {
              balances.put(username, balanceOf(username) - amount);
              reply.put("status", "success");
              reply.put("transactionId", String.valueOf(transactionIds.incrementAndGet()));
              reply.put("comment", "Paid from external account, order " + request.get("orderId"));
            } else {
              reply.put("status", "unpaid");
              reply.put("error", "Unpaid: external account of " + username + " holds " + balanceOf(username));
            }
          }
          default -> {
            status = 404;
            reply.put("error", "Unknown endpoint: " + path);
          }
        }
      }
    }
    byte[] body = json.writeValueAsBytes(reply);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(status, body.length);
    ex.getResponseBody().write(body);
    ex.close();
  }

  private double balanceOf(String username) {
    return balances.getOrDefault(username, 0d);
  }

  public static void main(String[] args) throws Exception {
    NetworkAPIServerStandIn s = new NetworkAPIServerStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3]);
    System.out.println("Network API stand-in listening on https://localhost:" + s.getPort());
  }
}
