package androidx.camera.core;

/**
 * Stand-in for CameraX's ImageCapture (not served): a use case that can be bound; it takes no
 * pictures.
 */
public final class ImageCapture extends UseCase {
    private ImageCapture() {
    }

    public static final class Builder {
        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
