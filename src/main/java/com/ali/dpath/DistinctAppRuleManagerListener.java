package com.ali.dpath;

import com.ali.dpath.rule.AppRule;
import com.alibaba.fastjson.JSON;
import com.taobao.diamond.client.ManagerListener;

/**
 * Listens to one app's config and merges its rules into the snapshot. A config equal to the last
 * one applied changes nothing; a malformed one throws and changes nothing.
 */
public class DistinctAppRuleManagerListener implements ManagerListener {

    private final String appName;

    private final String group;

    private AppRule      lastRule;

    public DistinctAppRuleManagerListener(String appName, String group) {
        this.appName = appName;
        this.group = group;
    }

    public String getGroup() {
        return group;
    }

    /**
     * A null or blank config is a rule with no env rules, so this app's entries leave the
     * snapshot.
     */
    @Override
    public synchronized void receiveConfigInfo(String configInfo) {
        AppRule rule = JSON.parseObject(configInfo, AppRule.class);
        boolean present = rule != null;
        if (rule == null) {
            rule = new AppRule();
        }
        rule.setAppName(appName);
        if (appName.equals(DPath.APPNAME)) {
            DPath.setLocalAppConfigExistFlag(present);
        }
        if (rule.equals(lastRule)) {
            return;
        }

        RuleData.replaceAppRule(rule);
        lastRule = rule;
        DPath.notifyRule();
    }
}
