/*
 * Stand-in for the host server's ConnectionUtil: names the database that the url in
 * conf/database_params.conf under the product root points at.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class ConnectionUtil {

    /**
     * "mssql" for SQL Server (also H2's MODE=MSSQLServer), "postgres" for PostgreSQL (also H2's
     * MODE=PostgreSQL), else the URL's JDBC subprotocol, such as "mysql".
     */
    public static String getActiveDBServer() throws IOException {
        Properties dbProps = new Properties();
        String rootDir = SDDataManager.getInstance().getRootDir();
        try (FileInputStream fileIS = new FileInputStream(rootDir + File.separator + "conf" + File.separator + "database_params.conf")) {
            dbProps.load(fileIS);
        }
        String url = dbProps.getProperty("url").toLowerCase();
        if (url.contains("sqlserver")) {
            return "mssql";
        }
        if (url.startsWith("jdbc:postgresql:") || url.contains("mode=postgresql")) {
            return "postgres";
        }
        return url.split(":")[1];
    }
}
