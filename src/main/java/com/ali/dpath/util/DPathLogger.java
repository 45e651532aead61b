package com.ali.dpath.util;

import com.taobao.middleware.logger.Logger;

/**
 * Holds the one Logger that DPath logs with.
 */
public class DPathLogger {

    private static final Logger LOGGER = new Logger("com.ali.dpath");

    public static Logger logger() {
        return LOGGER;
    }
}
