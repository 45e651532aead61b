/*
 * Exposes DPath routing queries as Pandora commands: each underscore-prefixed method passes its
 * argument to a static DPath call and returns the result unchanged. _status builds a ModuleStatus
 * whose ok flag comes from DPath.isEnable(), while its message is picked from RuleData's enable
 * and empty flags.
 */
package com.ali.dpath.pandora;

import com.ali.dpath.DPath;
import com.ali.dpath.RuleData;
import com.taobao.pandora.api.CommandProvider;
import com.taobao.pandora.common.domain.ModuleStatus;

public class DPathCommandProvider implements CommandProvider {

	@Override
	public String getHelp() {
		return
				"getEnvByIp: return ip's env\r\n" + 
		        "getEnvByNodeGroup: return group's env\r\n" + 
		        "getTargetEnv: return target env of routing by env in eagleeye context\r\n" + 
		        "getFailoverPolicy: return failover policy ,0 represents failover to base , 1 represents throw exception\r\n" + 
		        "getCurrentEnv: return local env.\r\n";
	}

	@Override
	public String getHelp(String command) {
		return
				"getEnvByIp: return ip's env\r\n" + 
		        "getEnvByNodeGroup: return group's env\r\n" + 
		        "getTargetEnv: return target env of routing by env in eagleeye context\r\n" + 
		        "getFailoverPolicy: return failover policy ,0 represents failover to base , 1 represents throw exception\r\n" + 
		        "getCurrentEnv: return local env.\r\n";
	}
	
	public ModuleStatus _status() {
		ModuleStatus moduleStatus = new ModuleStatus();
		moduleStatus.setModuleName(DPath.class.getSimpleName());
		moduleStatus.setOk(DPath.isEnable());
		// Enable is checked before emptiness, so an enabled RuleData with no rules gives the
		// "config is empty" message, and a disabled one always gives "disable".
		if (RuleData.getRuleData().isEnable()) {
			if (RuleData.getRuleData().isEmpty()) {
				moduleStatus.setStatus("Dpath is enable,but config is empty.");
			} else {
				moduleStatus.setStatus("Dpath is enble.");
			}
		} else {
			moduleStatus.setStatus("Dpath is disable.");
		}
		return moduleStatus;
	}
	
	public String _getEnvByIp(String ip) {
		// Passes null as the node group, leaving the ip as the only key supplied.
		return DPath.envOf(null, ip);
	}
	
	public String _getEnvByNodeGroup(String nodeGroup) {
		// Passes null as the ip, leaving the node group as the only key supplied.
		return DPath.envOf(nodeGroup, null);
	}
	
	public String _getTargetEnv(String envInContext) {
		return DPath.getTargetEnv(envInContext);
	}
	
	public int _getFailoverPolicy(String env) {
		return DPath.getFailoverPolicy(env);
	}
	
	public String _getCurrentEnv() {
		return DPath.getLocalEnv();
	}
}
