package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for CameraX's ProcessCameraProvider (not served; there is no camera device here): keeps
 * the use cases bound to a lifecycle owner, tells a bound Preview's surface provider, and unbinds
 * everything when the owner is destroyed.
 */
public final class ProcessCameraProvider {
    // One provider per process, as CameraX has.
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private final List<UseCase> bound = new ArrayList<>();
    private LifecycleOwner owner;

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    /**
     * The selector is ignored and a bound Preview is signalled at once, whatever the lifecycle
     * state; CameraX picks a camera with the selector and runs use cases only while the owner is
     * started.
     */
    public void bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector selector, UseCase... useCases) {
        if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to bind to a destroyed lifecycle");
        }
        if (owner != lifecycleOwner) {
            lifecycleOwner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    unbindAll();
                }
            });
        }
        owner = lifecycleOwner;
        for (UseCase useCase : useCases) {
            bound.add(useCase);
            notifyPreview(useCase, true);
        }
    }

    public void unbindAll() {
        for (UseCase useCase : bound) {
            notifyPreview(useCase, false);
        }
        bound.clear();
    }

    public List<UseCase> getBoundUseCases() {
        return new ArrayList<>(bound);
    }

    public LifecycleOwner getLifecycleOwner() {
        return owner;
    }

    private static void notifyPreview(UseCase useCase, boolean active) {
        if (useCase instanceof Preview && ((Preview) useCase).getSurfaceProvider() != null) {
            ((Preview) useCase).getSurfaceProvider().onSurfaceRequested(active);
        }
    }
}
