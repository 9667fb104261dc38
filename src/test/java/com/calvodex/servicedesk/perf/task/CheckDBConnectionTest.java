/*
 * Drives CheckDBConnection against in-memory H2 databases and checks what it logs. Each test
 * writes conf/database_params.conf under a per-test temporary root and sets the system properties
 * the host helpers read. It then starts a check through main, run or runQueryCheck and polls the
 * captured log records for expected messages. setUp attaches a collecting handler to the named
 * logger; tearDown stops leftover check threads, detaches the handler and clears the properties so
 * no test leaks state into the next.
 */
package com.calvodex.servicedesk.perf.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs CheckDBConnection on H2, which stands in for PostgreSQL and MSSQL, and reads its log. */
class CheckDBConnectionTest {

    /**
     * The handler hangs on this named logger, so only records logged through it are captured.
     */
    private static final Logger LOGGER = Logger.getLogger("CheckDBConnection");
    /**
     * H2 runs the INIT script on every new connection, so each in-memory database gets the schema;
     * the path resolves against the working directory.
     */
    private static final String SCHEMA = ";INIT=RUNSCRIPT FROM 'stubs/schema.sql'";
    /**
     * ConnectionUtil lowercases the url, and "mode=mssqlserver" contains "sqlserver", so these
     * urls are reported as "mssql".
     */
    private static final String MSSQL = ";MODE=MSSQLServer;CASE_INSENSITIVE_IDENTIFIERS=TRUE" + SCHEMA;
    /** "h2secret", encrypted with the README's openssl command. */
    private static final String ENCRYPTED_PASSWORD = "U2RcvTMmM9+ps5IZu1/TUFGlecsYLbg5F012mpCY1Mv=";

    /**
     * Check threads add records while awaitLog iterates; copy-on-write iteration reads a snapshot
     * and cannot throw ConcurrentModificationException.
     */
    private final List<LogRecord> records = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            records.add(record);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @TempDir
    Path home;

    @BeforeEach
    void setUp() {
        LOGGER.addHandler(handler);
        // SDDataManager takes the product root from server.home, so each test reads its own conf
        // directory.
        System.setProperty("server.home", home.toString());
    }

