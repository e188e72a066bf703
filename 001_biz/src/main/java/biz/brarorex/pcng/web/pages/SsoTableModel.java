/*
 * Adapts the SSO configurations from SsoManager to a Tapestry basic table model. Rows are loaded
 * lazily into an insertion-ordered set by whichever of getRowCount or getCurrentPageRows runs
 * first. Handing out the page iterator drops the cached set, so the next call reloads from the
 * manager. Each Row copies the id, name, enabled flag, ordinal and type from one Sso and compares
 * by id alone.
 */
package biz.brarorex.pcng.web.pages;

import biz.brarorex.pcng.domain.Sso;
import biz.brarorex.pcng.service.SsoManager;
import biz.brarorex.pcng.service.auth.SsoTypeEnum;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.tapestry.contrib.table.model.IBasicTableModel;
import org.apache.tapestry.contrib.table.model.ITableColumn;

public class SsoTableModel implements IBasicTableModel {

  /**
   * Names longer than this are cut for display, e.g. a 50-character name becomes its first 37
   * characters plus "...", 40 in all.
   */
  private static final int MAX_DISPLAY_NAME_LENGTH = 40;

  private final SsoManager ssoManager;
  /**
   * Null means not yet loaded or already handed out by getCurrentPageRows.
   */
  private @Nullable Set<Row> rows;

  public SsoTableModel(SsoManager ssoManager) {
    this.ssoManager = ssoManager;
  }

  @Override
  public int getRowCount() {
    if (rows == null) load();
    return rows.size();
  }

  @Override
  public Iterator<Row> getCurrentPageRows(
      final int first,
      final int pageSize,
      final ITableColumn sortColumn,
      final boolean sortOrder) {
    // The paging and sort arguments are not used; the iterator covers every row in the manager's
    // order.
    if (rows == null) load();
    var iterator = rows.iterator();
    // The returned iterator still walks the set it came from, so clearing the field does not
    // affect it; the next call loads again.
    rows = null; // small optimisation (kind of) to get rid of our copy after use.
    return iterator;
  }

  private void load() {
    // not thread safe.
    this.rows = new LinkedHashSet<>();
    // The linked set keeps the manager's order, and because Row equality is by id, a later Sso
    // with an id already seen is dropped.
    for (var sso : ssoManager.findAll(false)) rows.add(new Row(sso));
  }

  public static class Row {
    private final long id;
    private final String name;
    private final boolean enabled;
    private final long displayOrder;
    private final SsoTypeEnum ssoType;

    public Row(Sso sso) {
      this.id = sso.getId();
      this.name = sso.getName();
      this.enabled = sso.isEnabled();
      this.displayOrder = sso.getOrdinal();
      this.ssoType = sso.getType();
    }

    public long getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public String getDisplayName() {
      if (name != null && name.length() > MAX_DISPLAY_NAME_LENGTH) {
        // Reserves three characters for the ellipsis so the result is exactly
        // MAX_DISPLAY_NAME_LENGTH long; a null or short name is returned unchanged.
        return StringUtils.left(name, MAX_DISPLAY_NAME_LENGTH - 3) + "...";
      }
      return name;
    }

    public boolean isEnabled() {
      return enabled;
    }

    public String getSsoType() {
      // Uses the JVM default locale, not the locale of the current request.
      return ssoType.getLocalizedName(Locale.getDefault());
    }

    /**
     * Equality uses id only; the table's set keeps the manager's order (by display order).
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof SsoTableModel.Row row)) return false;
      return Objects.equals(id, row.id);
    }

    @Override
    public int hashCode() {
      return Objects.hash(id);
    }

    @Override
    public String toString() {
      return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
  }
}
