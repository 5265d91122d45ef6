package app.zenlaren;

import android.Manifest;
import android.content.pm.PackageManager;

import com.solvavo.android.KonyMain;

/**
 * Checks and requests the runtime permissions of KonyMain's activity. Resource 4 is the camera. The
 * answers are 50002 (granted) and 50001 (denied).
 */
public class PermissionHelper {
    public static final int CAMERA = 4;
    public static final int PERMISSION_DENIED = 50001;
    public static final int PERMISSION_GRANTED = 50002;

    /**
     * One request waits at a time; a new request replaces the callback of the one before it.
     */
    private static PermissionCallback pendingCallback;

    public interface PermissionCallback {
        void onPermissionsResult(int result);
    }

    private static String permissionOf(int resource) {
        // Only the camera maps to a permission; any other resource gives null.
        return resource == CAMERA ? Manifest.permission.CAMERA : null;
    }

    public static int checkPermission(int resource) {
        int status = KonyMain.getActContext().checkSelfPermission(permissionOf(resource));
        return status == PackageManager.PERMISSION_GRANTED ? PERMISSION_GRANTED : PERMISSION_DENIED;
    }

    /** Asks the activity; the callback gets the answer when KonyMain's onRequestPermissionsResult hands it on. */
    public static void requestPermission(int resource, PermissionCallback callback) {
        pendingCallback = callback;
        // The resource doubles as the request code, but the answer reaches whichever callback is
        // pending, whatever its code.
        KonyMain.getActContext().requestPermissions(new String[] {permissionOf(resource)}, resource);
    }

    public static void onRequestPermissionsResult(int[] grantResults) {
        PermissionCallback callback = pendingCallback;
        // Cleared before the call, so one answer reaches its callback once and a request made
        // inside the callback keeps its own.
        pendingCallback = null;
        if (callback != null) {
            // An empty grantResults, as Android gives for an interrupted request, counts as
            // denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            callback.onPermissionsResult(granted ? PERMISSION_GRANTED : PERMISSION_DENIED);
        }
    }
}
