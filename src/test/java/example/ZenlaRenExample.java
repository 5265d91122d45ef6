/*
 * Walks the camera widget through a run under Robolectric and prints what happens at each step,
 * with the shadow camera as the device. The first part grants the camera permission, shows the
 * view and feeds frames, with detection on and then off, to a classifier that prints mean luma. It
 * then hides, rotates and cleans up the widget. The second part starts a fresh activity with the
 * permission refused, answers the request with a denial and runs the main looper so the Lua
 * onFailure prints its code. The camera is read from the view's private field, so the view must be
 * shown first.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;

import com.solvavo.android.KonyMain;
import com.solvavo.api.ui.LuaWidget;
import com.solvavo.api.ui.ZenlaRen.KonyZenlaRen;
import com.solvavo.vm.LuaFunction;
import com.solvavo.vm.LuaTable;

import app.zenlaren.ZenlaRenWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Lua app runtime's part for the camera widget, under Robolectric: its shadow camera is the
 * device. Run with: mvn -B test -Dtest=ZenlaRenExample
 */
@RunWith(RobolectricTestRunner.class)
public class ZenlaRenExample {

    @Test
    public void run() {
        System.out.println("== with the camera permission granted");
        // startRuntime makes a new activity, which becomes KonyMain's instance for what follows.
        KonyMain activity = startRuntime();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ZenlaRenWidget widget = buildWidget();
        KonyZenlaRen view = showWidget(activity, widget);
        Camera camera = ReflectionHelpers.getField(view, "camera");
        System.out.println("camera opened: " + (camera != null) + ", previewing: " + shadowOf(camera).isPreviewing()
                + ", preview size: " + view.previewSize.width + " x " + view.previewSize.height);

        // NV21 puts the luma plane first, width * height bytes, so the loop averages only those; a
        // frame of one grey level prints that level.
        widget.setImageClassifier((data, imageFormat, width, height) -> {
            long sum = 0;
            for (int i = 0; i < width * height; i++) {
                sum += data[i] & 0xFF;
            }
            System.out.println("classifier got a " + width + " x " + height + " frame, format " + imageFormat
                    + ", mean luma " + sum / (width * height));
        });
        widget.startDetection();
        System.out.println("detection started; sending two frames");
        // Frames are sized from the current preview size, 640 x 480 here, so 460800 bytes each;
        // these two print means 40 and 200.
        shadowOf(camera).invokePreviewCallback(frame(view, 40));
        shadowOf(camera).invokePreviewCallback(frame(view, 200));
        widget.stopDetection();
        System.out.println("detection stopped; sending one more frame");
        // After stopDetection this frame is not classified, so nothing prints for it.
        shadowOf(camera).invokePreviewCallback(frame(view, 90));
        // The label expects four: the allocated buffer plus the three frames handed back.
        System.out.println("callback buffers given to the camera (one allocated, one per frame): " + shadowOf(camera).getAddedCallbackBuffers().size());

        widget.setVisibility(false);
        System.out.println("hidden: view gone " + (view.getVisibility() == View.GONE));
        // Rotation releases the camera; the surface change that follows opens a new one, read
        // again from the field.
        widget.handleOrientationChange(2);
        System.out.println("rotated: camera released " + shadowOf(camera).isReleased());
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
        camera = ReflectionHelpers.getField(view, "camera");
        System.out.println("surface changed: camera reopened " + shadowOf(camera).isPreviewing());
        widget.cleanup();
        System.out.println("cleaned up: camera released " + shadowOf(camera).isReleased());

        System.out.println("== with the camera permission refused");
        // A second activity replaces the first as KonyMain's instance, so the permission request
        // below goes to it.
        activity = startRuntime();
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // With the permission denied, showing the view requests it instead of opening the camera.
        showWidget(activity, buildWidget());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        System.out.println("permission requested: " + request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // Runs the posted what == 1 message, so onFailure prints the widget and the code 50001.
        ShadowLooper.idleMainLooper();
    }

    private static KonyMain startRuntime() {
        // setup() runs onCreate, making this the instance that KonyMain returns.
        KonyMain activity = Robolectric.buildActivity(KonyMain.class).setup().get();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Id 0 is the only camera, facing back with its sensor at 90 degrees.
        ShadowCamera.addCameraInfo(0, back);
        return activity;
    }

    private static ZenlaRenWidget buildWidget() {
        LuaTable table = new LuaTable();
        table.setTable(LuaWidget.ЕЕЕЕ0415ЕЕ, "scanner");
        table.setTable(LuaWidget.Е04150415Е0415ЕЕ, true);
        // Prints the widget and the failure code it is called with.
        LuaFunction onFailure = args -> System.out.println("onFailure(" + args[0] + ", " + args[1] + ")");
        table.setTable(ZenlaRenWidget.ON_FAILURE, onFailure);
        // With no template or clientProperties, the table alone supplies the id, visibility and
        // onFailure.
        ZenlaRenWidget widget = new ZenlaRenWidget(table, null, null);
        System.out.println("built " + widget + " of type " + widget.getType());
        return widget;
    }

    private static KonyZenlaRen showWidget(KonyMain activity, ZenlaRenWidget widget) {
        KonyZenlaRen view = (KonyZenlaRen) widget.getWidget();
        activity.setContentView(view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // A portrait surface, which yields the landscape preview 640 x 480.
        holder.emitSurfaceChanged(0, 480, 640);
        System.out.println("view shown, surface 480 x 640");
        return view;
    }

    /** A preview frame of one grey level, the size that the camera sends. */
    private static byte[] frame(KonyZenlaRen view, int grey) {
        // width * height bytes of luma plus half as many of chroma, as NV21 lays out a frame.
        byte[] data = new byte[view.previewSize.width * view.previewSize.height * 3 / 2];
        java.util.Arrays.fill(data, (byte) grey);
        return data;
    }
}