    @AfterEach
    void tearDown() throws InterruptedException {
        // Interrupting ends a check thread's sleep, and the join of up to 10 s keeps it from
        // logging into the next test's handler.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("DBConnectionCheck-")) {
                thread.interrupt();
                thread.join(10000);
            }
        }
        LOGGER.removeHandler(handler);
        // These are all the properties any test sets.
        for (String property : List.of("server.home", "product.name", "default.helpdesk.id", "db.bundled")) {
            System.clearProperty(property);
        }
    }

    @Test
    void mainDecryptsPasswordAndRunsWorkOrderListQueryForHelpDeskOne() throws Exception {
        String url = "jdbc:h2:mem:standalone;MODE=PostgreSQL" + SCHEMA;
        // Keeping this connection open for the whole test keeps the in-memory database alive; the
        // first connection also creates sdadmin with this password.
        try (Connection created = DriverManager.getConnection(url, "sdadmin", "h2secret")) {
            writeConf("username=sdadmin", "password=" + ENCRYPTED_PASSWORD, "url=" + url);
            System.setProperty("db.bundled", "true");
            // The assertion below expects HELPDESKID=1 although the default is set to 7, so this
            // path does not use the configured default help desk.
            System.setProperty("default.helpdesk.id", "7");
            CheckDBConnection.main(new String[0]);
            String query = awaitLog(Level.INFO, "[WO List Query] Query executed successfully: ");
            assertTrue(query.endsWith("WHERE (WorkOrder.HELPDESKID=1) LIMIT 101"), query);
        }
    }

    @Test
    void runOnMssqlRunsTop101WorkOrderQueryForDefaultHelpDesk() throws Exception {
        // Without db.bundled and with an MSSQL url, run takes the non-bundled SQL Server branch.
        writeConf("url=jdbc:h2:mem:mssql" + MSSQL);
        System.setProperty("default.helpdesk.id", "7");
        new CheckDBConnection().run();
        String query = awaitLog(Level.INFO, "[WO List Query] Query executed successfully: SELECT TOP 101 ");
        assertTrue(query.endsWith("WHERE (WorkOrder.HELPDESKID=7)"), query);
        awaitLog(Level.INFO, "[SELECT Query] Query executed successfully: select 1");
    }

    @Test
    void runForAssetProductRunsAssetListQuery() throws Exception {
        writeConf("url=jdbc:h2:mem:asset" + MSSQL);
        // Setting the product name switches the list query from work orders to assets.
        System.setProperty("product.name", "CalvoDex AssetExplorer");
        new CheckDBConnection().run();
        awaitLog(Level.INFO, "[Asset List Query] Query executed successfully: SELECT TOP 101 ");
    }

    @Test
    void runStartsNoListQueryOnBundledPostgresNorOtherDatabases() throws Exception {
        System.setProperty("db.bundled", "true");
        // The first url is bundled PostgreSQL; the second has subprotocol "h2". Neither may start
        // a list query thread.
        for (String url : List.of("jdbc:h2:mem:bundled;MODE=PostgreSQL", "jdbc:h2:mem:other")) {
            writeConf("url=" + url);
            new CheckDBConnection().run();
        }
        List<String> logged = new ArrayList<>();
        for (LogRecord record : records) {
            // Only messages logged from run itself are compared, not those of the query threads it
            // spawns.
            if ("run".equals(record.getSourceMethodName())) {
                logged.add(new SimpleFormatter().formatMessage(record));
            }
        }
        List<String> oneRun = List.of("DB Connection check started. Spawning independent query threads.",
                "Query 1 check thread started [DBConnectionCheck-Query1].");
        List<String> twoRuns = new ArrayList<>(oneRun);
        twoRuns.addAll(oneRun);
        assertEquals(twoRuns, logged);
    }

    @Test
    void runQueryCheckWarnsAtThresholdTimesFailuresAndClosesOnInterrupt() throws Exception {
        writeConf("url=jdbc:h2:mem:timing");
        CheckDBConnection check = new CheckDBConnection();
        // A threshold of 0 marks every execution as slow, while Integer.MAX_VALUE marks none. The
        // failing query is expected to log both SEVERE and the latency WARNING, so duration is
        // checked even after a failure.
        Thread slow = new Thread(() -> check.runQueryCheck("select 1", "Slow", 0), "DBConnectionCheck-Slow");
        new Thread(() -> check.runQueryCheck("select 1", "Fast", Integer.MAX_VALUE), "DBConnectionCheck-Fast").start();
        new Thread(() -> check.runQueryCheck("select * from NO_SUCH_TABLE", "Failing", 0), "DBConnectionCheck-Failing").start();
        slow.start();
        awaitLog(Level.INFO, "[Fast] Test SELECT query executed successfully. No latency detected.");
        awaitLog(Level.SEVERE, "[Failing] Failure while executing test query in database.");
        awaitLog(Level.WARNING, "[Failing] Execution duration indicates slow connection/latency.");
        awaitLog(Level.WARNING, "[Slow] Execution duration indicates slow connection/latency.");
        slow.interrupt();
        slow.join(10000);
        assertFalse(slow.isAlive());
        awaitLog(Level.SEVERE, "[Slow] Thread interrupted during sleep.");
        awaitLog(Level.INFO, "[Slow] Database connection closed successfully.");
    }

    @Test
    void missingSettingsFileEndsCheckWithoutConnection() throws Exception {
        CheckDBConnection check = new CheckDBConnection();
        // The constructor loads the settings, and no conf file was written.
        awaitLog(Level.SEVERE, "Failed to load properties");
        check.runQueryCheck("select 1", "SELECT Query", CheckDBConnection.CONNECTION_THRESHOLD);
        awaitLog(Level.SEVERE, "[SELECT Query] Data Access Exception foreseen. Could not get connection with DB.");
        awaitLog(Level.INFO, "[SELECT Query] Check DB Connection thread ended.");
    }

    /**
     * Each call overwrites the file, so a loop can switch urls between runs.
     */
    private void writeConf(String... lines) throws IOException {
        Files.createDirectories(home.resolve("conf"));
        Files.write(home.resolve("conf").resolve("database_params.conf"), List.of(lines));
    }

    /** Waits for a record of the level whose message starts so, and returns that message. */
    private String awaitLog(Level level, String start) throws InterruptedException {
        SimpleFormatter formatter = new SimpleFormatter();
        // 200 polls of 50 ms wait about 10 s. formatMessage fills in record parameters before the
        // prefix match.
        for (int i = 0; i < 200; i++) {
            for (LogRecord record : records) {
                String message = formatter.formatMessage(record);
                if (record.getLevel() == level && message.startsWith(start)) {
                    return message;
                }
            }
            Thread.sleep(50);
        }
        // fail always throws; the return only gives the method a value of type String.
        return fail("not logged at " + level + ": " + start);
    }
}
