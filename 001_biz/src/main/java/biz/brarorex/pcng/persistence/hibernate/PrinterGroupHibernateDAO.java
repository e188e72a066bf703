/*
 * Looks up printer groups through the base DAO's query helpers: all groups sorted by name,
 * recently created groups that printers use, one group matched by name without regard to case, the
 * groups of one printer, and a count of all groups.
 */
package biz.brarorex.pcng.persistence.hibernate;

import biz.brarorex.pcng.domain.PrinterGroup;
import biz.brarorex.pcng.persistence.PrinterGroupDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("printerGroupDAO")
public class PrinterGroupHibernateDAO extends HibernateDAOBase<PrinterGroup> implements PrinterGroupDAO {

    public PrinterGroupHibernateDAO() {
        super(PrinterGroup.class);
    }

    @Override
    public List<PrinterGroup> getAllPrinterGroups() {
        String hql = " from " + domainClass.getName() + " order by groupName ";
        return findQuery(hql);
    }

    @Override
    public List<PrinterGroup> getRecentlyCreatedPrinterGroupsInUse(int number) {
        // distinct is needed because the join returns a group once for each printer that uses it.
        // The number argument then limits how many distinct groups are returned.
        final String hql = "select distinct pg from  Printer p " + " join p.printerGroups pg  order by pg.createdDate desc";
        return findQuery(hql, null, 0, number);
    }
    
    @Override
    public PrinterGroup getPrinterGroup(String printerGroupName) {
        String query = " from PrinterGroup pg where LOWER(pg.groupName) = :groupName";
        Map<String, Object> params = new HashMap<>();
        // The name is lowercased and trimmed to match LOWER(pg.groupName). No match returns null,
        // and several matches throw IllegalStateException from getSingleObject.
        params.put("groupName", printerGroupName.toLowerCase().trim());
        return getSingleObject(findQuery(query, params, 0, 0));
    }
    
    @Override
    public List<PrinterGroup> getGroupsForPrinter(long printerId) {
    	String hql = "select pg from  Printer p " +
				" join p.printerGroups pg  where p.id = :printerId";
    	Map<String, Object> params = new HashMap<>();
        params.put("printerId", printerId);
    	return findQuery(hql, params, -1, -1);
    }
    
    @Override
	public int getPrinterGroupCount() {
        // A count query returns one row, hence the limit of 1; getCountResultFromList turns that
        // row into an int.
        return getCountResultFromList(findQuery(Number.class, "select count(*) from " + domainClass.getName(), null, 0, 1));
	}
}
