/*
 * Stand-in for the middleware logger: the two calls the project makes, handed on to
 * java.util.logging.
 */
package com.taobao.middleware.logger;

import java.util.logging.Level;

public class Logger {

    private final java.util.logging.Logger delegate;

    public Logger(String name) {
        this.delegate = java.util.logging.Logger.getLogger(name);
    }

    public void info(String message) {
        delegate.info(message);
    }

    public void error(String context, String errorCode, String message, Throwable t) {
        delegate.log(Level.SEVERE, "[" + context + "][" + errorCode + "] " + message, t);
    }
}
