package androidx.camera.core;

/**
 * Stand-in for CameraX's UseCase (CameraX is not served): what a camera provider binds.
 */
public abstract class UseCase {
}
