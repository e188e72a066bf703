/*
 * Liquibase custom-change helpers that find devices whose integrated-scanning attribute is "Y" in
 * tbl_printer_attribute and build insert statements that give those devices another attribute. A
 * finder query returns printer ids, and addAttributeToDevices turns those ids into
 * InsertStatements, optionally checking each device first. The helpers only build statements;
 * nothing here executes an insert. The only shared state is the logger and the attribute-name
 * constant.
 */
package biz.brarorex.pcng.upgrades;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import liquibase.change.custom.CustomSqlChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.InsertStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddAttributeToDevices implements CustomSqlChange {
	
	private static final Logger logger = LoggerFactory.getLogger(AddAttributeToDevices.class);
	
	/**
	 * Attribute indicating if a device has integrated scanning enabled
	 */
	protected static final String ATTRIB_DEVICE_INTEGRATED_SCANNING_ENABLED = "ext-device.integrated-scanning.enabled";
	
	@Override
	public SqlStatement[] generateStatements(Database database) throws CustomChangeException {
		return null;
	}
	
	/**
	 * Returns one insert per device that is not skipped. With devices [5, 7], skipIfPresent true
	 * and device 7 already holding attributeName, only device 5 gets a statement. Each skip check
	 * costs one query per device. skipIfPresent and every list element are unboxed, so neither may
	 * be null.
	 */
	protected List<SqlStatement> addAttributeToDevices(JdbcConnection db, List<Integer> devices, Boolean skipIfPresent, 
			String attributeName, String attributeValue) throws SQLException, DatabaseException {
		List<SqlStatement> list = new LinkedList<SqlStatement>();
		for (int device: devices) {
			
			if (skipIfPresent && deviceAttributeExists(db, device, attributeName)) {
				continue;
			}
			logger.debug("Adding attribute \"{}\" for device: {}", attributeName, device);
			list.add(createInsertPrinterAttributeStatement(device, attributeName, attributeValue));
		}
		return list;
	}

	/*
	 * Devices with integrated scanning enabled that do not yet have the given attribute.
	 */
	protected List<Integer> findIntegratedScanningDevicesWhereAttributeNotPresent(JdbcConnection db, String targetAttribName) throws SQLException, DatabaseException {
		List<Integer> devices = new ArrayList<Integer>();
		// Anti-join: the LEFT JOIN matches the target attribute for the same printer, and
		// "ATTRIB2.printer_id is null" keeps only printers with no such row. The first placeholder
		// sits in the join, so it is bound to the target name before the two WHERE values.
		String sql = 
			"SELECT ATTRIB1.printer_id "
			+ "FROM tbl_printer_attribute ATTRIB1 "
			+ "LEFT JOIN tbl_printer_attribute ATTRIB2 ON ATTRIB1.printer_id=ATTRIB2.printer_id AND ATTRIB2.attrib_name=? "
			+ "WHERE ATTRIB1.attrib_name=? AND ATTRIB1.attrib_value=? AND ATTRIB2.printer_id is null";
		
		try (PreparedStatement ps = db.prepareStatement(sql);) {
			ps.setString(1, targetAttribName);
			ps.setString(2, ATTRIB_DEVICE_INTEGRATED_SCANNING_ENABLED);
			ps.setString(3, "Y");
			try (ResultSet rs = ps.executeQuery();) {
				while (rs.next()) {
					devices.add(rs.getInt(1));
				}
			}
		}
		return devices;
	}

	/*
	 * Devices with integrated scanning enabled.
	 */
	protected List<Integer> findIntegratedScanningDevices(JdbcConnection db) throws DatabaseException, SQLException {
		List<Integer> devices = new ArrayList<Integer>();
		// Returns every enabled device, whether or not it already has any other attribute.
		String sql = "select printer_id from tbl_printer_attribute where attrib_name=? and attrib_value=?";
		
		try (PreparedStatement ps = db.prepareStatement(sql);) {
			ps.setString(1, ATTRIB_DEVICE_INTEGRATED_SCANNING_ENABLED);
			ps.setString(2, "Y");
			try (ResultSet rs = ps.executeQuery();) {
				while (rs.next()) {
					devices.add(rs.getInt(1));
				}
			}
		}
		return devices;
	}

	/**
	 * Any count above zero means present, so duplicate rows still read as existing.
	 */
	private boolean deviceAttributeExists(JdbcConnection db, long printerId, String attrName) throws DatabaseException, SQLException {
		String sql = "select count(printer_id) from tbl_printer_attribute where printer_id=? and attrib_name=?";
		try (PreparedStatement ps = db.prepareStatement(sql);) {
			// Check number of values
			ps.setLong(1, printerId);
			ps.setString(2, attrName);
			try (ResultSet rs = ps.executeQuery();) {
				if (rs.next()) {
					int numVals = rs.getInt(1);
					return numVals > 0;
				}
				// If no row comes back, the attribute is treated as absent and the device would
				// get an insert.
				logger.info("Unable to run sql for {} on attr {} and printer {}", sql, attrName, printerId);
				return false;
			}
		}
	}

	private InsertStatement createInsertPrinterAttributeStatement(int printerID, String attrName, String attrVal) {
		// The timestamp is taken when each statement is built, so statements built in one run can
		// carry slightly different modified_ticks.
		long ticks = System.currentTimeMillis();
		// Null catalog and schema leave the table to the database's default schema.
		InsertStatement stmt = new InsertStatement(null, null, "tbl_printer_attribute");
		
		stmt.addColumnValue("printer_id", printerID);
		stmt.addColumnValue("attrib_value", attrVal);
		stmt.addColumnValue("attrib_name", attrName);
		stmt.addColumnValue("modified_ticks", ticks);
		stmt.addColumnValue("propagate", "Y");
		
		return stmt;
	}
	
	@Override
	public String getConfirmationMessage() {
		return null;
	}

	/**
	 * No setup or resource loading is needed, because each helper takes its connection as an
	 * argument.
	 */
	@Override
	public void setUp() throws SetupException {
	}

	@Override
	public void setFileOpener(ResourceAccessor resourceAccessor) {

	}

	@Override
	public ValidationErrors validate(Database database) {
		return null;
	}

}
