/*
 * Stand-in for the host server's SDDataManager: the product root is the system property
 * server.home (else the working directory), the product name the system property product.name.
 */
package com.adventnet.servicedesk.server.utils;

public class SDDataManager {
    private static final SDDataManager INSTANCE = new SDDataManager();

    public static SDDataManager getInstance() {
        return INSTANCE;
    }

    public String getRootDir() {
        return System.getProperty("server.home", System.getProperty("user.dir"));
    }

    public String getProductName() {
        return System.getProperty("product.name");
    }
}
