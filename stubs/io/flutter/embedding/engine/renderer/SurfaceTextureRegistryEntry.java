// Stand-in for the Flutter engine (which can't run here): one registered SurfaceTexture.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;

import io.flutter.view.TextureRegistry;

public class SurfaceTextureRegistryEntry implements TextureRegistry.OnTrimMemoryListener {
    private final FlutterRenderer renderer;
    public final long id;
    public final SurfaceTextureWrapper textureWrapper;

    public SurfaceTextureRegistryEntry(FlutterRenderer renderer, long id, SurfaceTexture surfaceTexture) {
        this.renderer = renderer;
        this.id = id;
        this.textureWrapper = new SurfaceTextureWrapper(surfaceTexture);
    }

    /** Unregisters the texture and releases its SurfaceTexture. */
    public void release() {
        // No released flag here: repeat calls redo both steps, unlike Flutter, which returns
        // early.
        renderer.engine.unregisterTexture(id);
        textureWrapper.surfaceTexture().release();
    }
}
