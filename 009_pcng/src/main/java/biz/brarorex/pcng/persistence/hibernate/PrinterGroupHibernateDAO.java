/*
 * Looks up, counts, saves and deletes printer groups by building HQL strings and passing them to
 * the base DAO's query helpers. getPersistentClass supplies the entity class used for the generic
 * queries and for loading by id.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.Domain;
import biz.brarorex.pcng.domain.PrinterGroup;
import biz.brarorex.pcng.persistence.PrinterGroupDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PrinterGroupHibernateDAO extends HibernateDAOBase implements PrinterGroupDAO {
    /**
     * Returns all printer groups, sorted by groupName.
     */
    public List<PrinterGroup> getAllPrinterGroups() {
        StringBuilder hql = new StringBuilder();
        hql.append(" from ");
        hql.append(getPersistentClass().getName());
        hql.append(" order by groupName ");

        return findQuery(hql.toString());
    }

    /**
     * Only groups attached to at least one printer appear, because of the join. distinct collapses
     * a group shared by several printers into one row, and the newest groups by createdDate come
     * first, up to number of them.
     */
    public List<PrinterGroup> getRecentlyCreatedPrinterGroupsInUse(int number) {
        StringBuilder hql = new StringBuilder();
        hql.append("select distinct pg");
        hql.append(" from ");
        hql.append(" Printer p ");
        hql.append(" join p.printerGroups pg ");
        hql.append(" order by pg.createdDate desc");
        return findQuery(hql.toString(), null, 0, number);
    }

    /**
     * The match ignores case and surrounding whitespace in the given name, since the name is
     * lowercased and trimmed and compared with LOWER(groupName). A null name throws
     * NullPointerException.
     */
    public PrinterGroup getPrinterGroup(String printerGroupName) {
        String query = " from PrinterGroup pg where LOWER(pg.groupName) = :groupName";
        Map<String, Object> params = new HashMap<>();
        params.put("groupName", printerGroupName.toLowerCase().trim());

        return getSingleObject(findQuery(query, params, 0, 0));
    }

    public List<PrinterGroup> getGroupsForPrinter(long printerId) {
        StringBuilder hql = new StringBuilder();
        hql.append("select pg");
        hql.append(" from ");
        hql.append(" Printer p ");
        hql.append(" join p.printerGroups pg ");
        hql.append(" where p.id = :printerId");
        Map<String, Object> params = new HashMap<>();
        params.put("printerId", printerId);
        // Joins through p.printerGroups, so only groups linked to this printer id are returned.
        return findQuery(hql.toString(), params, -1, -1);
    }

    public PrinterGroup getPrinterGroupById(long id) {
        // The cast is needed because the base class is used as a raw type.
        return (PrinterGroup) getObjectById(id);
    }

    public int getPrinterGroupCount() {
        // Counts all printer groups, reducing the single-row result to an int.
        List result = findQuery("select count(*) from " + getPersistentClass().getName());
        return getCountResultFromList(result);
    }

    public void savePrinterGroup(PrinterGroup printerGroup) {
        saveObject(printerGroup);
    }

    public void deletePrinterGroup(PrinterGroup printerGroup) {
        deleteObject(printerGroup);
    }

    public Class<? extends Domain> getPersistentClass() {
        return PrinterGroup.class;
    }
}
