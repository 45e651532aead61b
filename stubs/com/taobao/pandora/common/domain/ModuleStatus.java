/*
 * Stand-in for the host container's module status.
 */
package com.taobao.pandora.common.domain;

public class ModuleStatus {

    private String  moduleName;

    private boolean ok;

    private String  status;

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "moduleName=" + moduleName + ", ok=" + ok + ", status=" + status;
    }
}
