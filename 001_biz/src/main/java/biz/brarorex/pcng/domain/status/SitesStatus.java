/*
 * Reports site server health in one of two forms: the full list of servers, or a summary with a
 * total, an offline count, an integer offline percentage and the offline servers. Each constructor
 * sets only its own form's fields and leaves the others null. The nested server status holds a
 * name, host, an online flag that may be null, a version, a last contact time in seconds and the
 * number of devices hosted.
 */
package biz.brarorex.pcng.domain.status;

import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nullable;

public class SitesStatus implements Status {
    public final List<SiteServerStatus> siteServers;
    public final Integer count;
    public final Integer offlineCount;
    public final Integer offlinePercentage;
    public final List<SiteServerStatus> offline;

    /**
     * Copies into an immutable list, whereas the summary constructor stores the offline list
     * exactly as passed.
     */
    public SitesStatus(final List<SiteServerStatus> siteServerStatuses) {
        this.siteServers = ImmutableList.copyOf(siteServerStatuses);
        this.offline = null;
        this.count = null;
        this.offlineCount = null;
        this.offlinePercentage = null;
    }

    public SitesStatus(final Integer count, final Integer offlineCount, final List<SiteServerStatus> offline) {
        this.siteServers = null;
        this.offline = offline;
        this.count = count;
        this.offlineCount = offlineCount;
        // Integer division truncates, so 1 offline of 3 gives 33; a count of zero or less gives 0,
        // and a null count or offline count throws on unboxing.
        this.offlinePercentage = count > 0 ? (offlineCount * 100) / count : 0;
    }

    public static class SiteServerStatus implements Status {
        public final String serverName;
        public final String host;

        @Nullable
        public final Boolean online;

        public final long lastContactSeconds;
        public final int devicesHosted;
        public final String version;

        public SiteServerStatus(
                final String serverName,
                final String host,
                @Nullable final Boolean online,
                final String version,
                final long lastContactedSeconds,
                final int devicesHosted) {
            this.devicesHosted = devicesHosted;
            this.serverName = serverName;
            this.host = host;
            this.online = online;
            this.lastContactSeconds = lastContactedSeconds;
            this.version = version;
        }
    }
}
