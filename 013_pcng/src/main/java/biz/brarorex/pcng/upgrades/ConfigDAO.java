/*
 * Stores and reads configuration values in tbl_config, splitting long values into chunks of up to
 * 1000 characters kept under the base key, then key.1, key.2 and so on. Reads run at once on the
 * wrapped JDBC connection, while writes are only returned as Liquibase statements for the caller
 * to execute. getLongString joins consecutive chunks until an index has no value.
 * createLongUpdateStatements checks which chunk rows exist to choose update or insert, then
 * deletes chunks past the new length, so its statements match the table as it was when they were
 * built.
 */
package biz.brarorex.pcng.upgrades;

import com.google.common.base.Splitter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.DeleteStatement;
import liquibase.statement.core.InsertStatement;
import liquibase.statement.core.UpdateStatement;

public class ConfigDAO {
	/**
	 * Chunk length for long values; the last chunk holds the remainder.
	 */
	private static final Splitter SPLITTER = Splitter.fixedLength(1000);

	private final JdbcConnection connection;

	public ConfigDAO(JdbcConnection connection) {
		this.connection = connection;
	}

	/**
	 * Empty both when no row matches and when the stored value is SQL NULL.
	 */
	public Optional<String> getString(String configKey) throws DatabaseException, SQLException {
		String sql = "select property_value from tbl_config where property_name=?";

		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, configKey);

			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					return Optional.ofNullable(resultSet.getString(1));
				}

				return Optional.empty();
			}
		}
	}

	/**
	 * True when a row with the key exists, whatever its value.
	 */
	public boolean hasKey(String configKey) throws DatabaseException, SQLException {
		String sql = "select count(*) from tbl_config where property_name=?";

		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, configKey);

			try (ResultSet resultSet = statement.executeQuery()) {
				// count(*) returns one row even with no match, so this is normally the count test.
				return resultSet.next() && resultSet.getInt(1) > 0;
			}
		}
	}

	/**
	 * Returns empty only when the base key itself has no value; a gap in the indices ends the join
	 * early.
	 */
	public Optional<String> getLongString(String configKey) throws DatabaseException, SQLException {
		StringBuilder stringBuilder = new StringBuilder();

		int appendIndex = 0;
		while (true) {
			Optional<String> substringOptional = getString(concatKey(configKey, appendIndex));
			if (!substringOptional.isPresent()) {
				break;
			}

			stringBuilder.append(substringOptional.get());

			appendIndex++;
		}

		// Zero means even the base key was missing, which differs from a stored empty string.
		if (0 == appendIndex) {
			return Optional.empty();
		}

		return Optional.of(stringBuilder.toString());
	}

	/**
	 * Key of the chunk at the given index; the first chunk uses the base key itself.
	 */
	private String concatKey(String baseKey, int appendIndex) {
		if (0 == appendIndex) {
			return baseKey;
		}

		// For example, base "k" and index 2 give "k.2".
		return baseKey + "." + appendIndex;
	}

	private InsertStatement createInsertStatement(String key, String value) {
		// One timestamp serves both created and modified dates, so a new row starts unmodified;
		// modified_ticks holds epoch milliseconds.
		Timestamp ts = Timestamp.from(Instant.now());
		long ticks = System.currentTimeMillis();

		InsertStatement statement = new InsertStatement(null, null, "tbl_config");
		statement.addColumnValue("property_name", key);
		statement.addColumnValue("property_value", value);
		statement.addColumnValue("created_date", ts);
		statement.addColumnValue("created_by", "[system]");
		statement.addColumnValue("modified_date", ts);
		statement.addColumnValue("modified_by", "[system]");
		statement.addColumnValue("modified_ticks", ticks);
		statement.addColumnValue("propagate", "Y");

		return statement;
	}

	public List<SqlStatement> createLongUpdateStatements(String configKey, String newValue)
		throws DatabaseException, SQLException {
		List<SqlStatement> statements = new LinkedList<>();
		// With Guava's default settings an empty value still yields one empty chunk, so the base
		// key is kept.
		Iterator<String> substringIterator = SPLITTER.split(newValue).iterator();

		int appendIndex = 0;
		while (substringIterator.hasNext()) {
			final String key = concatKey(configKey, appendIndex);

			// Each existence check queries the database now, not when the statements run.
			if (hasKey(key)) {
				statements.add(createUpdateStatement(key, substringIterator.next()));
			} else {
				statements.add(createInsertStatement(key, substringIterator.next()));
			}

			appendIndex++;
		}

		// Example: a 2500-character value writes k, k.1, k.2; if an older value also had k.3, the
		// row for k.3 is deleted here.
		while (getString(concatKey(configKey, appendIndex)).isPresent()) {
			statements.add(createDeleteStatement(concatKey(configKey, appendIndex)));
			appendIndex++;
		}

		return statements;
	}

	private UpdateStatement createUpdateStatement(String key, String value) {
		UpdateStatement statement = new UpdateStatement(null, null, "tbl_config");
		statement.addNewColumnValue("property_value", value);
		statement.setWhereClause("property_name=?")
			.addWhereParameter(key);

		return statement;
	}

	private DeleteStatement createDeleteStatement(String key) {
		DeleteStatement statement = new DeleteStatement(null, null, "tbl_config");
		statement.setWhere("property_name=?")
			.addWhereParameter(key);

		return statement;
	}
}
