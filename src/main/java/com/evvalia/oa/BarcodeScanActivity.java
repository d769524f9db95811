/*
 * Runs a camera preview and hands each preview frame to a ZXing reader until a code is read, then
 * returns that code to the caller. The camera is opened in onResume or after the permission is
 * granted, and released in onPause. The preview starts only once both the camera and the surface
 * exist. Each frame is decoded as it comes and, failing that, turned a quarter first. The finished
 * flag is shared by the success and failure paths, so no late frame or later resume acts after a
 * result has been set.
 */
package com.evvalia.oa;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

/**
 * 扫码页：相机预览帧（NV21）交给 ZXing 识别，识别到即带 code 返回 RESULT_OK；
 * 返回键为 RESULT_CANCELED；没有相机或未授权时带 error 返回。
 */
public class BarcodeScanActivity extends AppCompatActivity
        implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * The caller reads EXTRA_CODE with RESULT_OK, or EXTRA_ERROR with RESULT_CANCELED from fail; a
     * plain back press carries neither.
     */
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_ERROR = "error";
    private static final int REQ_CAMERA = 1;

    /**
     * One reader serves every frame; decode resets it after each attempt, found or not.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceHolder holder;
    /**
     * Set and cleared by the surface callbacks; openCamera checks it, and surfaceCreated checks
     * camera, so startPreview runs from whichever side comes second.
     */
    private boolean surfaceReady;
    private Camera camera;
    /**
     * The preview size is read once when the camera opens; onPreviewFrame uses it to bound the
     * frame and to size the turned copy.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * Set before any result is set; it stops openCamera and onPreviewFrame, so there is never a
     * second result or a second finish.
     */
    private boolean finished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_scan);
        holder = ((SurfaceView) findViewById(R.id.previewView)).getHolder();
        holder.addCallback(this);
        // onResume also runs after the permission dialog, so openCamera may be called from both
        // places; its camera != null check keeps it to a single open.
        if (!hasCameraPermission()) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasCameraPermission()) openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released on every pause and opened again by onResume.
        releaseCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_CAMERA) return;
        // An empty grantResults, as when the request was interrupted, counts as a denial and ends
        // the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            fail("未授予相机权限，无法扫码");
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void openCamera() {
        // Stops a second open when both onResume and the permission result call this, and any
        // reopening after a result was set.
        if (camera != null || finished) return;
        if (Camera.getNumberOfCameras() == 0) {
            fail("未找到相机");
            return;
        }
        try {
            // Camera.open() without an argument gives the first back-facing camera or null, so a
            // null and an exception end in the same failure.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            fail("无法打开相机");
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        // This turns only what is drawn on the surface; the bytes passed to onPreviewFrame stay in
        // sensor orientation.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        // The preview starts once both the camera and the surface are there, whichever comes last.
        if (surfaceReady) startPreview();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            fail("无法打开相机");
        }
    }

    private void releaseCamera() {
        if (camera == null) return;
        // The callback is removed before stopping so that no frame reaches a released camera;
        // camera goes back to null so the next openCamera proceeds.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder h) {
        surfaceReady = true;
        if (camera != null) startPreview();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder h, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder h) {
        // Only the flag is cleared, so after this a camera that opens waits for surfaceCreated
        // before previewing.
        surfaceReady = false;
    }

    /**
     * The frame is in the sensor's landscape orientation while the screen is portrait, so a frame
     * without a code is read once more turned a quarter, as the user sees it.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // An NV21 frame holds width*height luminance bytes before the chroma, so a shorter buffer
        // cannot hold the plane that decode reads.
        if (finished || data == null || data.length < frameWidth * frameHeight) return;
        String code = decode(data, frameWidth, frameHeight);
        // The turned plane has swapped sides: a 640x480 frame is read as 480 wide and 640 high.
        if (code == null) code = decode(rotate(data, frameWidth, frameHeight), frameHeight, frameWidth);
        if (code == null) return;
        // Set before finish so that frames already queued before the callback is removed are
        // dropped.
        finished = true;
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_CODE, code));
        finish();
    }

    /** Reads the luminance plane (the first width*height bytes of NV21). */
    private String decode(byte[] luminance, int width, int height) {
        try {
            // The crop is the whole frame from (0, 0) with no mirroring; only the first
            // width*height bytes are read and the chroma is ignored.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false))))
                    .getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // The reset runs in finally so that each attempt starts from a fresh reader, whether
            // it found a code or threw.
            reader.reset();
        }
    }

    /** The luminance plane turned a quarter clockwise. */
    private static byte[] rotate(byte[] data, int width, int height) {
        byte[] out = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Source pixel (x, y) lands in row x, column height-1-y of a height-wide image;
                // with width 4 and height 2, (0,0) goes to index 1 and (3,1) goes to index 6.
                out[x * height + height - 1 - y] = data[y * width + x];
            }
        }
        return out;
    }

    private void fail(String message) {
        // The flag is set first so that openCamera and onPreviewFrame stop; the caller tells this
        // apart from a back press by EXTRA_ERROR.
        finished = true;
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_ERROR, message));
        finish();
    }
}
