package com.ali.dpath;

/**
 * Registered with DPath.registerRouterRuleListener; receives each new snapshot as JSON.
 */
public interface DPathRuleListener {

    void onChanged(String ruleData);
}
