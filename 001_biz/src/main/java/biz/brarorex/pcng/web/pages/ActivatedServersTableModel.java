/*
 * Tapestry table model that lists activated servers, putting the server whose install id matches
 * the current one first and appending a suffix to its name. Rows are built lazily into an
 * insertion-ordered set whose members are equal when their install ids match. Because of this, the
 * current server, added first, is not added again when the full list is walked. getCurrentPageRows
 * returns every row regardless of its paging and sort arguments, then drops the set, so the next
 * getRowCount or page request rebuilds it from the server list.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.subscriptions.ActivatedServer;
import biz.brarorex.pcng.util.DateTimeUtils;
import biz.brarorex.pcng.util.Formatter;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;

public class ActivatedServersTableModel implements IBasicTableModel {

    private final Locale locale;
    private final List<ActivatedServer> serverList;
    private final String currentServerInstallId;
    private final String currentServerNameSuffix;

    /**
     * Null until load runs, and set back to null each time a page of rows is handed out.
     */
    @SuppressWarnings("NullableProblems")
    @Nullable
    private Set<Row> rows;

    /**
     * load renames the ActivatedServer object itself, so without this flag every rebuild would add
     * the suffix again, turning a name X with suffix S into "X S S" on the second load.
     */
    private boolean currentServerNameSuffixed;


    public ActivatedServersTableModel(Locale locale,
                                      @Nullable List<ActivatedServer> serverList,
                                      String currentServerInstallId,
                                      String currentServerNameSuffix) {

        this.locale = locale;
        // A null list is treated as empty, so load then produces zero rows.
        this.serverList = serverList != null ? serverList : Collections.emptyList();
        this.currentServerInstallId = currentServerInstallId;
        this.currentServerNameSuffix = currentServerNameSuffix;
    }

    @Override
    public int getRowCount() {
        if (rows == null) {
            load();
        }

        return rows.size();
    }

    @SuppressWarnings("unused")
    public Iterator getCurrentPageRows(int firstRow, int pageSize, ITableColumn sortColumn, boolean sortAscending) {

        if (rows == null) {
            load();
        }

        // The set is detached before it is returned, so the following call loads the rows again
        // from the server list.
        Set<Row> pageRows = rows;
        rows = null;

        return pageRows.iterator();
    }


    private void load() {
        rows = new LinkedHashSet<>();

        ActivatedServer currentServer = findCurrentServer();

        if (currentServer != null) {

            // The suffix is joined with a single space, so a name "X" and suffix "S" give "X S".
            if (!currentServerNameSuffixed) {
                currentServer.setName(String.join(
                        " ",
                        currentServer.getName(),
                        currentServerNameSuffix
                ));
                currentServerNameSuffixed = true;
            }

            // Added first so that the current server heads the table. When forEach below reaches
            // the same server again, the set already holds an equal row and keeps it in first
            // place.
            rows.add(new Row(currentServer, locale));
        }

        serverList.forEach(server -> rows.add(new Row(server, locale)));
    }


    @Nullable
    private ActivatedServer findCurrentServer() {
        // Install ids are compared ignoring case, and the first match wins. A null
        // currentServerInstallId never matches, so no row is renamed or moved to the front.
        return serverList.stream()
                .filter(server -> server.getInstallId().equalsIgnoreCase(currentServerInstallId))
                .findFirst()
                .orElse(null);
    }


    /**
     * Equality is based on the server's install id.
     */
    public static class Row implements Serializable {

        private static final long serialVersionUID = 9107567529611295764L;

        private final ActivatedServer activatedServer;
        private final Locale locale;
        private final String id;

        /**
         * The id is copied at construction for equals and hashCode, so a row's hash stays fixed
         * while it sits in the set.
         */
        public Row(ActivatedServer activatedServer, Locale locale) {
            id = activatedServer.getInstallId();
            this.activatedServer = activatedServer;
            this.locale = locale;
        }


        /**
         * A null date is shown as an empty string. Other dates are converted through DateTimeUtils
         * and formatted in the standard date style for the row's locale.
         */
        private String toDateString(@Nullable LocalDateTime localDateTime, Locale locale) {
            return localDateTime != null
                    ? Formatter.formatStandardDate(DateTimeUtils.asDateTime(localDateTime), locale)
                    : "";
        }


        public String getInstallId() {
            return activatedServer.getInstallId();
        }

        public String getInstallIdDisplayName() {
            return activatedServer.getInstallId();
        }

        public String getServerName() {
            return activatedServer.getName();
        }

        public String getActivationDate() {
            return toDateString(activatedServer.getActivationDate(), locale);
        }

        public String getLastSyncDate() {
            return toDateString(activatedServer.getLastSync(), locale);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Row)) return false;

            Row row = (Row) o;

            return new EqualsBuilder()
                    .append(id, row.id)
                    .isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 37)
                    .append(id)
                    .toHashCode();
        }

        @Override
        public String toString() {
            return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
        }

    }
}
