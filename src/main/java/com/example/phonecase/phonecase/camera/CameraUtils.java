/*
 * Shows the back camera in previewView and binds a preview and an image-capture use case to the
 * activity's lifecycle. It reuses a provider when one is given and otherwise waits for the future.
 */
package com.example.phonecase.phonecase.camera;

import android.util.Log;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import com.example.phonecase.phonecase.MainActivity;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

public class CameraUtils {


    public static void openCamera(MainActivity mainActivity,
                                  ListenableFuture<ProcessCameraProvider> cameraProviderFuture,
                                  PreviewView previewView,
                                  ProcessCameraProvider cameraProvider
    ) {
        ProcessCameraProvider provider = null;
        try {
            // A provider that is passed in is cleared of its earlier use cases first, so only the
            // ones bound below stay active.
            if (cameraProvider != null) {
                //解绑所有事例
                cameraProvider.unbindAll();
                provider = cameraProvider;
            } else {
                // get() blocks until the provider is ready. A failure or interrupt lands in the
                // catches below, and nothing is bound.
                provider = cameraProviderFuture.get();
            }
            Preview preview = new Preview.Builder().build();
            previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
            preview.setSurfaceProvider(previewView.getSurfaceProvider());

            provider.bindToLifecycle(mainActivity,
                    CameraSelector.DEFAULT_BACK_CAMERA, preview, new ImageCapture.Builder().build());
            Log.e("camera","openCamera");
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
