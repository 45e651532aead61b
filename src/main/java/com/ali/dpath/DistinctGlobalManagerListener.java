package com.ali.dpath;

import com.ali.dpath.rule.GlobalEnvRule;
import com.alibaba.fastjson.JSON;
import com.taobao.diamond.client.ManagerListener;

/**
 * Listens to the global config and applies its enable flag. A config equal to the last one
 * applied changes nothing; a malformed one throws and changes nothing.
 */
public class DistinctGlobalManagerListener implements ManagerListener {

    private GlobalEnvRule lastRule;

    /**
     * A null or blank config is a rule with nothing set, so DPath is disabled.
     */
    @Override
    public synchronized void receiveConfigInfo(String configInfo) {
        GlobalEnvRule rule = JSON.parseObject(configInfo, GlobalEnvRule.class);
        if (rule == null) {
            rule = new GlobalEnvRule();
        }
        if (rule.equals(lastRule)) {
            return;
        }

        RuleData.getRuleData().setEnableSync(rule.isEnable());
        lastRule = rule;
        DPath.notifyRule();
    }
}
