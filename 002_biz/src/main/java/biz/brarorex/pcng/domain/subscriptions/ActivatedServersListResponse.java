/*
 * Jackson wrapper for a list of activated servers; servers starts as an immutable empty list, so a
 * payload without that property yields no entries, and unknown properties are ignored.
 */
package biz.brarorex.pcng.domain.subscriptions;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collections;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ActivatedServersListResponse {

    private List<ActivatedServer> servers = Collections.emptyList();

    public List<ActivatedServer> getServers() {
        return servers;
    }

    public void setServers(List<ActivatedServer> servers) {
        this.servers = servers;
    }

}
