/*
 * Holds one env's share of an app's rules: the IPs, machine groups, ids and id groups that belong
 * to the env, plus its failover policy, its message-filter flag and per-plugin attributes. Objects
 * are filled by JSON parsing in the app listener, so a member the config leaves out keeps the
 * default set here, as the fixture's red env does for everything but ids. equals and hashCode
 * cover all eight fields, and AppRule.equals relies on them to tell an unchanged app config from a
 * changed one.
 */
package com.ali.dpath.rule;

import com.ali.dpath.DPathConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What one app puts into one env. Every member has a non-null default, because RuleData puts
 * them into maps that refuse null.
 */
public class AppEnvRule {
    /**
     * The only field with no default value, so it stays null when a config leaves envName out.
     */
    private String                           envName;
    /**
     * The four lists compare in order inside equals, so the same entries listed in another order
     * count as a changed rule.
     */
    private List<String>                     ips             = new ArrayList<String>();
    private List<String>                     machineGroups   = new ArrayList<String>();
    private List<String>                     ids             = new ArrayList<String>();
    private List<String>                     idGroups        = new ArrayList<String>();
    /**
     * Kept when the config sets no failoverPolicy, as for the fixture's green env.
     */
    private Integer                          failoverPolicy  = DPathConstants.FAILOVER_BASE;
    /**
     * Defaults to true when never set, as in EnvRule.
     */
    private Boolean                          msgFilterEnable = true;
    /**
     * Plugin name to that plugin's attributes.
     */
    private Map<String, Map<String, Object>> attributes      = new HashMap<String, Map<String, Object>>();

    public String getEnvName() {
        return envName;
    }

    /**
     * Each getter returns the field itself, not a copy, so a caller that changes the list changes
     * this rule.
     */
    public List<String> getIps() {
        return ips;
    }

    public List<String> getMachineGroups() {
        return machineGroups;
    }

    public List<String> getIds() {
        return ids;
    }

    public List<String> getIdGroups() {
        return idGroups;
    }

    public Integer getFailoverPolicy() {
        return failoverPolicy;
    }

    public Boolean getMsgFilterEnable() {
        return msgFilterEnable;
    }

    public Map<String, Map<String, Object>> getAttributes() {
        return attributes;
    }

    /**
     * Equal only for the same concrete class with equal values in all eight fields, two nulls
     * counting as equal; lists compare element by element and attributes compares as a map, so
     * nested plugin maps are compared by content.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppEnvRule that = (AppEnvRule) o;

        if (envName != null ? !envName.equals(that.envName) : that.envName != null) return false;
        if (ips != null ? !ips.equals(that.ips) : that.ips != null) return false;
        if (machineGroups != null ? !machineGroups.equals(that.machineGroups) : that.machineGroups != null) return false;
        if (ids != null ? !ids.equals(that.ids) : that.ids != null) return false;
        if (idGroups != null ? !idGroups.equals(that.idGroups) : that.idGroups != null) return false;
        if (failoverPolicy != null ? !failoverPolicy.equals(that.failoverPolicy) : that.failoverPolicy != null) return false;
        if (msgFilterEnable != null ? !msgFilterEnable.equals(that.msgFilterEnable) : that.msgFilterEnable != null) return false;
        return attributes != null ? attributes.equals(that.attributes) : that.attributes == null;
    }

    /**
     * Mixes the same eight fields as equals with the multiply-by-31 scheme, so equal rules hash
     * alike; a null field adds 0.
     */
    @Override
    public int hashCode() {
        int result = envName != null ? envName.hashCode() : 0;
        result = 31 * result + (ips != null ? ips.hashCode() : 0);
        result = 31 * result + (machineGroups != null ? machineGroups.hashCode() : 0);
        result = 31 * result + (ids != null ? ids.hashCode() : 0);
        result = 31 * result + (idGroups != null ? idGroups.hashCode() : 0);
        result = 31 * result + (failoverPolicy != null ? failoverPolicy.hashCode() : 0);
        result = 31 * result + (msgFilterEnable != null ? msgFilterEnable.hashCode() : 0);
        result = 31 * result + (attributes != null ? attributes.hashCode() : 0);
        return result;
    }
}
