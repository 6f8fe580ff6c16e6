/*
 * Holds one process-wide ComponentProvider in a static field; FileUtils logs through
 * getLogger().getLogger(), so setLogger must run before those logging paths.
 */
package com.elvonia.app;

import com.elvonia.download2.ComponentProvider;

public class LogHolder {
    static ComponentProvider provider;

    public LogHolder(){

    }

    public static ComponentProvider getLogger() {
        return provider;
    }

    public static ComponentProvider getInstance() { return getLogger(); }

    public static void setLogger(ComponentProvider provider){
        synchronized (LogHolder.class){
            LogHolder.provider = provider;
        }
    }
}
