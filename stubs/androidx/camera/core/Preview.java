package androidx.camera.core;

/**
 * Stand-in for CameraX's Preview (not served): tells its surface provider when it is bound to a
 * camera and when that ends; no frames are produced.
 */
public final class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public interface SurfaceProvider {
        /**
         * Called with true when the preview is bound to a camera, false when it is unbound.
         */
        void onSurfaceRequested(boolean active);
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
