// Stand-in for the host runtime's application class: only the logger that the project calls.
package com.solvavo.android;

import support.AppLogger;

public class KonyApplication {
    private static final AppLogger logger = new AppLogger();

    public static AppLogger getKonyLoggerInstance() {
        return logger;
    }
}
