/*
 * Top-level rule container: an enable flag, false by default, plus a list of EnvRule entries that
 * starts empty. equals and hashCode cover both fields, and comparing the lists uses EnvRule's
 * equals, so two containers match only when their rules match in the same order.
 */
package com.ali.dpath.rule;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class GlobalEnvRule {
    private boolean       enable;
    @Deprecated
    private List<EnvRule> envRules = new ArrayList<EnvRule>();


    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public List<EnvRule> getEnvRules() {
        // Returns the stored list, not a copy.
        return envRules;
    }

    @Deprecated
    public void setEnvRules(List<EnvRule> envRules) {
        this.envRules = envRules;
    }

    @Deprecated
    public void addEnvRule(EnvRule envRule) {
        this.envRules.add(envRule);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GlobalEnvRule that = (GlobalEnvRule) o;

        if (enable != that.enable) return false;
        return envRules != null ? envRules.equals(that.envRules) : that.envRules == null;
    }

    @Override
    public int hashCode() {
        int result = enable ? 1 : 0;
        result = 31 * result + (envRules != null ? envRules.hashCode() : 0);
        return result;
    }
}
