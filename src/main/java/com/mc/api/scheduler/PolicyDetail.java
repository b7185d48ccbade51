/*
 * Mutable holder for one escalation entry of a policy: condition runs out of total runs, an
 * escalation level, and the path of the alert to raise. Numbers start at 0 and the alert path
 * starts as an empty string.
 */
package com.mc.api.scheduler;

public class PolicyDetail {

    private int condition = 0;
    private int totalRuns = 0;
    private int escalationLevel = 0;
    private String alertPath = "";

    public int getEscalationLevel() {
        return escalationLevel;
    }

    public void setEscalationLevel(int escalationPath) {
        this.escalationLevel = escalationPath;
    }

    public String getAlertPath() {
        return alertPath;
    }

    public void setAlertPath(String qosActionName) {
        this.alertPath = qosActionName;
    }

    public void setConditionRuns(int condition) {
        this.condition = condition;
    }

    public int getConditionRuns() {
        return condition;
    }

    public void setTotalRuns(int total) {
        this.totalRuns = total;
    }

    public int getTotalRuns() {
        return totalRuns;
    }
}
