/*
 * Loads routing rules from the Diamond config service and answers routing questions from them. One
 * global data ID and one data ID per subscribed app each get a listener registered under the
 * current GROUP. The static initializer reads the group, id and id group from system properties,
 * then subscribes the global rules and this app's rules, and logs the local identity. Query
 * methods read the current RuleData snapshot to find a host's environment and that environment's
 * failover policy, message filter flag and plugin attributes. notifyRule and
 * registerRouterRuleListener push the rules as JSON to listeners on one notify thread.
 */
package com.ali.dpath;

import com.ali.dpath.util.DPathLogger;
import com.ali.dpath.util.HostUtil;
import com.ali.dpath.util.NamedThreadFactory;
import com.ali.dpath.util.StringUtil;
import com.alibaba.fastjson.JSON;
import com.taobao.diamond.client.Diamond;
import com.taobao.middleware.logger.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class DPath {

    private static String                                       DPATH_GLOBAL_ENV_RULE_DATA_ID = "com.ali.dpath.global";

    /**
     * The app name is appended to form each app's data ID; for app "order" it is
     * "com.ali.dpath.app.order".
     */
    private static String                                       DPATH_APP_ENV_RULE_DATA_ID    = "com.ali.dpath.app.";
    
    /**
     * Group used for every Diamond call here. It is replaced only by resetConfigGroup, or by the
     * dpath.group system property at class load.
     */
    private static volatile String                              GROUP                         = "DEFAULT_GROUP";

    public static String                                        APPNAME                       = "unknown";

    private static Logger logger           = DPathLogger.logger();

    /**
     * Copy-on-write, so notifyRule can loop on the notify thread while registerRouterRuleListener
     * adds entries.
     */
    private static final CopyOnWriteArrayList<DPathRuleListener> ruleListeners                 = new CopyOnWriteArrayList<DPathRuleListener>();

    /**
     * Keyed by the group the listener was registered under, so resetConfigGroup can remove it
     * under the old group. Writes happen only in the static initializer and under the class lock.
     */
    private static Map<String, DistinctGlobalManagerListener>   globalManagerListenerHashMap  = new HashMap<String, DistinctGlobalManagerListener>();

    /**
     * Keyed by app name. Each listener keeps its own group, which is read back when it is removed.
     */
    private static Map<String, DistinctAppRuleManagerListener>  appRuleManagerListenerMap     = new ConcurrentHashMap<String, DistinctAppRuleManagerListener>();
    
    private static AtomicBoolean                                appConfigExistFlag            = new AtomicBoolean(false);

    /**
     * One thread, so rule callbacks run one at a time in the order they were submitted.
     */
    private static Executor                                     executor                      = Executors.newFixedThreadPool(1, new NamedThreadFactory("dpath-notify-thread"));

    /**
     * Local id and id group come from system properties or the setters below. getLocalEnv consults
     * them before the ip and the node group.
     */
    private static String                                       LOCALID                       = null;
    
    private static String                                       LOCALIDGROUP                  = null;
    
    static {
        // Properties are read before any subscription, so the first Diamond calls already use the
        // configured GROUP.
        String tempGroup = System.getProperty(DPathConstants.DPATH_GROUP);
        if (tempGroup != null && !tempGroup.isEmpty()) {
            GROUP = tempGroup;
        }

        String id = System.getProperty(DPathConstants.DPATH_ID);
        if (id != null && !id.isEmpty()) {
            LOCALID = id;
        }
        
        String idGroup = System.getProperty(DPathConstants.DPATH_ID_GROUP);
        if (idGroup != null && !idGroup.isEmpty()) {
            LOCALIDGROUP = idGroup;
        }

        // 全局配置监听
        observeGlobalRuleConfig();

        // A null or empty name makes subscribeAppRule throw IllegalArgumentException, which
        // surfaces as a failure to initialise this class.
        APPNAME = HostUtil.getAppName();
        // 应用dpath规则监听
        subscribeAppRule(APPNAME);
        
        StringBuilder sb = new StringBuilder();
        sb.append("appName:").append(APPNAME)
          .append(",id:").append(LOCALID)
          .append(",idGroup:").append(LOCALIDGROUP)
          .append(",group:").append(GROUP)
          .append(",nodeGroup:").append(HostUtil.getNodeGroup());
        logger.info(sb.toString());
    }

    /**
     * The same group is a no-op. GROUP is replaced first so that the re-subscriptions at the end
     * use the new group, while the old listeners are removed with the group they were added under.
     * Dropping the snapshot leaves readers with an empty RuleData until the new group's configs
     * are fed in.
     */
    public synchronized static void resetConfigGroup(String group) {
        if(GROUP.equals(group)) {
            return;
        }

        String oldGroup = GROUP;

        GROUP = group;
        DistinctGlobalManagerListener globalManagerListener =   globalManagerListenerHashMap.remove(oldGroup);
        if(globalManagerListener != null) {
            Diamond.removeListener(DPATH_GLOBAL_ENV_RULE_DATA_ID,oldGroup,globalManagerListener);
        }

        // The app names are copied before the map is cleared, so the same apps can be subscribed
        // again afterwards.
        Set<String> appNameSet = new HashSet<String>(appRuleManagerListenerMap.keySet());
        for(Map.Entry<String,DistinctAppRuleManagerListener> entry :   appRuleManagerListenerMap.entrySet()) {
            String app = entry.getKey();
            DistinctAppRuleManagerListener listener = entry.getValue();
            String appGroup = listener.getGroup();
            String appRuleDataId = DPATH_APP_ENV_RULE_DATA_ID + app;
            Diamond.removeListener(appRuleDataId,appGroup,listener);

        }

        appRuleManagerListenerMap.clear();
        // The next getRuleData builds a fresh empty snapshot, and its enable flag is false.
        RuleData.setRuleData(null);
        // 全局配置监听
        observeGlobalRuleConfig();
        for(String app : appNameSet) {
            observeAppRuleConfig(app);
        }


    }

    /**
     * The class lock makes the check-then-put in observeAppRuleConfig atomic. Subscribing an app
     * twice keeps the first listener.
     */
    public synchronized static void subscribeAppRule(String appName) {
        if (appName == null || appName.isEmpty()) {
            throw new IllegalArgumentException("appName can't be null");
        }

        observeAppRuleConfig(appName);
    }

    /**
     * An app that was never subscribed is ignored. Otherwise the listener is detached from Diamond
     * first, then handed a null config.
     */
    public synchronized static void unSubscribeAppRule(String appName) {
        if (appName == null || appName.isEmpty()) {
            throw new IllegalArgumentException("appName can't be null");
        }

        DistinctAppRuleManagerListener listener = appRuleManagerListenerMap.remove(appName);
        if (listener != null) {
            String appRuleDataId = DPATH_APP_ENV_RULE_DATA_ID + appName;
            String appGroup = listener.getGroup();
            Diamond.removeListener(appRuleDataId, appGroup, listener);
            listener.receiveConfigInfo(null);
        }
    }

    /**
     * The current config is fetched with a 10000L timeout and fed to the listener before it is
     * added, so the rules exist when subscribe returns. If the fetch fails, the error is logged
     * and the listener is still added. The map entry is written only after addListener succeeds,
     * so a failed attempt can be retried.
     */
    private static void observeAppRuleConfig(final String appName) {
        try {
            // This check and the put below are not atomic. Callers hold the class lock.
            if (appRuleManagerListenerMap.get(appName) != null) {
                return;
            }
            DistinctAppRuleManagerListener distinctManagerListener = new DistinctAppRuleManagerListener(appName, GROUP);
            String appRuleDataId = DPATH_APP_ENV_RULE_DATA_ID + appName;
            try {
                String rawConfig = Diamond.getConfig(appRuleDataId, GROUP, 10000L);
                distinctManagerListener.receiveConfigInfo(rawConfig);
            } catch (Throwable throwable) {
                DPath.logger.error("DPath", "", "Subscribe dpath config failed.", throwable);
            }

            Diamond.addListener(appRuleDataId, GROUP, distinctManagerListener);
            appRuleManagerListenerMap.put(appName, distinctManagerListener);
        } catch (Throwable t) {
            DPath.logger.error("DPath", "", "Subscribe dpath AppRuleConfig failed.", t);
        }
    }

    /**
     * Unlike the app path, there is no duplicate check. The listener is recorded under the GROUP
     * current at call time.
     */
    private static void observeGlobalRuleConfig() {
        try {
            DistinctGlobalManagerListener distinctManagerListener = new DistinctGlobalManagerListener();
            try {
                String rawConfig = Diamond.getConfig(DPATH_GLOBAL_ENV_RULE_DATA_ID, GROUP, 10000L);
                distinctManagerListener.receiveConfigInfo(rawConfig);
            } catch (Throwable throwable) {
                DPath.logger.error("DPath", "", "Subscribe dpath config failed.", throwable);
            }

            Diamond.addListener(DPATH_GLOBAL_ENV_RULE_DATA_ID, GROUP, distinctManagerListener);
            globalManagerListenerHashMap.put(GROUP, distinctManagerListener);
        } catch (Throwable t) {
            DPath.logger.error("DPath", "", "Subscribe dpath config failed.", t);
        }
    }

    /**
     * RuleData is serialised when the task runs, not when it is queued, so listeners get the
     * latest snapshot. A listener that throws is logged and the loop goes on to the next one.
     */
    static void notifyRule() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (DPathRuleListener listener : ruleListeners) {

                    try {
                        listener.onChanged(JSON.toJSONString(RuleData.getRuleData()));
                    } catch (Throwable t) {
                        DPath.logger.error("DPath", "", "Notify dpath rule listener failed.", t);
                    }
                }
            }
        });
    }
    
    /**
     * Both the flag and at least one mapping counted by RuleData.isEmpty are required.
     */
    public static boolean isEnable() {
        return RuleData.getRuleData().isEnable() && !RuleData.getRuleData().isEmpty();
    }

    /**
     * The keys are passed in envOf's order: id group, id, node group, ip.
     */
    public static String getLocalEnv() {
        return envOf(LOCALIDGROUP, LOCALID, HostUtil.getNodeGroup(), HostUtil.getIp());
    }

    /**
     * An environment already carried in the request context overrides the local one.
     */
    public static String getTargetEnv(String envInContext) {
        if (envInContext != null) {
            return envInContext;
        } else {
            return getLocalEnv();
        }
    }

    /**
     * A null env resolves to the local env. An env with no entry yields false.
     */
    public static Boolean getMsgFilterEnable(String env) {
        if (env != null) {
            return RuleData.getRuleData().env2MsgFilterEnable.containsKey(env)
                    && RuleData.getRuleData().env2MsgFilterEnable.get(env);
        } else {
            return getMsgFilterEnable(getLocalEnv());
        }
    }

    /**
     * An env with no app list yields false.
     */
    public static boolean envContainsApp(String env, String app) {
        List<String> apps = RuleData.getRuleData().env2Apps.get(env);
        return apps != null && apps.contains(app);
    }

    /**
     * Only a stored FAILOVER_ERROR is returned as is. A stored 1 gives 1, while a stored 2 or no
     * entry gives FAILOVER_BASE (0).
     */
    public static int getFailoverPolicy(String env) {
        Integer failoverPolicy = RuleData.getRuleData().env2FailoverPolicy.get(env);
        if (failoverPolicy != null && failoverPolicy == DPathConstants.FAILOVER_ERROR) {
            return DPathConstants.FAILOVER_ERROR;
        }

        return DPathConstants.FAILOVER_BASE;
    }

    /**
     * The new listener gets an immediate callback with the current rules on the notify thread.
     * This callback is not wrapped in the try/catch used by notifyRule.
     */
    public static void registerRouterRuleListener(final DPathRuleListener listener) {
        ruleListeners.add(listener);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onChanged(JSON.toJSONString(RuleData.getRuleData()));
            }
        });
    }

    /**
     * 通过本地机器的 machine group 和 ip 查询所处的环境
     * @param machineGroup
     * @param ip
     * @return
     */
    public static String envOf(String machineGroup, String ip){
        // Without an id or id group, only the ip and the machine group can match.
        return envOf(null,null,machineGroup,ip);
    }
    /**
     * 通过本地机器的 machine group 和 ip 查询所处的环境
     * @param idGroup
     * @param id
     * @param machineGroup
     * @param ip
     * @return
     */
    public static String envOf(String idGroup, String id, String machineGroup, String ip) {
        // The first non-empty key that has a mapping wins, in the order id, ip, id group, machine
        // group. Empty rule data or no match gives BASE_ENV. For example, an unmapped id plus an
        // ip mapped to "dev1" gives "dev1", even if the machine group maps to another env.
        RuleData ruleData = RuleData.getRuleData();
        if (ruleData == null || ruleData.isEmpty()) {
            return DPathConstants.BASE_ENV;
        }

        String env = null;
        if (!StringUtil.isEmpty(id) ) {
            env = ruleData.id2Env.get(id);
        }

        if (env == null && !StringUtil.isEmpty(ip)) {
            env = ruleData.ip2Env.get(ip);
        }

        if (env == null && !StringUtil.isEmpty(idGroup)) {
            env = ruleData.idGroup2Env.get(idGroup);
        }

        if (env == null && !StringUtil.isEmpty(machineGroup)) {
            env = ruleData.machineGroup2Env.get(machineGroup);
        }


        if (env == null) {
            env = DPathConstants.BASE_ENV;
        }

        return env;
    }

    public static boolean isLocalAppConfigExist() {
        return appConfigExistFlag.get();
    }

    public static void setLocalAppConfigExistFlag(boolean flag) {
        // Same effect as set(flag): the CAS either flips the opposite value or fails because the
        // value already equals flag.
        appConfigExistFlag.compareAndSet(!flag, flag);
    }

    /**
     * The lookup walks env, then app, then plugin name. A missing level gives an immutable empty
     * map; otherwise the map stored in the current snapshot is returned as is.
     */
    public static Map<String, Object> getAppPluginAttributes(final String env, final String appName, final String pluginName) {
        Map<String, Map<String, Map<String, Object>>> appMap = RuleData.getRuleData().env2App2Attributes.get(env);
        if (appMap == null) {
            return Collections.emptyMap();
        }

        final Map<String, Map<String, Object>> appPluginMap = appMap.get(appName);
        if (appPluginMap == null) {
            return Collections.emptyMap();
        }

        final Map<String, Object> pluginMap = appPluginMap.get(pluginName);
        if (pluginMap == null) {
            return Collections.emptyMap();
        }

        return pluginMap;
    }

    /**
     * Same walk as above, stopping at the app level.
     */
    public static Map<String, Map<String, Object>> getAppAllPluginAttributes(final String env, final String appName) {
        Map<String, Map<String, Map<String, Object>>> appMap = RuleData.getRuleData().env2App2Attributes.get(env);
        if (appMap == null) {
            return Collections.emptyMap();
        }

        final Map<String, Map<String, Object>> appPluginMap = appMap.get(appName);
        if (appPluginMap == null) {
            return Collections.emptyMap();
        }

        return appPluginMap;
    }

    public static Map<String, Object> getLocalPluginAttributes(final String pluginName) {
        return getAppPluginAttributes(getLocalEnv(), APPNAME, pluginName);
    }

    /**
     * A metaq_cid attribute on the metaq plugin wins, trimmed; blank becomes null. Without it, the
     * local env name is used, or null in the base env. Examples: " x " gives "x", no attribute in
     * "dev1" gives "dev1", and no attribute in the base env gives null.
     */
    public static String getLocalMetaqCidSuffix() {
        final Map<String, Object> properties = getLocalPluginAttributes(DPathConstants.METAQ_PLUGIN);
        String metaqCidSuffix = null;
        if (properties != null && !properties.isEmpty()) {
            metaqCidSuffix = (String) properties.get(DPathConstants.METAQ_CID_SUFFIX_KEY);
        }

        if (metaqCidSuffix == null) {
            final String localEnv = getLocalEnv();
            return DPathConstants.BASE_ENV.equals(localEnv) ? null : localEnv;
        } else {
            metaqCidSuffix = metaqCidSuffix.trim();
            if (metaqCidSuffix.isEmpty()) {
                return null;
            }

            return metaqCidSuffix;
        }

    }

    public static String getLocalID() {
        return LOCALID;
    }

    /**
     * Only later getLocalEnv calls see the change; existing subscriptions are left alone.
     */
    public static void setLocalID(String localID) {
        LOCALID = localID;
    }

    public static String getLocalIDGroup() {
        return LOCALIDGROUP;
    }

    public static void setLocalIDGroup(String localIDGroup) {
        LOCALIDGROUP = localIDGroup;
    }
}
