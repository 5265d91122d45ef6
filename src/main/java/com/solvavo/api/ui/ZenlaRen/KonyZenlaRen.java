/*
 * Shows the back camera's live preview in this view and, while detection is on, hands each NV21
 * preview frame to an attached image classifier. Surface callbacks drive the camera:
 * surfaceCreated checks or requests camera permission and opens the camera, surfaceChanged records
 * the surface size and configures and starts the preview, and surfaceDestroyed releases the
 * camera. One reusable callback buffer circulates between the camera and the frame callback.
 * Camera errors go to the optional failure listener as code 3, and a permission refusal goes to it
 * as PermissionHelper.PERMISSION_DENIED.
 */
package com.solvavo.api.ui.ZenlaRen;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.solvavo.android.KonyApplication;
import com.solvavo.android.KonyMain;

import java.util.List;

import support.AppLogger;
import app.zenlaren.ImageClassifier;
import app.zenlaren.PermissionHelper;
import app.zenlaren.WidgetLifecycle;

public class KonyZenlaRen extends SurfaceView implements SurfaceHolder.Callback, WidgetLifecycle {

    private static String logTag = "KonyZenlaRen";
    private Camera camera;
    /**
     * Stays -1 when no back-facing camera exists; getDisplayOrientation reads whatever the last
     * open stored here.
     */
    private int cameraId = -1;
    /**
     * Either the chosen size or the camera's default; the frame callback reads it on every frame
     * to give the classifier the frame dimensions.
     */
    public Camera.Size previewSize;
    /**
     * Lets a reconfiguration stop a running preview before applying parameters, and lets
     * releaseResource call stopPreview only when needed.
     */
    private boolean previewing = false;
    private SurfaceHolder surfaceHolder;
    /**
     * True between surfaceCreated and surfaceDestroyed; the permission callback checks it because
     * the grant can arrive after the surface is gone.
     */
    private boolean surfaceAvailable = false;
    /**
     * Remembered so surfaceChanged can reopen the camera after releaseResource has cleared it.
     */
    private boolean cameraPermitted = false;
    /**
     * Gates only classification; frames keep arriving and the buffer keeps cycling while this is
     * false.
     */
    private boolean detecting = false;

    /**
     * Taken from the last surfaceChanged and reset to 0 on release; used as the target for preview
     * size selection.
     */
    public int surfaceWidth, surfaceHeight;
    private ImageClassifier imageClassifier;

    private ZenlaRenFailureListener failureListener;

    public interface ZenlaRenFailureListener {
        void onFailure(int errorCode);
    }

    /**
     * With setPreviewCallbackWithBuffer the camera fills only buffers that were added to it, so
     * re-adding data after each frame is what keeps frames flowing; without it the callbacks stop
     * once the buffer is used.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            if (detecting && imageClassifier != null) {

                imageClassifier.classifyFrame(data, ImageFormat.NV21, previewSize.width,previewSize.height);
            }

            // hand the buffer back to the camera held by this view
            KonyZenlaRen.this.camera.addCallbackBuffer(data);
        }
    };


    public KonyZenlaRen(Context context) {
        super(context);
        initSurfaceHolder();
    }

    public void initSurfaceHolder() {
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        // Makes the surface size follow the view's layout size rather than a fixed size.
        surfaceHolder.setSizeFromLayout();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        KonyApplication.getKonyLoggerInstance().log(0, logTag, "surfaceCreated called");
        surfaceAvailable = true;

        int permissionStatus = PermissionHelper.checkPermission(PermissionHelper.CAMERA);
        // Any status but granted triggers a request. A refusal is reported as failure code 50001.
        if(permissionStatus == PermissionHelper.PERMISSION_GRANTED) {
            cameraPermitted = true;
            // Only opens the camera here; the preview starts in surfaceChanged, which runs after
            // surfaceCreated.
            openCameraAndSetPreviewDisplay();
        }
        else {
            PermissionHelper.PermissionCallback permissionCallback = new PermissionHelper.PermissionCallback() {
                @Override
                public void onPermissionsResult(int result) {
                    AppLogger konyLoggerInstance = KonyApplication.getKonyLoggerInstance();
                    konyLoggerInstance.log(0, logTag, "onPermissionsResult called");
                    if(result == PermissionHelper.PERMISSION_GRANTED) {
                        cameraPermitted = true;
                        konyLoggerInstance.log(0, logTag, "isSurfaceViewAvailable = " + surfaceAvailable);
                        // A late grant can arrive after surfaceChanged already ran with no camera,
                        // so the camera is opened and the preview started here directly.
                        if(surfaceAvailable) {
                            openCameraAndSetPreviewDisplay();
                            setCameraParametersAndStartPreview();
                        } else {
                            surfaceHolder.addCallback(KonyZenlaRen.this);
                        }
                    } else {
                        konyLoggerInstance.log(0, logTag, "PERMISSION_DENIED Error");
                        if(failureListener != null) {
                            failureListener.onFailure(PermissionHelper.PERMISSION_DENIED);
                        }
                    }
                }
            };
            PermissionHelper.requestPermission(PermissionHelper.CAMERA, permissionCallback);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        KonyApplication.getKonyLoggerInstance().log(0, logTag, "surfaceChanged called : width = "+width+"height = "+height);

        this.surfaceWidth = width;
        this.surfaceHeight = height;

        // The camera is null after any release, such as handleOrientationChange, so it is reopened
        // here once permission is known.
        if (camera == null && cameraPermitted) {
            openCameraAndSetPreviewDisplay();
        }

        // Called even when opening failed; the method logs and returns early if the camera is
        // null.
        setCameraParametersAndStartPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        KonyApplication.getKonyLoggerInstance().log(0, logTag, "surfaceDestroyed called ");
        surfaceAvailable = false;
        releaseResource();
    }

    public boolean openCameraAndSetPreviewDisplay() {

        KonyApplication.getKonyLoggerInstance().log(0, logTag, "openCameraAndSetPreviewDisplay called");
        // Only the back-facing camera is used; when none exists this returns false without
        // notifying the listener.
        cameraId = findCameraIdByFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        if (cameraId == -1)
            return false;

        try {
            camera = Camera.open(cameraId);
            if (camera != null) {
                camera.setPreviewDisplay(getHolder());
            }
        } catch (Exception e) {
            KonyApplication.getKonyLoggerInstance().log(0, logTag, "Exception:"+e.toString());
            if(failureListener != null) {
                failureListener.onFailure(3);
            }
            // Clears a camera that opened but failed to attach to the display.
            releaseResource();
            return false;
        }

        return true;
    }



    /**
     * Returns the lowest camera index with the requested facing, or -1, reusing one CameraInfo
     * across the loop.
     */
    private static int findCameraIdByFacing(int facing) {

        int cameraId = -1;
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {

            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }

        return cameraId;
    }


