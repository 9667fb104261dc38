/*
 * Stand-in for the host server's MDHSettings: the default help desk id is the system property
 * default.helpdesk.id, 1 when unset.
 */
package com.calvodex.mdh;

public class MDHSettings {
    private static final MDHSettings INSTANCE = new MDHSettings();

    public static MDHSettings getInstance() {
        return INSTANCE;
    }

    public long getDefaultHelpdeskId() {
        return Long.getLong("default.helpdesk.id", 1L);
    }
}
