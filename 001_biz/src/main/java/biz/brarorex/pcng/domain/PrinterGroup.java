/*
 * Maps a named group of printers to tbl_printer_group with JPA. Because @Id sits on a getter, the
 * provider reads and writes state through the getters and setters, so the name normalisation in
 * the setters also runs when rows are loaded. The printer set is the inverse side of a
 * many-to-many owned by Printer's printerGroups property.
 */
package biz.brarorex.pcng.domain;

import biz.brarorex.pcng.util.ObjectUtils;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;
import jakarta.persistence.TableGenerator;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

@Entity
@Table(name = "tbl_printer_group", indexes = {
   @Index(name = "ix_printer_group_name", columnList = "group_name"),
   @Index(name = "ix_printer_group_modified", columnList = "modified_ticks")
})
public class PrinterGroup extends AuditableBase {

   private static final long serialVersionUID = -1812283963865293115L;
   private String _groupName;
   private String _displayName;

   private Set<Printer> _printers = new HashSet<Printer>();

   // Ids come from the tbl_sequences row keyed tbl_printer_group. With allocationSize 1000, the
   // provider can issue a block of up to 1000 ids per read of that row.
   @Override
   @Id
   @Column(name = "printer_group_id")
   @GeneratedValue(strategy = GenerationType.TABLE, generator = "table-sequence-generator")
   @TableGenerator(
      name = "table-sequence-generator",
      table = "tbl_sequences",
      pkColumnName = "sequence_name",
      pkColumnValue = "tbl_printer_group",
      valueColumnName = "sequence_next_hi_value",
      initialValue = 1000
      , allocationSize = 1000
   )
   public long getId() {
      return super.getId();
   }

   @Column(nullable = false, unique = true)
   public String getGroupName() {
      return _groupName;
   }

   public void setGroupName(String groupName) {
      // Trims, then lowercases, and a null name stays null. For example, "  Lab A " becomes "lab
      // a", so names that differ only in case or outer spaces collide on the unique column.
      _groupName = StringUtils.lowerCase(StringUtils.trim(groupName));
   }

   @Column(nullable = false, unique = true)
   public String getDisplayName() {
      return _displayName;
   }

   public void setDisplayName(String displayName) {
      // Only trimmed, so the display name keeps its case while the column still enforces
      // uniqueness.
      _displayName = StringUtils.trim(displayName);
   }

   @Override
   @Column(nullable = false)
   @Temporal(TemporalType.TIMESTAMP)
   public Date getCreatedDate() {
      return super.getCreatedDate();
   }

   @Override
   @Column(nullable = false)
   public String getCreatedBy() {
      return super.getCreatedBy();
   }

   @Override
   @Column(nullable = false)
   @Temporal(TemporalType.TIMESTAMP)
   public Date getModifiedDate() {
      return super.getModifiedDate();
   }

   @Override
   @Column(nullable = false)
   public String getModifiedBy() {
      return super.getModifiedBy();
   }

   @Override
   @Column(nullable = false)
   public long getModifiedTicks() {
      return super.getModifiedTicks();
   }

   @Override
   public String toString() {
      // Leaves out the printer set, so printing a group does not touch the lazy collection.
      return ObjectUtils.createToStringBuilder(this)
         .append("id", getId())
         .append("groupName", _groupName)
         .append("displayName", _displayName)
         .append("dateCreated", getCreatedDate())
         .toString();
   }

   // mappedBy makes this the inverse side: the set mirrors Printer.printerGroups, and changing
   // this set alone is not written to the join table.
   @ManyToMany(fetch = FetchType.LAZY, mappedBy = "printerGroups")
   public Set<Printer> getPrinterGroups() {
      return _printers;
   }

   public void setPrinterGroups(Set<Printer> printers) {
      _printers = printers;
   }
}
