/*
 * Holds the process-wide rule snapshot that DPath reads. It maps ip, machine group, id and id
 * group to an environment, and keeps per-environment app lists, failover policy, message filter
 * flag and plugin attributes. replaceAppRule caches each app's rule by name, rebuilds a fresh
 * snapshot from every cached rule and publishes it with one volatile write, so readers see a whole
 * snapshot. getRuleData creates an empty snapshot on demand when none is set, including after
 * setRuleData(null).
 */
package com.ali.dpath;

import com.ali.dpath.rule.AppEnvRule;
import com.ali.dpath.rule.AppRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RuleData {
    /**
     * Volatile, so a published snapshot is visible to readers without locking, and so the
     * double-checked creation in getRuleData is valid.
     */
    private static volatile RuleData ruleData = null;

    /**
     * Latest rule per app name; a newer rule for the same app replaces the older one. Nothing here
     * empties it, so every rebuild includes all apps seen so far.
     */
    private static Map<String, AppRule> appRuleMap = new ConcurrentHashMap<String, AppRule>();

    static void setRuleData(RuleData ruleData) {
        synchronized (RuleData.class) {
            RuleData.ruleData = ruleData;
        }
    }
    
    public static RuleData getRuleData() {
        if (ruleData == null) {
            synchronized (RuleData.class) {
                if (ruleData == null) {
                    ruleData = new RuleData();
                }
            }
        }

        return ruleData;
    }

    /**
     * The message filter and attribute maps are not checked, so a snapshot holding only those
     * counts as empty, and envOf then returns the base env.
     */
    public boolean isEmpty() {
        return ip2Env.isEmpty() && machineGroup2Env.isEmpty() && env2Apps.isEmpty() && env2FailoverPolicy.isEmpty()
               && id2Env.isEmpty() && idGroup2Env.isEmpty();
    }

    /**
     * Starts false in each new snapshot; replaceAppRule copies it over from the previous one.
     */
    private boolean                                           enable                = false;

    public Map<String, String>                                ip2Env                = new ConcurrentHashMap<String, String>();

    public Map<String, String>                                machineGroup2Env      = new ConcurrentHashMap<String, String>();
    
    public Map<String, String>                                id2Env                = new ConcurrentHashMap<String, String>();

    public Map<String, String>                                idGroup2Env           = new ConcurrentHashMap<String, String>();

    public Map<String, List<String>>                          env2Apps              = new ConcurrentHashMap<String, List<String>>();

    public Map<String, Integer>                               env2FailoverPolicy    = new ConcurrentHashMap<String, Integer>();

    public Map<String, Boolean>                               env2MsgFilterEnable   = new ConcurrentHashMap<String, Boolean>();

    public Map<String, Map<String, Map<String, Map<String,Object>>>> env2App2Attributes    = new ConcurrentHashMap<String, Map<String, Map<String, Map<String,Object>>>>();

    /**
     * 保存当前应用规则，并与已缓存的其他应用规则一起重建规则数据
     */
    public synchronized static void replaceAppRule(AppRule currentAppRule) {
        if (currentAppRule == null || currentAppRule.getAppName() == null || currentAppRule.getAppName().isEmpty()) {
            return;
        }

        appRuleMap.put(currentAppRule.getAppName(), currentAppRule);

        RuleData newRuleData = new RuleData();
        // The flag is copied so that a rebuild does not reset enable to false.
        newRuleData.setEnable(getRuleData().isEnable());
        Map<String, String> ip2Env = newRuleData.ip2Env;
        Map<String, String> machineGroup2Env = newRuleData.machineGroup2Env;
        Map<String, String> id2Env = newRuleData.id2Env;
        Map<String, String> idGroup2Env = newRuleData.idGroup2Env;
        Map<String, List<String>> env2Apps = newRuleData.env2Apps;
        Map<String, Integer> env2FailoverPolicy = newRuleData.env2FailoverPolicy;
        Map<String, Boolean> env2MsgFilterEnable = newRuleData.env2MsgFilterEnable;
        Map<String, Map<String, Map<String, Map<String,Object>>>> env2App2Attributes = newRuleData.env2App2Attributes;
        // ConcurrentHashMap iteration order is unspecified. When two apps map the same ip, group
        // or id to different envs, whichever is visited last wins. The same holds for failover
        // policy and message filter per env.
        for (Map.Entry<String, AppRule> appRuleEntry : appRuleMap.entrySet()) {
            AppRule appRule = appRuleEntry.getValue();
            List<AppEnvRule> currentAppEnvRules = appRule.getAppEnvRules();
            for (AppEnvRule appEnvRule : currentAppEnvRules) {
                String env = appEnvRule.getEnvName();
                // Each list from the rule must be non-null, or the enhanced for throws
                // NullPointerException before the new snapshot is published.
                List<String> ipList = appEnvRule.getIps();
                for (String ip : ipList) {
                    ip2Env.put(ip, env);
                }
            }
            
            for (AppEnvRule appEnvRule : currentAppEnvRules) {
                String env = appEnvRule.getEnvName();
                List<String> machineGroups = appEnvRule.getMachineGroups();
                for (String machineGroup : machineGroups) {
                    machineGroup2Env.put(machineGroup, env);
                }
            }
            
            for (AppEnvRule appEnvRule : currentAppEnvRules) {
                String env = appEnvRule.getEnvName();
                List<String> ids = appEnvRule.getIds();
                for (String id : ids) {
                    id2Env.put(id, env);
                }
            }
            
            for (AppEnvRule appEnvRule : currentAppEnvRules) {
                String env = appEnvRule.getEnvName();
                List<String> idGroups = appEnvRule.getIdGroups();
                for (String idGroup : idGroups) {
                    idGroup2Env.put(idGroup, env);
                }
            }

            // An app is added once per env rule naming that env, so two rules for "dev1" in one
            // app list it twice.
            for (AppEnvRule appEnvRule : currentAppEnvRules) {
                String env = appEnvRule.getEnvName();
                String appName = appRule.getAppName();
                List<String> appList = env2Apps.get(env);
                if (appList != null) {
                    appList.add(appName);
                } else {
                    appList = new ArrayList<String>();
                    env2Apps.put(env, appList);
                    appList.add(appName);
                }
            }

            // ConcurrentHashMap rejects null values, so a null failover policy or message filter
            // flag throws NullPointerException here.
            for (AppEnvRule appEnvRule : currentAppEnvRules) {
                String env = appEnvRule.getEnvName();
                Integer failoverPolicy = appEnvRule.getFailoverPolicy();
                env2FailoverPolicy.put(env, failoverPolicy);
            }

            for (AppEnvRule appEnvRule : currentAppEnvRules) {
                String env = appEnvRule.getEnvName();
                Boolean msgFilterEnable = appEnvRule.getMsgFilterEnable();
                env2MsgFilterEnable.put(env, msgFilterEnable);
            }

            // Nested env, then app, then plugin name, then attributes, as read by
            // DPath.getAppPluginAttributes. A later rule for the same env in one app overwrites an
            // earlier one.
            for (AppEnvRule appEnvRule : currentAppEnvRules) {
                String env = appEnvRule.getEnvName();
                Map<String, Map<String, Map<String, Object>>> appMap = env2App2Attributes.get(env);
                if (appMap == null) {
                    appMap = new ConcurrentHashMap<String, Map<String, Map<String, Object>>>();
                    env2App2Attributes.put(env, appMap);
                }

                String appName = appRule.getAppName();
                appMap.put(appName, appEnvRule.getAttributes());
            }
        }

        setRuleData(newRuleData);
    }
    
    public boolean isEnable() {
        return enable;
    }
    
    /**
     * This writes the current snapshot, not this instance. Holding the class lock keeps it from
     * landing between replaceAppRule copying the flag and publishing, which would lose the change.
     */
    public void setEnableSync(boolean enable) {
        synchronized (RuleData.class) {
            getRuleData().enable = enable;
        }
    }
    
    /**
     * No lock is taken; replaceAppRule calls it on a snapshot not yet published.
     */
    void setEnable(boolean enable) {
        this.enable = enable;
    }
}
