/*
 * An immutable status snapshot assembled through Builder. Database can be created only through
 * online() or offline(error), so an online database always has a null error.
 */
package biz.brarorex.pcng.webservices.rest.model;

import javax.annotation.Nullable;

/**
 * The public system status: whether the database can be reached.
 */
public class SystemStatus {

    private final Database database;

    private SystemStatus(Database database) {
        this.database = database;
    }

    public Database getDatabase() {
        return database;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Database database;

        public Builder database(Database database) {
            this.database = database;
            return this;
        }

        /**
         * Each call makes a new SystemStatus from the builder's current database. That database is
         * null if database() was never called.
         */
        public SystemStatus build() {
            return new SystemStatus(database);
        }
    }

    /**
     * The database's state, with the error message when it is offline.
     */
    public static class Database {
        private final boolean online;
        @Nullable
        private final String error;

        private Database(boolean online, @Nullable String error) {
            this.online = online;
            this.error = error;
        }

        public static Database online() {
            return new Database(true, null);
        }

        /**
         * The error itself may be null, so an offline database need not carry a message.
         */
        public static Database offline(@Nullable String error) {
            return new Database(false, error);
        }

        public boolean isOnline() {
            return online;
        }

        @Nullable
        public String getError() {
            return error;
        }
    }
}
