/*
 * Offers a user lookup table for scan forms. A search string is matched as a pattern on names,
 * optionally limited to groups read from JSON configuration, and each match becomes a row of full
 * name, email and user ID. The ID is the last cell, so once a row is chosen and sent back as a
 * JSON array, getSelectedUserID can recover it; generateSupportedParameters then turns the rows
 * selected in several fields into per-field name, home directory and email values. Rows are not
 * cached, and each search queries the user manager.
 */
package biz.brarorex.pcng.service.scan;

import biz.brarorex.pcng.domain.User;
import biz.brarorex.pcng.domain.UserListFilter;
import biz.brarorex.pcng.service.UserManager;
import biz.brarorex.pcng.service.impl.IntegratedScanningFilenameSanitiser;
import biz.brarorex.pcng.util.Messages;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.papercut.server.lang.scan.ScanJobField;
import com.papercut.server.lang.scan.template.TableOptionField;
import com.papercut.server.lang.scan.template.TableOptionRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.togglz.core.util.Strings;

public class TableOptionUsers implements TableOption {

    private static final Logger logger = LoggerFactory.getLogger(TableOptionUsers.class);

    /**
     * Lookup configuration read from JSON such as {"filter":"groups","groups":["Staff"]}; the
     * no-argument constructor gives the default, the All filter with no groups.
     */
    public static class Data {

        @JsonProperty("filter")
        private TableOptionUsersFilterType filter;
        @JsonProperty("groups")
        private List<String> groups;

        Data(TableOptionUsersFilterType filter, List<String> groups) {
            this.filter = filter;
            this.groups = groups;
        }

        public Data() {
            this.filter = TableOptionUsersFilterType.All;
            this.groups = new ArrayList<>();
        }

        public TableOptionUsersFilterType getFilter() {
            return filter;
        }

        public void setFilter(TableOptionUsersFilterType filter) {
            this.filter = filter;
        }

        /**
         * With the All filter, the stored groups are ignored and an empty list is returned; equals
         * and hashCode still compare the stored list.
         */
        public List<String> getGroups() {
            if (filter.equals(TableOptionUsersFilterType.All)) {
                return Collections.emptyList();
            }
            return groups;
        }

        public void setGroups(List<String> groups) {
            this.groups = groups;
        }

        @Override
        public String toString() {
            return "Data{" + "filter=" + filter + ", groups=" + groups + '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            return filter.equals(((Data) o).filter) && groups.equals(((Data) o).groups);
        }

        @Override
        public int hashCode() {
            return Objects.hash(filter, groups);
        }

