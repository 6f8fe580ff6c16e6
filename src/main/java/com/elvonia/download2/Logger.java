/*
 * Two-method log sink; log, warn and i all forward to info.
 */
package com.elvonia.download2;

public interface Logger {
    void info(String msg);

    void error(String msg);

    default void log(String msg) { info(msg); }

    default void warn(String msg) { info(msg); }

    default void i(String msg) { info(msg); }
}
