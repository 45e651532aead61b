/*
 * Holds one environment's routing settings: a name, a failover policy starting at
 * DPathConstants.FAILOVER_BASE, a message-filter flag starting true, and a list of per-app rules.
 * Values come in through setters and addEnvAppRule. equals and hashCode use all four fields, so
 * two rules with the same content compare equal.
 */
package com.ali.dpath.rule;

import com.ali.dpath.DPathConstants;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class EnvRule {
    private String          envName;
    // failover policy , default value is 0
    private int             failoverPolicy  = DPathConstants.FAILOVER_BASE;
    private boolean         msgFilterEnable = true;
    /**
     * Starts as an empty list so addEnvAppRule works without a prior setter call; if
     * setEnvAppRules is given null, addEnvAppRule then throws NullPointerException.
     */
    private List<EnvAppRule> envAppRules = new ArrayList<EnvAppRule>();

    public String getEnvName() {
        return envName;
    }

    public void setEnvName(String envName) {
        this.envName = envName;
    }

    public int getFailoverPolicy() {
        return failoverPolicy;
    }

    public void setFailoverPolicy(int failoverPolicy) {
        this.failoverPolicy = failoverPolicy;
    }

    public List<EnvAppRule> getEnvAppRules() {
        // Returns the stored list itself, so a caller's edits change this rule's equality and
        // hashCode.
        return envAppRules;
    }

    public void setEnvAppRules(List<EnvAppRule> envAppRules) {
        this.envAppRules = envAppRules;
    }


    public void addEnvAppRule(EnvAppRule envAppRule) {
        this.envAppRules.add(envAppRule);
    }

    /**
     * Boxes the primitive field, so the returned Boolean is never null.
     */
    public Boolean getMsgFilterEnable() {
        return msgFilterEnable;
    }

    public void setMsgFilterEnable(boolean msgFilterEnable) {
        this.msgFilterEnable = msgFilterEnable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EnvRule envRule = (EnvRule) o;

        if (failoverPolicy != envRule.failoverPolicy) return false;
        if (msgFilterEnable != envRule.msgFilterEnable) return false;
        if (envName != null ? !envName.equals(envRule.envName) : envRule.envName != null) return false;
        // List equality is element by element and order matters, so the same app rules in another
        // order make the rules unequal.
        return envAppRules != null ? envAppRules.equals(envRule.envAppRules) : envRule.envAppRules == null;
    }

    @Override
    public int hashCode() {
        int result = envName != null ? envName.hashCode() : 0;
        result = 31 * result + failoverPolicy;
        result = 31 * result + (msgFilterEnable ? 1 : 0);
        result = 31 * result + (envAppRules != null ? envAppRules.hashCode() : 0);
        return result;
    }
}