        /**
         * Returns "" instead of throwing when serialisation fails.
         */
        public String toJsonString() {
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                return objectMapper.writeValueAsString(this);
            } catch (Exception err) {
                logger.debug("Failed to serialize table option user groups", err);
                return "";
            }
        }
    }

    private final String jsonData;
    private Data data;
    private final TableOptionField field;
    private final UserManager userManager;
    private final UserListFilter userListFilter = new UserListFilter();
    private static final Gson gson = new Gson();

    /**
     * jsonData must be assigned before initialiseDataSource runs, because that method reads it.
     * Since the method can be overridden, an override called here still sees userManager and field
     * unset.
     */
    public TableOptionUsers(String jsonData, UserManager userManager) {
        this.data = new Data();
        this.jsonData = jsonData;
        this.data = initialiseDataSource();
        this.userManager = userManager;
        this.field = new TableOptionField();
        // Only two titles and widths are set, for name and email; the third cell, which holds the
        // user ID, has no title.
        this.field.setTitles(
            List.of(
                Messages.getString(this.getClass(), Locale.getDefault(), "TableOptionUsers.name"),
                Messages.getString(this.getClass(), Locale.getDefault(), "TableOptionUsers.email")
            )
        );
        this.field.setWidths(List.of(40, 60));
    }

    /**
     * Blank or unparseable JSON, including a filter name that TableOptionUsersFilterType.forValue
     * rejects, yields the default Data, which uses the All filter.
     */
    @VisibleForTesting
    protected Data initialiseDataSource() {
        Data dataSource = new Data();
        if (!Strings.isBlank(jsonData)) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                dataSource = mapper.readValue(jsonData, Data.class);
            } catch (Exception e) {
                logger.debug("Failed to load TableOptionUserLookup by data {} with error {}", jsonData, e);
            }
        }
        logger.debug("initialiseDataSource: data is blank {}", jsonData);
        return dataSource;
    }

    /**
     * A blank filter returns no rows rather than every user, so a search term is needed. The
     * shared userListFilter is rewritten on each call, so its contents reflect only the latest
     * search.
     */
    @Override
    public List<TableOptionRow> getRows(String filter) {
        if (StringUtils.isBlank(filter)) {
            return List.of();
        }
        // Wildcards in the search term are escaped first, and then the term is wrapped in % on
        // both sides, so "ann" becomes "%ann%".
        userListFilter.setLikeName("%" + UserListFilter.escapeLikeWildcards(filter) + "%");
        userListFilter.setGroupNames(getData().getGroups());
        List<User> users = userManager.getUserList(userListFilter, 0, 50, "userName", false);
        List<TableOptionRow> rows = new ArrayList<>();
        // Collects the skipped user names as a quoted list for the debug log, for example "bob",
        // "sue".
        StringJoiner joiner = new StringJoiner("\", \"", "\"", "\"");
        for (User user : users) {
            // A user is shown when either the full name or the email is present; the row's second
            // value is the user name, and the ID sits in the third cell.
            if (!StringUtils.isBlank(user.getFullName()) || !StringUtils.isBlank(user.getEmail())) {
                List<String> columns = new ArrayList<>();
                columns.add(StringUtils.trimToEmpty(user.getFullName()));
                columns.add(StringUtils.trimToEmpty(user.getEmail()));
                columns.add(Long.toString(user.getId()));
                rows.add(new TableOptionRow(columns, user.getUserName()));
            } else {
                // Collect users without a full name or email
                joiner.add(user.getUserName());
            }
        }

        // The difference between the users fetched and the rows built is the number of users
        // skipped for lacking both a full name and an email.
        if (users.size() - rows.size() > 0) {
            logger.debug(
                "Advanced Scanning User Lookup: {} users were omitted due to empty Full Names and Emails: {}",
                users.size() - rows.size(),
                joiner
            );
        }

        return rows;
    }

    @Override
    public TableOptionField getField() {
        return field;
    }

    @Override
    public int getDisplayColumn() {
        return 0;
    }

    /**
     * Always empty: this table has no default selection.
     */
    @Override
    public String getDefaultRow(String displayValue) {
        return "";
    }

    public Data getData() {
        return data;
    }

    /**
     * Reads the user ID from the last cell of a selected row after passing the row through the
     * filename sanitiser; for ["Ann Lee", "", "42"] this gives 42. Malformed JSON, an empty array
     * or a non-numeric last cell returns null.
     */
    @JsonIgnore
    public static @Nullable Long getSelectedUserID(String jsonRow) {
        try {
            final String[] columns = gson.fromJson(
                IntegratedScanningFilenameSanitiser.sanitiseFilenameComponent(jsonRow),
                String[].class
            );
            if (columns.length <= 0) {
                return null;
            }
            return Long.parseLong(columns[columns.length - 1]);
        } catch (JsonSyntaxException jsonSyntaxException) {
            logger.debug("Failed to parse table option row {}. Error {}", jsonRow, jsonSyntaxException);
            return null;
        } catch (NumberFormatException formatException) {
            logger.debug("Failed to parse userID from {}. Error: {}", jsonRow, formatException);
            return null;
        }
    }

    /**
     * Each selected user ID is grouped with the field IDs that chose it, and all users are fetched
     * in one call, even when several fields pick the same person. For each returned user and each
     * of its field IDs, three fields are produced, named like "approver_fullName",
     * "approver_homeDirectory" and "approver_email", with null values turned into "". Blank rows
     * and rows without a readable ID are skipped, IDs the user manager does not return produce
     * nothing, and any exception gives an empty set.
     */
    @JsonIgnore
    public static Set<ScanJobField> generateSupportedParameters(
        final UserManager userManager,
        Map<String, String> fieldIDWithJsonRow
    ) {
        try {
            HashMap<Long, List<String>> userIDWithFieldIDs = new HashMap<>();

            fieldIDWithJsonRow.forEach((fieldID, jsonRow) -> {
                if (Strings.isBlank(jsonRow)) {
                    logger.debug("Ignore field {} with json row is empty", fieldID);
                    return;
                }
                Long userID = getSelectedUserID(jsonRow);
                if (userID != null) {
                    userIDWithFieldIDs.computeIfAbsent(userID, k -> new ArrayList<>()).add(fieldID);
                }
            });

            List<ScanJobField> parameters = new ArrayList<>();

            final List<User> users = userManager.getUsersByIds(userIDWithFieldIDs.keySet());
            users.forEach(user -> {
                userIDWithFieldIDs
                    .get(user.getId())
                    .forEach(fieldID -> {
                        parameters.add(
                            new ScanJobField(
                                fieldID + "_" + TableOptionUsersParameter.FULL_NAME.getFieldName(),
                                Objects.toString(user.getFullName(), "")
                            )
                        );
                        parameters.add(
                            new ScanJobField(
                                fieldID + "_" + TableOptionUsersParameter.HOME_DIRECTORY.getFieldName(),
                                Objects.toString(user.getHomeDirectory(), "")
                            )
                        );

                        parameters.add(
                            new ScanJobField(
                                fieldID + "_" + TableOptionUsersParameter.EMAIL.getFieldName(),
                                Objects.toString(user.getEmail(), "")
                            )
                        );
                    });
            });
            return new HashSet<>(parameters);
        } catch (Exception ex) {
            logger.error("Failed to parse table option user parameters {}. Error", fieldIDWithJsonRow, ex);
            return new HashSet<>();
        }
    }
}
