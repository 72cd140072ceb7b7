/*
 * AlertGroup counts a list of alerts once, in its constructor: viewed against new, and
 * general/important/critical by severity. It also takes the highest severity, looking at unviewed
 * alerts only when any exist and at all alerts otherwise. The setters overwrite single counts
 * without touching the others. highestSeverity has no setter.
 */
package com.synovan.walgo.domain;

import java.util.List;

/**
 * Help class represents a group of alerts.
 * Main purpose of the class is to provide statistical information about group of alerts.
 */
public class AlertGroup {

    private int general;
    private int important;
    private int critical;

    private int viewed;
    private int newAlerts;

    /**
     * Starting at SEVERITY_GENERAL means an empty list reports 1, and a stored severity below 1
     * can never lower it.
     */
    private int highestSeverity = Alert.SEVERITY_GENERAL;

    public AlertGroup(List<Alert> alerts) {
        buildStats(alerts);
    }

    private void buildStats(List<Alert> alerts) {
        int tmpGeneral = 0;
        int tmpImportant = 0;
        int tmpCritical = 0;

        int tmpViewed = 0;
        int tmpNew = 0;

        // A null list throws NullPointerException here.
        for (final Alert alert : alerts) {
            boolean isViewed = alert.isViewed();
            if (isViewed) {
                tmpViewed++;
            } else {
                tmpNew++;
            }
            // A severity outside 1 to 3 is still counted as viewed or new, but in none of the
            // three severity counts.
            switch (alert.getSeverity()) {
                case Alert.SEVERITY_GENERAL:
                    tmpGeneral++;
                    break;
                case Alert.SEVERITY_IMPORTANT:
                    tmpImportant++;
                    break;
                case Alert.SEVERITY_CRITICAL:
                    tmpCritical++;
                    break;
            }
        }
        // Example: one viewed critical and one new important alert give highest severity 2,
        // because the viewed critical is skipped. If every alert is viewed, all of them count.
        final boolean useNewOnly = tmpNew > 0;
        for (final Alert alert : alerts) {
            if (useNewOnly && !alert.isViewed()) {
                highestSeverity = Math.max(highestSeverity, alert.getSeverity());
            } else if (!useNewOnly) {
                highestSeverity = Math.max(highestSeverity, alert.getSeverity());
            }
        }

        // The fields are assigned only after both passes finish.
        general = tmpGeneral;
        important = tmpImportant;
        critical = tmpCritical;

        viewed = tmpViewed;
        newAlerts = tmpNew;
    }

    public int getGeneral() {
        return general;
    }

    public void setGeneral(int general) {
        this.general = general;
    }

    public int getImportant() {
        return important;
    }

    public void setImportant(int important) {
        this.important = important;
    }

    public int getCritical() {
        return critical;
    }

    public void setCritical(int critical) {
        this.critical = critical;
    }

    public int getViewed() {
        return viewed;
    }

    public void setViewed(int viewed) {
        this.viewed = viewed;
    }

    public int getNewAlerts() {
        return newAlerts;
    }

    public void setNewAlerts(int newAlerts) {
        this.newAlerts = newAlerts;
    }

    public int getHighestSeverity() {
        return highestSeverity;
    }
}
