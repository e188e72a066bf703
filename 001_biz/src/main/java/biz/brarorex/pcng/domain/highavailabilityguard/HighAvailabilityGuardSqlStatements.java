/*
 * Supplies database-specific SQL text for a single-row table that records which server is active
 * and when that server last refreshed its claim. The static factory picks one of four
 * implementations from the configured database type. Each implementation copies the server UUID
 * and the fail-over interval from the config when it is built, and concatenates them into its
 * statements. Together the statements let a caller seed the row if the table is empty, refresh the
 * timestamp while it holds the active slot, take the slot over once the timestamp is older than
 * the interval, and check whether the stored UUID is its own.
 */
package biz.brarorex.pcng.domain.highavailabilityguard;

import biz.brarorex.pcng.server.ServerConfig;

interface HighAvailabilityGuardSqlStatements {

  String getUpdateTimestampIfActive();

  String getUpdateActiveIfTimestampExpired();

  String getSelectActiveIfActiveIsMe();

  String getInsertIfEmpty();

  /**
   * Any database type other than the four handled here ends in a RuntimeException. The returned
   * object keeps the UUID and interval it read from the config at this point, so a later change to
   * the config has no effect on it.
   */
  static HighAvailabilityGuardSqlStatements getHighAvailabilityGuardSqlStatements(ServerConfig config) {
    HighAvailabilityGuardSqlStatements statements;
    switch (config.getDatabaseType()) {
      case SQLSERVER:
        statements = new HighAvailabilityGuardMsSql(config);
        break;
      case MYSQL:
        statements = new HighAvailabilityGuardMySql(config);
        break;
      case POSTGRESQL:
        statements = new HighAvailabilityGuardPgSql(config);
        break;
      case ORACLE:
        statements = new HighAvailabilityGuardOracleSql(config);
        break;
      default:
        throw new RuntimeException("HighAvailabilityGuard initialized with unsupported database.");
    }
    return statements;
  }

  /**
   * SQL Server dialect, using GETUTCDATE and DATEADD with a negative seconds offset. With a
   * 30-second interval, the takeover statement matches a row only if its last_update is more than
   * 30 seconds before the current UTC time.
   */
  class HighAvailabilityGuardMsSql implements HighAvailabilityGuardSqlStatements {

    private final String serverUuid;
    private final long failOverIntervalSecs;

    HighAvailabilityGuardMsSql(ServerConfig config) {
      this.serverUuid = config.getServerUuid();
      this.failOverIntervalSecs = config.getHighAvailabilityGuardFailOverIntervalSecs();
    }

    @Override
    public String getUpdateTimestampIfActive() {
      // Matches only while this server's UUID is the stored active value, so the affected-row
      // count is zero when another server holds the slot.
      return "UPDATE tbl_ha_active_server SET last_update = GETUTCDATE() WHERE active = '" + this.serverUuid + "'";
    }

    @Override
    public String getUpdateActiveIfTimestampExpired() {
      // Claims the slot and refreshes the timestamp in a single statement, but only when the
      // holder has stopped refreshing for longer than the interval.
      return "UPDATE tbl_ha_active_server SET last_update = GETUTCDATE(), active = '" + this.serverUuid + "' WHERE last_update < DATEADD(SECOND, -" + this.failOverIntervalSecs + ", GETUTCDATE())";
    }

    @Override
    public String getSelectActiveIfActiveIsMe() {
      return "SELECT active FROM tbl_ha_active_server WHERE active = '" + this.serverUuid + "'";
    }

    @Override
    public String getInsertIfEmpty() {
      // The NOT EXISTS guard makes repeated calls insert nothing once a row exists. The seeded row
      // has an empty active value and a fixed past timestamp, so the first takeover attempt finds
      // it already expired.
      return "INSERT INTO tbl_ha_active_server (active,last_update) SELECT '', '2000-01-01 00:00:00' WHERE NOT EXISTS (SELECT * FROM tbl_ha_active_server)";
    }
  }

  /**
   * MySQL dialect: UTC_TIMESTAMP and TIMESTAMPADD replace the SQL Server functions, and the
   * seeding insert selects FROM DUAL.
   */
  class HighAvailabilityGuardMySql implements HighAvailabilityGuardSqlStatements {

    private final String serverUuid;
    private final long failOverIntervalSecs;

    HighAvailabilityGuardMySql(ServerConfig config) {
      this.serverUuid = config.getServerUuid();
      this.failOverIntervalSecs = config.getHighAvailabilityGuardFailOverIntervalSecs();
    }

    @Override
    public String getUpdateTimestampIfActive() {
      return "UPDATE tbl_ha_active_server SET last_update = UTC_TIMESTAMP() WHERE active = '" + this.serverUuid + "'";
    }

