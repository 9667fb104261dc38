/*
 * Stand-in for the host server's RelationalAPI and its DB adapter: whether the database is the
 * bundled one is the system property db.bundled (true/false, false when unset).
 */
package com.adventnet.db.api;

public class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public DBAdapter getDBAdapter() {
        return new DBAdapter();
    }

    public static class DBAdapter {
        public boolean isBundledDB() {
            return Boolean.getBoolean("db.bundled");
        }
    }
}
