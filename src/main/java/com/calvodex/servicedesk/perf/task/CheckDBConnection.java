/*
 * Measures database round-trip latency over and over and logs a warning whenever a query takes at
 * least its threshold. The constructor reads the JDBC user, password and URL from
 * conf/database_params.conf under the product root and decrypts the password. run() starts one
 * thread that sends a trivial select. For MSSQL, and for Postgres that is not the bundled
 * database, it starts a second thread that sends a heavy list query limited to 101 rows for one
 * help desk. Each thread calls runQueryCheck, which keeps one connection open and times the query
 * every three seconds until interrupted. The standalone flag must be set before run() so that both
 * threads see it.
 */
package com.calvodex.servicedesk.perf.task;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.calvodex.mdh.MDHSettings;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CheckDBConnection implements Runnable{
	
	/**
	 * Compared with >= in runQueryCheck, so a "select 1" that takes exactly 100 ms already logs a
	 * WARNING.
	 */
	final static int CONNECTION_THRESHOLD=100;//latency threshold for simple DB queries in milli seconds.
	/**
	 * The list queries join many tables, so they get a budget ten times that of the trivial
	 * select.
	 */
	final static int CONNECTION_THRESHOLD_LISTVIEW=1000;// threshold for ListView query execution
	/**
	 * Sets only the size of one logged cycle; the outer loop in runQueryCheck starts a new cycle
	 * after every 20 attempts, so checking never stops because of this count.
	 */
	final static int CONNECTION_ATTEMPT_COUNT=20;//connection attempt count
	private Logger logger = Logger.getLogger("CheckDBConnection");
        private String username;
        private String password;
        private String driver;
        private String connectionURL;
        /**
         * Only main sets this, after construction; run() reads it through resolveHelpDeskId and
         * isExternalPostgres, so it must be set before the thread starts.
         */
        private boolean standalone = false;
        private static final String DEFAULT_HELPDESK_ID = "1";

       /**
        * In standalone mode returns the fixed id "1" without asking MDHSettings; otherwise returns
        * the configured default help desk id as text, which is spliced into the list query's WHERE
        * clause.
        */
       private String resolveHelpDeskId() {
            if (standalone) {
                return DEFAULT_HELPDESK_ID;
            }
            return String.valueOf(MDHSettings.getInstance().getDefaultHelpdeskId());
        }

       /**
        * True in standalone mode without consulting RelationalAPI; otherwise true only when the DB
        * adapter reports a database that is not bundled. run() combines it with the postgres
        * check, so bundled Postgres gets no list query.
        */
       private boolean isExternalPostgres() {
            return standalone || !RelationalAPI.getInstance().getDBAdapter().isBundledDB();
        }

       /**
        * Reads the database settings when the object is built, so every thread started by run()
        * shares the same credentials and URL.
        */
       public CheckDBConnection(){
            Properties dbProps = new Properties();
            String rootDir = SDDataManager.getInstance().getRootDir();
            String dbParamConfFilePath = rootDir + File.separator + "conf" + File.separator + "database_params.conf";
            FileInputStream fileIS=null;
            try {
                fileIS = new FileInputStream(new File(dbParamConfFilePath));
                // If the file is missing or unreadable, the error is logged and the properties
                // stay empty, so username, password and URL become null and the failure shows up
                // later when runQueryCheck tries to connect.
                dbProps.load(fileIS);
    
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to load properties  ", e);
            }finally{
                 if(fileIS!=null){
                    try {
                        fileIS.close();
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Failed to close file stream ", e);
                    }
                 }
            }
            username = dbProps.getProperty("username"); 
            password = dbProps.getProperty("password");
            try {
                // The AES-256 instance must be registered before the decrypt call below; if
                // registering fails, the error is logged and decrypt is still attempted.
                CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Failed to set cryptoUtil encrypt instance ", e);
            }
            password = CryptoUtil.decrypt(password);
            driver = dbProps.getProperty("drivername");
            connectionURL = dbProps.getProperty("url");
    
        }
        /**
         * Opens one connection, then times the given query forever in cycles of
         * CONNECTION_ATTEMPT_COUNT attempts, three seconds apart. A failed execution is only
         * logged and still timed, so each cycle always makes all of its attempts. The method
         * returns only when interrupted during a sleep or when an exception escapes the loop, such
         * as a failed getConnection; the connection is closed on every exit.
         */
        public void runQueryCheck(String query, String queryLabel, int threshold) {
            Connection conn = null;
            logger.log(Level.INFO, "[{0}] Query check thread started.", queryLabel);
            try {
                conn = DriverManager.getConnection(connectionURL, username, password);
                logger.log(Level.INFO, "[{0}] Database connection established successfully.", queryLabel);
                logger.log(Level.INFO, "[{0}] Latency Threshold configured: {1} ms. (WARNING will be logged in case of latency.)", new Object[]{queryLabel, threshold});
    
                // Never ends by itself; the only ways out are the return on interruption and
                // exceptions caught below.
                while (true) {
                    logger.log(Level.INFO, "[{0}] Starting new DB connection check cycle. Total attempts: {1}.", new Object[]{queryLabel, CONNECTION_ATTEMPT_COUNT});
                    int i = CONNECTION_ATTEMPT_COUNT;
                    // Post-decrement runs the body exactly CONNECTION_ATTEMPT_COUNT times. The
                    // attempt number is computed after the decrement: the first pass has i=19 and
                    // logs attempt 1, the last has i=0 and logs attempt 20.
                    while (i-- > 0) {
                        Statement stmt = null;
                        ResultSet rs = null;
                        logger.log(Level.INFO, "[{0}] Executing SELECT test query. Attempt {1} of {2}.", new Object[]{queryLabel, (CONNECTION_ATTEMPT_COUNT - i), CONNECTION_ATTEMPT_COUNT});
                        // Timing starts before the statement is created and stops after it is
                        // closed, so duration covers creation, execution and both closes.
                        long startTime = System.currentTimeMillis();
    
                        try {
                            stmt = conn.createStatement();
                            // Caps execution at 10 seconds. A timeout raises an exception that is
                            // caught below, so such an attempt is still timed and logs a WARNING
                            // of about 10000 ms.
                            stmt.setQueryTimeout(10);
                            // The rows are never read; only the time to execute and return the
                            // result set is measured.
                            rs = stmt.executeQuery(query);
                            logger.log(Level.INFO, "[{0}] Query executed successfully: {1}", new Object[]{queryLabel, query});
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "[" + queryLabel + "] Failure while executing test query in database. Exception thrown while creating and executing the statement.", e);
                        } finally {
                            // Closes in reverse order of creation, result set before statement.
                            // Each close has its own catch, so one failing close doesn't skip the
                            // other.
                            if (rs != null) {
                                try {
                                    rs.close();
                                    logger.log(Level.FINE, "[{0}] ResultSet closed successfully.", queryLabel);
                                } catch (Exception e) {
                                    logger.log(Level.SEVERE, e.getMessage(), e);
                                }
                            }
                            if (stmt != null) {
                                try {
                                    stmt.close();
                                    logger.log(Level.FINE, "[{0}] Statement closed successfully.", queryLabel);
                                } catch (Exception e) {
                                    logger.log(Level.SEVERE, e.getMessage(), e);
                                }
                            }
                        }
    
                        // Taken after the finally block, so a slow close counts toward the
                        // measured latency.
                        long duration = System.currentTimeMillis() - startTime;
    
                        // For example, a list query taking exactly 1000 ms against
                        // CONNECTION_THRESHOLD_LISTVIEW logs the WARNING, while 999 ms logs INFO.
                        if (duration >= threshold) {
                            logger.log(Level.WARNING, "[{0}] Execution duration indicates slow connection/latency. Took {1} milliseconds to recover. Kindly recheck your network connection with DB server.", new Object[]{queryLabel, duration});
                        } else {
                            logger.log(Level.INFO, "[{0}] Test SELECT query executed successfully. No latency detected. Took {1} ms, below connection threshold {2}.",
                                    new Object[]{queryLabel, duration, threshold});
                        }
    
                        try {
                            logger.log(Level.INFO, "[{0}] Waiting 3000ms before next attempt.", queryLabel);
                            // This pause falls outside the timed span because startTime is read again at
                            // the start of each attempt.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            logger.log(Level.SEVERE, "[" + queryLabel + "] Thread interrupted during sleep.", e);
                            // Restores the interrupt flag so the caller can see it. The return
                            // still passes through the outer finally, which closes the connection.
                            Thread.currentThread().interrupt();
                            return; // exit thread on interruption
                        }
                    }
                }
            } catch (SQLException e) {
                // Catches a connection that couldn't be opened, as well as SQL errors outside the
                // inner try; there is no retry, so the thread ends after the finally.
                logger.log(Level.SEVERE, "[" + queryLabel + "] Data Access Exception foreseen. Could not get connection with DB. ", e);
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            } finally {
                if (conn != null) {
                    try {
                        conn.close();
                        logger.log(Level.INFO, "[{0}] Database connection closed successfully.", queryLabel);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, e.getMessage(), e);
                    }
                }
            }
    
            logger.log(Level.INFO, "[{0}] Check DB Connection thread ended.", queryLabel);
        }

        /**
         * Starts the checks and returns at once; the spawned threads keep running independently.
         */
        @Override
        public void run() {
            logger.log(Level.INFO, "DB Connection check started. Spawning independent query threads.");

            // Start Query 1 thread
            Thread query1Thread = new Thread(() -> runQueryCheck("select 1", "SELECT Query", CONNECTION_THRESHOLD));
            // The select-1 thread is always started first, before the database type is looked up,
            // so a failure in the try block below leaves it running.
            query1Thread.setName("DBConnectionCheck-Query1");
            query1Thread.start();
            logger.log(Level.INFO, "Query 1 check thread started [{0}].", query1Thread.getName());

            // Start Query 2 thread (active DB-specific query)
            try {
                // Left unassigned here and assigned exactly once on each path, which keeps it
                // effectively final so the lambdas can capture it.
                String query2;
                // Any exception from here on is caught at the end of run(), and then no second
                // thread is started.
                String databaseName = ConnectionUtil.getActiveDBServer();
                Thread query2Thread = null;
                String helpDeskID = resolveHelpDeskId();
                String productName = SDDataManager.getInstance().getProductName();
                // The MSSQL queries cap the rows with TOP 101, while the Postgres ones use LIMIT
                // 101, so both dialects return at most 101 rows.
                if ("mssql".equalsIgnoreCase(databaseName)) {
                    // Exact, case-sensitive match on the product name; any other product gets the
                    // work order query instead of the asset query.
                    if ("CalvoDex AssetExplorer".equals(productName)) {
                        query2 = "SELECT TOP 101 \"Resources\".\"RESOURCEID\" AS \"id\", \"Resources\".\"COMPONENTID\" AS \"product\", \"Resources\".\"SITEID\" AS \"site\", \"Resources\".\"VENDORID\" AS \"vendor\", \"Resources\".\"ENTITY_ID\" AS \"module\", \"used_by_asset_Resources\".\"RESOURCEID\" AS \"used_by_asset#id\", \"used_by_asset_Resources\".\"BARCODE\" AS \"used_by_asset#barcode\", \"used_by_asset_Resources\".\"RESOURCENAME\" AS \"used_by_asset#name\", \"used_by_asset_Resources\".\"COMPONENTID\" AS \"used_by_asset#product#id\", \"used_by_asset_Resources\".\"SITEID\" AS \"used_by_asset#site#id\", \"used_by_asset_Resources\".\"RESOURCESTATEID\" AS \"used_by_asset#state#id\", \"used_by_asset_ComponentDefinition\".\"MANUFACTURERNAME\" AS \"used_by_asset#manufacturer\", \"used_by_asset_Resources\".\"ENTITY_ID\" AS \"used_by_asset#module#id\", \"used_by_asset_ComponentDefinition\".\"PARTNO\" AS \"used_by_asset#part_no\", \"Resources\".\"RESOURCENAME\" AS \"name\", \"Resources\".\"RESOURCESTATEID\" AS \"state\", \"ResourceToCost\".\"PURCHASECOST\" AS \"purchase_cost\", \"ResourceOwner\".\"DEPTID\" AS \"department\", \"Resources\".\"BARCODE\" AS \"barcode\", \"ResourceOwner\".\"USERID\" AS \"user\", \"ResourceLease\".\"ENDTIME\" AS \"loan_end\"  FROM \"Resources\" LEFT JOIN \"AssetActivityField\" ON \"Resources\".\"RESOURCEID\"=\"AssetActivityField\".\"RESOURCEID\" LEFT JOIN \"ResourceAssociation\" ON \"Resources\".\"RESOURCEID\"=\"ResourceAssociation\".\"RESOURCEID\" LEFT JOIN \"Resources\" \"used_by_asset_Resources\" ON \"ResourceAssociation\".\"ASSTTORESOURCEID\"=\"used_by_asset_Resources\".\"RESOURCEID\" LEFT JOIN \"ComponentDefinition\" \"used_by_asset_ComponentDefinition\" ON \"used_by_asset_Resources\".\"COMPONENTID\"=\"used_by_asset_ComponentDefinition\".\"COMPONENTID\" LEFT JOIN \"ResourceToCost\" ON \"Resources\".\"RESOURCEID\"=\"ResourceToCost\".\"RESOURCEID\" LEFT JOIN \"ResourceOwner\" ON \"Resources\".\"RESOURCEID\"=\"ResourceOwner\".\"RESOURCEID\" LEFT JOIN \"ResourceLease\" ON \"Resources\".\"RESOURCEID\"=\"ResourceLease\".\"RESOURCEID\" WHERE  ( \"Resources\".\"HELPDESKID\" ="+helpDeskID+")";
                        query2Thread = new Thread(() -> runQueryCheck(query2,"Asset List Query",CONNECTION_THRESHOLD_LISTVIEW));
                    }
                    else{
                        query2 ="SELECT TOP 101 WorkOrder.WORKORDERID AS \"id\", WorkOrder.REQUESTERID AS \"requester\", WorkOrder.CREATEDTIME AS \"created_time\", WorkOrder.TITLE AS \"subject\", WorkOrderStates.NOTIFICATIONSTATUS AS \"notification_status\", WorkOrderStates.OWNERID AS \"technician\", WorkOrderStates.PRIORITYID AS \"priority\", WorkOrder.DUEBYTIME AS \"due_by_time\", WorkOrder.SITEID AS \"site\", WorkOrder.IS_CATALOG_TEMPLATE AS \"is_service_request\", WorkOrderStates.SHOWNOTESTOTECH AS \"has_notes\", WorkOrderStates.STATUSID AS \"status\", WorkOrder_Queue.QUEUEID AS \"group\", WorkOrder.TEMPLATEID AS \"template\", WorkOrderStates.CATEGORYID AS \"category\", WorkOrder.DESCRIPTION AS \"short_description\", WorkOrderStates.HASATTACHMENT AS \"has_attachments\", WorkOrder.RESPONDEDTIME AS \"responded_time\", WorkOrder.COMPLETEDTIME AS \"completed_time\", WorkOrder.RESOLVEDTIME AS \"resolved_time\", WorkOrderStates.ISOVERDUE AS \"is_overdue\", WorkOrderStates.IS_FR_OVERDUE AS \"is_first_response_overdue\", WorkOrder.FR_DUETIME AS \"first_response_due_by_time\", WorkOrderStates.ISFCR AS \"is_fcr\", ONHOLDSCHEDULER.CHANGESTATUSID AS \"change_to_status\", ONHOLDSCHEDULER.SCHEDULEDTIME AS \"scheduled_time\", ONHOLDSCHEDULER.USERID AS \"held_by\", WorkOrderStates.EDITORID AS \"editor\", WorkOrderStates.EDITING_STATUS AS \"editing_status\", WorkOrderStates.ISREAD AS \"is_read\", WorkOrderStates.UNREPLIEDCOUNT AS \"unreplied_count\", WorkOrderStates.IS_CANCEL_REQUESTED AS \"cancel_requested\" FROM WorkOrder INNER JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID=WorkOrder_Queue.WORKORDERID LEFT JOIN ONHOLDSCHEDULER ON WorkOrder.WORKORDERID=ONHOLDSCHEDULER.WORKORDERID WHERE (WorkOrder.HELPDESKID="+helpDeskID+")";
                        query2Thread = new Thread(() -> runQueryCheck(query2,"WO List Query",CONNECTION_THRESHOLD_LISTVIEW));
                    }
                    // Both dialect branches use the same thread name; only one of them can run per
                    // call.
                    query2Thread.setName("DBConnectionCheck-Query2");
                    query2Thread.start();
                }
                else if ("postgres".equalsIgnoreCase(databaseName) && isExternalPostgres()) {
                    if ("CalvoDex AssetExplorer".equals(productName)) {
                        query2 = "SELECT Resources.RESOURCEID AS \"id\", Resources.COMPONENTID AS \"product\", Resources.SITEID AS \"site\", Resources.VENDORID AS \"vendor\", Resources.ENTITY_ID AS \"module\", used_by_asset_Resources.RESOURCEID AS \"used_by_asset#id\", used_by_asset_Resources.BARCODE AS \"used_by_asset#barcode\", used_by_asset_Resources.RESOURCENAME AS \"used_by_asset#name\", used_by_asset_Resources.COMPONENTID AS \"used_by_asset#product#id\", used_by_asset_Resources.SITEID AS \"used_by_asset#site#id\", used_by_asset_Resources.RESOURCESTATEID AS \"used_by_asset#state#id\", used_by_asset_ComponentDefinition.MANUFACTURERNAME AS \"used_by_asset#manufacturer\", used_by_asset_Resources.ENTITY_ID AS \"used_by_asset#module#id\", used_by_asset_ComponentDefinition.PARTNO AS \"used_by_asset#part_no\", Resources.RESOURCENAME AS \"name\", Resources.RESOURCESTATEID AS \"state\", ResourceToCost.PURCHASECOST AS \"purchase_cost\", ResourceOwner.DEPTID AS \"department\", Resources.BARCODE AS \"barcode\", ResourceOwner.USERID AS \"user\", ResourceLease.ENDTIME AS \"loan_end\" FROM Resources LEFT JOIN AssetActivityField ON Resources.RESOURCEID=AssetActivityField.RESOURCEID LEFT JOIN ResourceAssociation ON Resources.RESOURCEID=ResourceAssociation.RESOURCEID LEFT JOIN Resources used_by_asset_Resources ON ResourceAssociation.ASSTTORESOURCEID=used_by_asset_Resources.RESOURCEID LEFT JOIN ComponentDefinition used_by_asset_ComponentDefinition ON used_by_asset_Resources.COMPONENTID=used_by_asset_ComponentDefinition.COMPONENTID LEFT JOIN ResourceToCost ON Resources.RESOURCEID=ResourceToCost.RESOURCEID LEFT JOIN ResourceOwner ON Resources.RESOURCEID=ResourceOwner.RESOURCEID LEFT JOIN ResourceLease ON Resources.RESOURCEID=ResourceLease.RESOURCEID WHERE  ( Resources.HELPDESKID = "+helpDeskID+") LIMIT 101";
                        query2Thread = new Thread(() -> runQueryCheck(query2,"Asset List Query",CONNECTION_THRESHOLD_LISTVIEW));
                    } 
                    else{    
                        query2 = "SELECT WorkOrder.WORKORDERID AS \"id\", WorkOrder.REQUESTERID AS \"requester\", WorkOrder.CREATEDTIME AS \"created_time\", WorkOrder.TITLE AS \"subject\", WorkOrderStates.NOTIFICATIONSTATUS AS \"notification_status\", WorkOrderStates.OWNERID AS \"technician\", WorkOrderStates.PRIORITYID AS \"priority\", WorkOrder.DUEBYTIME AS \"due_by_time\", WorkOrder.SITEID AS \"site\", WorkOrder.IS_CATALOG_TEMPLATE AS \"is_service_request\", WorkOrderStates.SHOWNOTESTOTECH AS \"has_notes\", WorkOrderStates.STATUSID AS \"status\", WorkOrder_Queue.QUEUEID AS \"group\", WorkOrder.TEMPLATEID AS \"template\", WorkOrderStates.CATEGORYID AS \"category\", WorkOrder.DESCRIPTION AS \"short_description\", WorkOrderStates.HASATTACHMENT AS \"has_attachments\", WorkOrder.RESPONDEDTIME AS \"responded_time\", WorkOrder.COMPLETEDTIME AS \"completed_time\", WorkOrder.RESOLVEDTIME AS \"resolved_time\", WorkOrderStates.ISOVERDUE AS \"is_overdue\", WorkOrderStates.IS_FR_OVERDUE AS \"is_first_response_overdue\", WorkOrder.FR_DUETIME AS \"first_response_due_by_time\", WorkOrderStates.ISFCR AS \"is_fcr\", ONHOLDSCHEDULER.CHANGESTATUSID AS \"change_to_status\", ONHOLDSCHEDULER.SCHEDULEDTIME AS \"scheduled_time\", ONHOLDSCHEDULER.USERID AS \"held_by\", WorkOrderStates.EDITORID AS \"editor\", WorkOrderStates.EDITING_STATUS AS \"editing_status\", WorkOrderStates.ISREAD AS \"is_read\", WorkOrderStates.UNREPLIEDCOUNT AS \"unreplied_count\", WorkOrderStates.IS_CANCEL_REQUESTED AS \"cancel_requested\" FROM WorkOrder INNER JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID=WorkOrder_Queue.WORKORDERID LEFT JOIN ONHOLDSCHEDULER ON WorkOrder.WORKORDERID=ONHOLDSCHEDULER.WORKORDERID WHERE (WorkOrder.HELPDESKID="+helpDeskID+") LIMIT 101";
                        query2Thread = new Thread(() -> runQueryCheck(query2,"WO List Query",CONNECTION_THRESHOLD_LISTVIEW));
                    }
                    query2Thread.setName("DBConnectionCheck-Query2");
                    query2Thread.start();
                }
            
                // No second query runs for other databases (e.g. bundled postgres)
                if (query2Thread != null) {
                    // Reached only when one of the two branches above assigned and started the
                    // thread.
                    logger.log(Level.INFO, "Query 2 check thread started [{0}].", query2Thread.getName());

                    logger.log(Level.INFO, "Both query check threads running independently.");
                }
        
            } catch (Exception e) {
                // Logged only; the select-1 thread started earlier keeps running.
                logger.log(Level.SEVERE, "Failed to get active DB Server to check DB Connection to run WO List View query check..", e);
            }
        }
    
        /**
         * Entry point for running the check on its own. The constructor still asks SDDataManager
         * for the root directory; standalone is set afterward but before the thread starts.
         */
        public static void main(String[] args) {
            CheckDBConnection cdc = new CheckDBConnection();
            cdc.standalone = true;
            // run() executes on its own thread and returns quickly. The query threads it creates
            // inherit the non-daemon status of their creator, so they keep the JVM alive.
            new Thread(cdc).start();
        }
	
}