    @Override
    public String getUpdateActiveIfTimestampExpired() {
      return "UPDATE tbl_ha_active_server SET last_update = UTC_TIMESTAMP(), active = '" + this.serverUuid + "' WHERE last_update < TIMESTAMPADD(SECOND, -" + this.failOverIntervalSecs + ", UTC_TIMESTAMP())";
    }

    @Override
    public String getSelectActiveIfActiveIsMe() {
      return "SELECT active FROM tbl_ha_active_server WHERE active = '" + this.serverUuid + "'";
    }

    @Override
    public String getInsertIfEmpty() {
      return "INSERT INTO tbl_ha_active_server (active,last_update) SELECT '', '2000-01-01 00:00:00' FROM DUAL WHERE NOT EXISTS (SELECT * FROM tbl_ha_active_server)";
    }
  }

  /**
   * PostgreSQL dialect with upper-case identifiers. The interval is written as a string literal
   * that joins the number directly to SECONDS, for example '30SECONDS'.
   */
  class HighAvailabilityGuardPgSql implements HighAvailabilityGuardSqlStatements {

    private final String serverUuid;
    private final long failOverIntervalSecs;

    HighAvailabilityGuardPgSql(ServerConfig config) {
      this.serverUuid = config.getServerUuid();
      this.failOverIntervalSecs = config.getHighAvailabilityGuardFailOverIntervalSecs();
    }

    @Override
    public String getUpdateTimestampIfActive() {
      return "UPDATE TBL_HA_ACTIVE_SERVER SET LAST_UPDATE = NOW() AT TIME ZONE 'UTC' WHERE ACTIVE = '" + this.serverUuid + "'";
    }

    @Override
    public String getUpdateActiveIfTimestampExpired() {
      return "UPDATE TBL_HA_ACTIVE_SERVER SET LAST_UPDATE = NOW() AT TIME ZONE 'UTC', ACTIVE = '" + this.serverUuid + "' WHERE LAST_UPDATE < ((now() AT TIME ZONE 'UTC') - (INTERVAL '" + this.failOverIntervalSecs + "SECONDS'))";
    }

    @Override
    public String getSelectActiveIfActiveIsMe() {
      return "SELECT ACTIVE FROM TBL_HA_ACTIVE_SERVER WHERE ACTIVE = '" + this.serverUuid + "'";
    }

    @Override
    public String getInsertIfEmpty() {
      return "INSERT INTO TBL_HA_ACTIVE_SERVER (ACTIVE,LAST_UPDATE) SELECT '', '2000-01-01 00:00:00' WHERE NOT EXISTS (SELECT * FROM TBL_HA_ACTIVE_SERVER)";
    }
  }

  /**
   * Oracle dialect. It casts SYSTIMESTAMP at UTC to a plain TIMESTAMP so that the compared and
   * stored values carry no zone. The interval is written as INTERVAL 'n' SECOND, and the seeding
   * insert uses a TIMESTAMP literal selected FROM DUAL.
   */
  class HighAvailabilityGuardOracleSql implements HighAvailabilityGuardSqlStatements {

    private final String serverUuid;
    private final long failOverIntervalSecs;

    HighAvailabilityGuardOracleSql(ServerConfig config) {
      this.serverUuid = config.getServerUuid();
      this.failOverIntervalSecs = config.getHighAvailabilityGuardFailOverIntervalSecs();
    }

    @Override
    public String getUpdateTimestampIfActive() {
      return "UPDATE TBL_HA_ACTIVE_SERVER SET LAST_UPDATE = CAST(SYSTIMESTAMP AT TIME ZONE 'UTC' AS TIMESTAMP) WHERE ACTIVE = '" + this.serverUuid + "'";
    }

    @Override
    public String getUpdateActiveIfTimestampExpired() {
      return "UPDATE TBL_HA_ACTIVE_SERVER SET LAST_UPDATE = CAST(SYSTIMESTAMP AT TIME ZONE 'UTC' AS TIMESTAMP), ACTIVE = '" + this.serverUuid + "' WHERE LAST_UPDATE < (CAST(SYSTIMESTAMP AT TIME ZONE 'UTC' AS TIMESTAMP) - (INTERVAL '" + this.failOverIntervalSecs + "' SECOND))";
    }

    @Override
    public String getSelectActiveIfActiveIsMe() {
      return "SELECT ACTIVE FROM TBL_HA_ACTIVE_SERVER WHERE ACTIVE = '" + this.serverUuid + "'";
    }

    @Override
    public String getInsertIfEmpty() {
      return "INSERT INTO TBL_HA_ACTIVE_SERVER (ACTIVE,LAST_UPDATE) SELECT '', TIMESTAMP '2000-01-01 00:00:00' FROM DUAL WHERE NOT EXISTS (SELECT * FROM TBL_HA_ACTIVE_SERVER)";
    }
  }
}
