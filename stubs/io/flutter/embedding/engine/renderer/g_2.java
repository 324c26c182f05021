// Stand-in for the Flutter engine (which can't run here): one registered SurfaceTexture.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;

public class g_2 implements io.flutter.view.o_2 {
    private final j_2 renderer;
    public final long a;
    public final SurfaceTextureWrapper b;

    public g_2(j_2 renderer, long id, SurfaceTexture surfaceTexture) {
        this.renderer = renderer;
        this.a = id;
        this.b = new SurfaceTextureWrapper(surfaceTexture);
    }

    /** Unregisters the texture and releases its SurfaceTexture. */
    public void release() {
        renderer.a.unregisterTexture(a);
        b.surfaceTexture().release();
    }
}
