/*
 * Pairs a script classpath with a device MCD excluded from a schedule. The constructor rejects a
 * null classpath and a negative MCD; zero is accepted.
 */
package com.mc.api.scheduler;

public class ScheduleExcludedItem {

    private final String m_scriptClasspath;
    private final int m_mcd;

    public ScheduleExcludedItem(String scriptClasspath, int mcd) {
        if (scriptClasspath == null) {
            throw new IllegalArgumentException("No script classpath specified");
        }
        if (mcd < 0) {
            throw new IllegalArgumentException("Invalid MCD specified: " + mcd);
        }

        m_scriptClasspath = scriptClasspath;
        m_mcd = mcd;
    }

    public String getScript() {
        return m_scriptClasspath;
    }

    public int getMcd() {
        return m_mcd;
    }

}
