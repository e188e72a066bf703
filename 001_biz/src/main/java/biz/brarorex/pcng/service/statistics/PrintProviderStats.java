package biz.brarorex.pcng.service.statistics;

import biz.brarorex.pcng.domain.event.DrainEventsCalled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Returns stats about the print providers that have registered.
 */
@Component
public class PrintProviderStats {

  //Keeps a count of the registered print providers
  private final Map<String, String> printProviderMap = new ConcurrentHashMap<>();

  @EventListener
  public void handleDrainEventsCalled(DrainEventsCalled event) {
    // The map is used as a concurrent set keyed by server name. Repeated drain events from one
    // server count once, and entries are never removed.
    printProviderMap.put(event.serverName, event.serverName);
  }

  public int printProviderCount() {
    return printProviderMap.size();
  }
}
