// Stand-in for the host runtime's logger: writes each line to Android's log.
package support;

import android.util.Log;

public class AppLogger {
    public void log(int level, String tag, String text) {
        Log.println(Log.VERBOSE + level, tag, text);
    }
}
