package com.elvonia.app;

import com.elvonia.download2.ComponentProvider;

public class LogHolder {
    static ComponentProvider logger;

    public LogHolder(){

    }

    /**
     * Returns null until setLogger has been called.
     */
    public static ComponentProvider getLogger() {
        return logger;
    }

    public static ComponentProvider getInstance() { return getLogger(); }

    public static void setLogger(ComponentProvider logger){
        synchronized (LogHolder.class){
            LogHolder.logger = logger;
        }
    }
}
