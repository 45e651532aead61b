/*
 * Shared constants: the base environment name, the request context key, failover policy codes,
 * metaq plugin keys and system property names.
 */
package com.ali.dpath;

public class DPathConstants {

    /**
     * base 环境
     */
    public static final String BASE_ENV                                 = "DPathBaseEnv";

    /**
     * 请求来源环境标识，
     */
    public static final String SOURCE_ENV_EAGLEEYE_KEY                  = "dpath_env";

    /**
     * Codes returned by DPath.getFailoverPolicy. Any stored value other than FAILOVER_ERROR is
     * reported as FAILOVER_BASE.
     */
    public static final int    FAILOVER_BASE                            = 0;
    public static final int    FAILOVER_ERROR                           = 1;

    /**
     * Plugin name and attribute key read by DPath.getLocalMetaqCidSuffix to pick a consumer id
     * suffix.
     */
    public static final String METAQ_PLUGIN                             = "metaq";
    public static final String METAQ_CID_SUFFIX_KEY                     = "metaq_cid"; 

 // jvm参数需要配置的key
    public static final String DPATH_GROUP                              = "dpath.group";
    
    public static final String PARAM_MARKING_PROJECT                    = "project.name";

    public static final String DPATH_IP                                 = "dpath.ip";
    
    public static final String DPATH_NODE_GROUP                         = "dpath.node.group";
    
    /**
     * Read in DPath's static initializer into LOCALID and LOCALIDGROUP.
     */
    public static final String DPATH_ID                                 = "dpath.id";
    
    public static final String DPATH_ID_GROUP                           = "dpath.id.group";

}