    public void setKonyImageClassifier(ImageClassifier imageClassifier) {

        KonyApplication.getKonyLoggerInstance().log(0, logTag, "setKonyImageClassifier called");
        this.imageClassifier = imageClassifier;
    }

    public void setOnZenlaRenFailureListener(ZenlaRenFailureListener listener) {

        KonyApplication.getKonyLoggerInstance().log(0, logTag, "setOnZenlaRenFailureListener called");
        this.failureListener = listener;
    }


    /**
     * May be called before the camera opens; it takes effect on the next delivered frame.
     */
    public void startDetection() {
        KonyApplication.getKonyLoggerInstance().log(0, logTag, "startDetection called");
        detecting = true;
    }


    public void stopDetection() {
        KonyApplication.getKonyLoggerInstance().log(0, logTag, "stopDetection called");
        detecting = false;
    }


    /**
     * Computes parameters, registers the callback and a buffer, stops any running preview, then
     * applies the parameters and starts the preview, so the new preview size is never set while a
     * preview is running.
     */
    public void setCameraParametersAndStartPreview() {

        KonyApplication.getKonyLoggerInstance().log(0, logTag, "setCameraParametersAndStartPreview called");
        try {

            if (camera == null) {
                KonyApplication.getKonyLoggerInstance().log(0, logTag, "mCamera is null");
                return;
            }

            Camera.Parameters parameters = camera.getParameters();

            previewSize = chooseOptimalPreviewSize(surfaceWidth, surfaceHeight);

            if(previewSize != null) {
                parameters.setPreviewSize(previewSize.width, previewSize.height);
            }

            final List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null
                    && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }


            int displayOrientation = getDisplayOrientation();
            // -1 means no activity context was available, so the current display orientation is
            // left as it is.
            if(displayOrientation != -1) {
                camera.setDisplayOrientation(displayOrientation);
                parameters.setRotation(displayOrientation);
            }


            // set pixel format
            parameters.setPreviewFormat(ImageFormat.NV21);


            //Set Callback
            camera.setPreviewCallbackWithBuffer(previewCallback);

            //get default size
            if(previewSize == null) {
                // Without a chosen size the camera's current size is used, so the buffer and the
                // classifier dimensions match what the camera delivers.
                previewSize = camera.getParameters().getPreviewSize();
            }

            //Allocate buffer
            byte[] previewBuffer = createPreviewBuffer(previewSize);
            // Each call adds a fresh buffer that must hold one full NV21 frame at previewSize.
            camera.addCallbackBuffer(previewBuffer);

            if(previewing) {
                camera.stopPreview();
            }
            camera.setParameters(parameters);
            camera.startPreview();
            previewing = true;

        } catch (Exception e) {
            KonyApplication.getKonyLoggerInstance().log(2, logTag, e.toString());
            if(failureListener != null) {
                failureListener.onFailure(3);
            }
            // Any failure releases the camera, so a later surfaceChanged reopens it if permission
            // was granted.
            releaseResource();
        }
    }



    public void applyVisibility(int visibility) {
        setVisibility(visibility);
    }

    /**
     * Returns the clockwise degrees to rotate the preview to match the screen. Back camera with
     * sensor orientation 90: portrait gives (90-0+360)%360 = 90, and rotation 90 gives 0. Front
     * camera with orientation 270 in portrait: (270+0)%360 = 270, mirrored to (360-270)%360 = 90.
     */
    public int getDisplayOrientation() {

        int rotation = 0;

        KonyMain actContext = KonyMain.getActContext();
        if(actContext == null)
            return -1;

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Relies on cameraId from the last successful open.
        Camera.getCameraInfo(cameraId, cameraInfo);


        int displayRotation = actContext.getWindowManager().getDefaultDisplay().getRotation();
        switch (displayRotation){
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
        }
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (cameraInfo.orientation + rotation) % 360;
            rotation = (360 - rotation) % 360;  // compensate the mirror
        } else {
            rotation = (cameraInfo.orientation - rotation + 360) % 360;
        }

        return rotation;
    }


    /**
     * First pass keeps sizes whose aspect ratio is within 0.1 of the target and picks the closest
     * height. For a 1080x1920 surface with a landscape size list, the target becomes 1920x1080
     * (ratio 1.778): 640x480 (1.333) is skipped, 1280x720 has distance 360, and 1920x1080 has
     * distance 0 and wins. The second pass can still return null if every size exceeds the
     * surface.
     */
    private Camera.Size chooseOptimalPreviewSize(int previewWidth, int previewHeight) {


        final double THRESHOLD_VALUE = 0.1;
        List<Camera.Size> previewSizes = camera.getParameters().getSupportedPreviewSizes();

        KonyApplication.getKonyLoggerInstance().log(0, logTag, "Previewsize list");
        for(Camera.Size size : previewSizes)
            KonyApplication.getKonyLoggerInstance().log(0, logTag, ""+size.width+" x "+size.height);

        Camera.Size optimalSize = null;
        double shortestDist = Double.MAX_VALUE;


        Camera.Size firstSize = previewSizes.get(0);
        // Puts the target in the same orientation as the camera's size list, judged by its first
        // entry, so the ratios are comparable.
        if (firstSize.width > firstSize.height) {

            if (previewWidth < previewHeight) {
                int temp = previewWidth;
                previewWidth = previewHeight;
                previewHeight = temp;
            }
        } else { // if your phone's first size is already portrait

            if (previewWidth > previewHeight) {
                int temp = previewWidth;
                previewWidth = previewHeight;
                previewHeight = temp;
            }
        }

        int targetWidth = previewWidth;
        int targetHeight = previewHeight;

        final double totalTargetRatio = (double) previewWidth / previewHeight;
        //Try to find an size match aspect ratio and size
        for (Camera.Size size : previewSizes) {

            final double currAspectRatio = (double) size.width / size.height;

            if (Math.abs(currAspectRatio - totalTargetRatio) > THRESHOLD_VALUE) continue;

            final double dist = Math.abs(size.height - targetHeight);
            if (dist < shortestDist) {
                optimalSize = size;
                shortestDist = dist;
            }
        }


        //Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {

            KonyApplication.getKonyLoggerInstance().log(0, logTag, "optimalSize = null");
            shortestDist = Double.MAX_VALUE;
            // Fallback ignores the aspect ratio and takes the size that fits within the target
            // with the smallest Euclidean distance in width and height.
            for (Camera.Size currSize : previewSizes) {
                if(currSize.width > previewWidth || currSize.height > previewHeight)
                    continue;

                double dist = Math.hypot(currSize.height - targetHeight, currSize.width - targetWidth);
                if (dist < shortestDist) {
                    optimalSize = currSize;
                    shortestDist = dist;
                }
            }
        }

        if(optimalSize != null)
            KonyApplication.getKonyLoggerInstance().log(0, logTag, "selected PreviewSize = "+optimalSize.width+" x "+optimalSize.height);

        return optimalSize;
    }


    /**
     * NV21 uses 12 bits per pixel; for 1920x1080 that is 24883200 bits, or 3110400 bytes plus the
     * extra 1. The product is computed as a long so large sizes cannot overflow an int.
     */
    private byte[] createPreviewBuffer(Camera.Size previewSize) {

        final int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);

        long sizeInBits = (long) previewSize.height * previewSize.width * bitsPerPixel;
        int bufferSize = (int) Math.ceil(sizeInBits / 8.0) + 1;
        return new byte[bufferSize];
    }


    /**
     * Only releases the camera; the following surfaceChanged reopens it and recomputes the size
     * and orientation for the new layout.
     */
    public void handleOrientationChange() {
        KonyApplication.getKonyLoggerInstance().log(0, logTag, "handleOrientationChange is called");
        releaseResource();
    }

    public void releaseResource() {
        KonyApplication.getKonyLoggerInstance().log(0, logTag, "releaseCameraResource() called ");

        if (camera != null) {
            if (previewing) {
                camera.stopPreview();
                previewing = false;
            }
            // Detaches the frame callback before release.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }

        // Zero sizes mark that no surface size is known until the next surfaceChanged.
        surfaceWidth = 0;
        surfaceHeight = 0;
    }

    /**
     * Lifecycle teardown uses the same release path as surface destruction.
     */
    @Override
    public void cleanup() {
        releaseResource();
    }

    @Override
    public String getKonyWidgetType() {
        // Fixed type string that identifies this widget through the WidgetLifecycle interface.
        return "KonyZenlaRen";
    }
}
