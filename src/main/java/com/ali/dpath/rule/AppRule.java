package com.ali.dpath.rule;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules of one app, as held in that app's config. equals and hashCode cover both fields, and
 * the rule list is compared in order.
 */
public class AppRule {
    private String           appName;
    private List<AppEnvRule> appEnvRules = new ArrayList<AppEnvRule>();

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public List<AppEnvRule> getAppEnvRules() {
        return appEnvRules;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AppRule appRule = (AppRule) o;

        if (appName != null ? !appName.equals(appRule.appName) : appRule.appName != null) return false;
        return appEnvRules != null ? appEnvRules.equals(appRule.appEnvRules) : appRule.appEnvRules == null;
    }

    @Override
    public int hashCode() {
        int result = appName != null ? appName.hashCode() : 0;
        result = 31 * result + (appEnvRules != null ? appEnvRules.hashCode() : 0);
        return result;
    }
}
