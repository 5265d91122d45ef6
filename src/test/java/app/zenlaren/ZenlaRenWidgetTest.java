/*
 * Drives ZenlaRenWidget and its KonyZenlaRen view under Robolectric, with the shadow camera as the
 * device and KonyMain as the running activity. Each test builds the widget from a Lua table, puts
 * its view into the activity and fires the surface callbacks by hand: the camera is opened when
 * the surface is created and configured when it changes. Permission answers go through the
 * activity's onRequestPermissionsResult, as the system would deliver them. Failures reach the Lua
 * onFailure function only after the main looper runs the message posted to the Lua handler. The
 * camera the view holds is read from its private field to check open, preview and release.
 */
package app.zenlaren;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.solvavo.android.KonyMain;
import com.solvavo.api.ui.LuaWidget;
import com.solvavo.api.ui.ZenlaRen.KonyZenlaRen;
import com.solvavo.vm.LuaFunction;
import com.solvavo.vm.LuaTable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ZenlaRenWidgetTest {
    /**
     * Rebuilt before each test; its onCreate makes it the instance that KonyMain's static getters
     * return.
     */
    private KonyMain activity;
    /**
     * Each onFailure call adds its whole argument array here, so assertFailure can check that
     * there was exactly one call and what it carried.
     */
    private final List<Object[]> failures = new ArrayList<>();
    /**
     * Stored under ZenlaRenWidget.ON_FAILURE only in the tests that check failure codes.
     */
    private final LuaFunction onFailure = failures::add;

    @Before
    public void setUp() {
        // setup() runs the activity through onCreate, so KonyMain.getActContext and getLuaHandler
        // work before any widget is built.
        activity = Robolectric.buildActivity(KonyMain.class).setup().get();
        // By default camera 0 faces back with its sensor at 90 degrees; some tests overwrite id 0
        // or add id 1.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // Granted by default, so showing a view opens the camera without a request; the permission
        // tests deny it again.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void buildsFromLuaTableAndReadsIt() {
        // The asserts expect the table's id "cam1" to win over the template's id, with skin read
        // from the template and tag from clientProperties.
        LuaTable template = new LuaTable();
        template.setTable(LuaWidget.ЕЕЕЕ0415ЕЕ, "template");
        template.setTable("skin", "plain");
        LuaTable clientProperties = new LuaTable();
        clientProperties.setTable("tag", "scanner");

        ZenlaRenWidget widget = new ZenlaRenWidget(table(), template, clientProperties);

        assertEquals("cam1", widget.getID());
        assertEquals("ZenlaRen", widget.getType());
        assertEquals("LuaZenlaRen: cam1", widget.toString());
        assertEquals("plain", widget.getProperty("skin"));
        assertEquals("scanner", widget.getProperty("tag"));
        View view = widget.getWidget();
        assertTrue(view instanceof KonyZenlaRen);
        // A second getWidget returns the view already built rather than building another.
        assertSame(view, widget.getWidget());
    }

    @Test
    public void previewWithPermissionOpensBackCameraAndStartsPreview() {
        // Id 0 is overwritten as a front camera, so the back camera is id 1, and only its
        // parameters list continuous-picture focus.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 180);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        shadowOf(parametersOf(1)).setSupportedFocusModes("auto", Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

        // A portrait 480 x 640 surface; the asserts expect the landscape preview size 640 x 480
        // and the back camera, id 1.
        KonyZenlaRen view = show(new ZenlaRenWidget(table()), 480, 640);

        Camera camera = cameraOf(view);
        ShadowCamera shadow = shadowOf(camera);
        assertTrue(shadow.isPreviewing());
        assertSame(view.getHolder(), shadow.getPreviewDisplay());
        Camera.Parameters parameters = camera.getParameters();
        assertEquals(640, parameters.getPreviewSize().width);
        assertEquals(480, parameters.getPreviewSize().height);
        // Continuous-picture focus is expected when the camera lists it, over "auto".
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, parameters.getFocusMode());
        assertEquals(ImageFormat.NV21, parameters.getPreviewFormat());
        // With display rotation 0, the display orientation equals the back sensor's 90.
        assertEquals(90, shadow.getDisplayOrientation());
        // An NV21 frame takes width * height * 3 / 2 bytes, 460800 here; the first callback buffer
        // is expected one byte longer, 460801.
        assertEquals(640 * 480 * 3 / 2 + 1, shadow.getAddedCallbackBuffers().get(0).length);
    }

    @Test
    public void permissionIsRequestedAndGrantStartsPreview() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // With permission denied, showing the view opens no camera and leaves a request on the
        // activity.
        KonyZenlaRen view = show(new ZenlaRenWidget(table()), 480, 640);
        assertNull(cameraOf(view));

        // Granting while the surface is still up opens and configures the camera with no further
        // surface callback.
        answerPermission(true);

        assertTrue(shadowOf(cameraOf(view)).isPreviewing());
        assertEquals(640, view.previewSize.width);
    }

    @Test
    public void framesReachClassifierOnlyWhileDetecting() {
        ZenlaRenWidget widget = new ZenlaRenWidget(table());
        ShadowCamera camera = shadowOf(cameraOf(show(widget, 480, 640)));
        List<byte[]> classified = new ArrayList<>();
        widget.setImageClassifier((data, imageFormat, width, height) -> {
            assertEquals(ImageFormat.NV21, imageFormat);
            assertEquals(640, width);
            assertEquals(480, height);
            classified.add(data);
        });
        // Three distinct arrays, so the asserts can tell by identity which frame reached the
        // classifier.
        byte[] before = new byte[1], during = new byte[1], after = new byte[1];

        // Before startDetection this frame is not classified.
        camera.invokePreviewCallback(before);
        widget.startDetection();
        camera.invokePreviewCallback(during);
        widget.stopDetection();
        camera.invokePreviewCallback(after);

        assertEquals(1, classified.size());
        assertSame(during, classified.get(0));
        // Every frame's buffer is handed back to the camera, whether or not it was classified.
        assertTrue(camera.getAddedCallbackBuffers().containsAll(List.of(before, during, after)));
    }

    @Test
    public void visibilityFollowsTableAndSetVisibility() {
        // isVisible false in the table builds the view as GONE.
        ZenlaRenWidget widget = new ZenlaRenWidget(table(LuaWidget.Е04150415Е0415ЕЕ, false));
        View view = widget.getWidget();
        assertEquals(View.GONE, view.getVisibility());
        widget.setVisibility(true);
        assertEquals(View.VISIBLE, view.getVisibility());
        // Setting the visibility key through setTable also applies to the view already built.
        widget.setTable(LuaWidget.Е04150415Е0415ЕЕ, false);
        assertEquals(View.GONE, view.getVisibility());

        // setVisibility before the view exists is kept and applied when getWidget builds it.
        ZenlaRenWidget hiddenEarly = new ZenlaRenWidget(table());
        hiddenEarly.setVisibility(false);
        assertEquals(View.GONE, hiddenEarly.getWidget().getVisibility());
    }

    @Test
    public void cameraErrorWhileConfiguringReportsCode3() {
        // initSupportedPreviewSizes with nothing added leaves no supported size, so configuring
        // the opened camera fails on the surface change.
        shadowOf(parametersOf(0)).initSupportedPreviewSizes();
        ZenlaRenWidget widget = new ZenlaRenWidget(table(ZenlaRenWidget.ON_FAILURE, onFailure));
        KonyZenlaRen view = (KonyZenlaRen) widget.getWidget();
        activity.setContentView(view);
        // The camera opens on surface creation, so it can be read here, before the failing surface
        // change.
        surfaceCreated(view);
        Camera camera = cameraOf(view);

        holder(view).emitSurfaceChanged(0, 480, 640);

        // A configuring failure releases the camera and reports code 3 to onFailure.
        assertTrue(shadowOf(camera).isReleased());
        assertFailure(widget, 3.0);
    }

    @Test
    public void orientationChangeAndSurfaceLossReleaseAndReopen() {
        ZenlaRenWidget widget = new ZenlaRenWidget(table());
        KonyZenlaRen view = show(widget, 480, 640);
        Camera first = cameraOf(view);

        // The widget's orientation change releases the camera at once; the next surface change
        // opens a new one.
        widget.handleOrientationChange(2);
        assertTrue(shadowOf(first).isReleased());
        holder(view).emitSurfaceChanged(0, 640, 480);
        Camera second = cameraOf(view);
        assertTrue(shadowOf(second).isPreviewing());

        // Losing the surface also releases the camera, and a surface change alone, with no new
        // surfaceCreated, opens another.
        surfaceDestroyed(view);
        assertTrue(shadowOf(second).isReleased());
        holder(view).emitSurfaceChanged(0, 640, 480);
        assertTrue(shadowOf(cameraOf(view)).isPreviewing());
    }

    @Test
    public void cleanupReleasesCameraAndNextGetWidgetBuildsFreshView() {
        ZenlaRenWidget widget = new ZenlaRenWidget(table());
        KonyZenlaRen view = show(widget, 480, 640);
        Camera camera = cameraOf(view);

        // cleanup releases the camera and drops the view, so the next getWidget builds a new
        // KonyZenlaRen.
        widget.cleanup();

        assertTrue(shadowOf(camera).isReleased());
        View fresh = widget.getWidget();
        assertNotSame(view, fresh);
        assertTrue(fresh instanceof KonyZenlaRen);
    }

    @Test
    public void previewSizeMatchesRatioThenNearestHeight() {
        // Three landscape sizes: 1440 x 1080 at 4:3, and 960 x 540 and 1280 x 720 at 16:9.
        sizes(parametersOf(0), 1440, 1080, 960, 540, 1280, 720);

        // A portrait surface against landscape sizes: 1920 x 1080 is the target.
        KonyZenlaRen view = show(new ZenlaRenWidget(table()), 1080, 1920);

        // The target 1920 x 1080 is 16:9, which rules out 1440 x 1080; of the two 16:9 sizes,
        // height 720 is nearer 1080 than 540, so 1280 x 720 wins and the buffer is 1280 * 720 * 3
        // / 2 + 1 = 1382401 bytes.
        assertEquals(1280, view.previewSize.width);
        assertEquals(720, view.previewSize.height);
        assertEquals(1280 * 720 * 3 / 2 + 1, shadowOf(cameraOf(view)).getAddedCallbackBuffers().get(0).length);
    }

    @Test
    public void previewSizeFallsBackToNearestNotLargerElseCurrentSize() {
        Camera.Parameters parameters = parametersOf(0);
        // All three sizes are 4:3 and the 1000 x 1000 surface is 1:1, so no ratio matches and the
        // fallback decides.
        sizes(parameters, 320, 240, 640, 480, 1280, 960);
        KonyZenlaRen view = show(new ZenlaRenWidget(table()), 1000, 1000);
        // 1280 x 960 is wider than 1000, so the nearest size within 1000 x 1000 is 640 x 480.
        assertEquals(640, view.previewSize.width);

        // Lets the next surface change configure the camera afresh, with the sizes set below.
        view.handleOrientationChange();
        sizes(parameters, 1280, 960);
        // With only 1280 x 960 listed, nothing fits 1000 x 1000, so the preview size already in
        // the parameters, 800 x 600, is kept.
        parameters.setPreviewSize(800, 600);
        holder(view).emitSurfaceChanged(0, 1000, 1000);

        assertEquals(800, view.previewSize.width);
        assertEquals(600, view.previewSize.height);
        // 800 * 600 * 3 / 2 + 1 = 720001 bytes.
        assertEquals(800 * 600 * 3 / 2 + 1, shadowOf(cameraOf(view)).getAddedCallbackBuffers().get(0).length);
    }

    @Test
    public void noBackCameraOpensNothing() {
        // Id 0 overwritten as a front camera leaves no back camera, so nothing is opened.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);

        KonyZenlaRen view = show(new ZenlaRenWidget(table()), 480, 640);

        assertNull(cameraOf(view));
    }

    @Test
    public void displayOrientationSubtractsDisplayRotationFromSensor() {
        // Display rotation 270 against the back sensor's 90 gives (90 - 270 + 360) % 360 = 180,
        // expected for both the display orientation and the parameters' rotation.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);

        Camera camera = cameraOf(show(new ZenlaRenWidget(table()), 640, 480));

        assertEquals(180, shadowOf(camera).getDisplayOrientation());
        assertEquals(180, shadowOf(camera.getParameters()).getRotation());
    }

    @Test
    public void deniedPermissionReports50001() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ZenlaRenWidget widget = new ZenlaRenWidget(table(ZenlaRenWidget.ON_FAILURE, onFailure));
        KonyZenlaRen view = show(widget, 480, 640);

        // A denial opens no camera and posts 50001 to onFailure.
        answerPermission(false);

        assertNull(cameraOf(view));
        assertFailure(widget, 50001.0);
    }

    @Test
    public void permissionGrantedAfterSurfaceLossOpensOnNextSurface() {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        KonyZenlaRen view = show(new ZenlaRenWidget(table()), 480, 640);
        // The surface goes away before the permission answer arrives.
        surfaceDestroyed(view);

        // A grant with no surface opens nothing yet.
        answerPermission(true);
        assertNull(cameraOf(view));

        // The next surfaceCreated and surface change open the camera and start the preview.
        surfaceCreated(view);
        holder(view).emitSurfaceChanged(0, 480, 640);
        assertTrue(shadowOf(cameraOf(view)).isPreviewing());
    }

    @Test
    @Config(shadows = ShadowFailingCamera.class)
    public void cameraErrorWhileOpeningReportsCode3() {
        // ShadowFailingCamera lets Camera.open succeed and throws from setPreviewDisplay.
        assertOpenFailureReportsCode3();
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void cameraHeldElsewhereReportsCode3() {
        // ShadowBusyCamera throws from Camera.open itself.
        assertOpenFailureReportsCode3();
    }

    @Test
    public void failureWithoutCallbackPostsNothingUntilCallbackIsSet() {
        // With no preview sizes, every surface change fails to configure.
        shadowOf(parametersOf(0)).initSupportedPreviewSizes();
        ZenlaRenWidget widget = new ZenlaRenWidget(table());
        KonyZenlaRen view = show(widget, 480, 640);
        // With no onFailure in the table, the failure posts no what == 1 message to the Lua
        // handler.
        assertFalse(KonyMain.getLuaHandler().hasMessages(1));

        // Once ON_FAILURE is set through setTable, the next failing surface change reports 3.
        widget.setTable(ZenlaRenWidget.ON_FAILURE, onFailure);
        holder(view).emitSurfaceChanged(0, 480, 640);

        assertFailure(widget, 3.0);
    }

    @Implements(Camera.class)
    public static class ShadowFailingCamera extends ShadowCamera {
        @Implementation
        protected void setPreviewDisplay(SurfaceHolder holder) {
            throw new RuntimeException("camera in use");
        }
    }

    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** A Lua table with the id "cam1" and the given key, value pairs. */
    private static LuaTable table(Object... entries) {
        LuaTable table = new LuaTable();
        table.setTable(LuaWidget.ЕЕЕЕ0415ЕЕ, "cam1");
        // Entries are read in key, value pairs: entries[0] is a key, entries[1] its value, and so
        // on.
        for (int i = 0; i < entries.length; i += 2) {
            table.setTable(entries[i], entries[i + 1]);
        }
        return table;
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The parameters that the camera with this id keeps between opens. */
    private static Camera.Parameters parametersOf(int id) {
        // Releasing here leaves the camera free for the widget to open later.
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        return parameters;
    }

    private static void sizes(Camera.Parameters parameters, int... widthsAndHeights) {
        // Clears the supported list first, so only the given sizes remain; widthsAndHeights is
        // read in pairs.
        shadowOf(parameters).initSupportedPreviewSizes();
        for (int i = 0; i < widthsAndHeights.length; i += 2) {
            shadowOf(parameters).addSupportedPreviewSize(widthsAndHeights[i], widthsAndHeights[i + 1]);
        }
    }

    private static ShadowSurfaceView.FakeSurfaceHolder holder(KonyZenlaRen view) {
        return shadowOf(view).getFakeSurfaceHolder();
    }

    private static void surfaceCreated(KonyZenlaRen view) {
        // Calls each registered callback with the fake holder, as Android would when the surface
        // appears.
        for (SurfaceHolder.Callback callback : holder(view).getCallbacks()) {
            callback.surfaceCreated(holder(view));
        }
    }

    private static void surfaceDestroyed(KonyZenlaRen view) {
        for (SurfaceHolder.Callback callback : holder(view).getCallbacks()) {
            callback.surfaceDestroyed(holder(view));
        }
    }

    /** Puts the widget's view into the activity and brings its surface up, as Android does. */
    private KonyZenlaRen show(ZenlaRenWidget widget, int width, int height) {
        KonyZenlaRen view = (KonyZenlaRen) widget.getWidget();
        // Attaching the view comes first; the surface callbacks are then fired by hand on
        // Robolectric's fake holder.
        activity.setContentView(view);
        surfaceCreated(view);
        holder(view).emitSurfaceChanged(0, width, height);
        return view;
    }

    private static Camera cameraOf(KonyZenlaRen view) {
        // Reads the view's private camera field, which is null while no camera is held.
        return ReflectionHelpers.getField(view, "camera");
    }

    /** Brings the surface up with a camera that fails to open: no camera is kept, onFailure gets 3. */
    private void assertOpenFailureReportsCode3() {
        ZenlaRenWidget widget = new ZenlaRenWidget(table(ZenlaRenWidget.ON_FAILURE, onFailure));
        KonyZenlaRen view = (KonyZenlaRen) widget.getWidget();
        activity.setContentView(view);

        surfaceCreated(view);

        // No camera stays held after the failed open.
        assertNull(cameraOf(view));
        assertFailure(widget, 3.0);
    }

    /** Runs the Lua handler's messages: the Lua onFailure got (widget, code) once. */
    private void assertFailure(ZenlaRenWidget widget, double code) {
        // Runs the message the failure posted to the Lua handler, which calls onFailure with the
        // bundle's key0 and key1.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, failures.size());
        // The code is compared as a Double, so 3.0 rather than 3.
        assertArrayEquals(new Object[] {widget, code}, failures.get(0));
    }

    /** Answers the last permission request as the system does, through the activity. */
    private void answerPermission(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The widget asks only for CAMERA; the requestCode is passed back unchanged below.
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        if (granted) {
            // Granting in the application first makes any later checkPermission agree with the
            // answer.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // KonyMain hands grantResults to PermissionHelper, which calls the pending callback and
        // clears it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }
}
