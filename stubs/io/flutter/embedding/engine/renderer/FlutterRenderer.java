// Stand-in for the Flutter engine (which can't run here): the renderer, its texture registry.
package io.flutter.embedding.engine.renderer;

import io.flutter.view.TextureRegistry;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class FlutterRenderer {
    /** The engine's side: the textures it draws from, by id. */
    public static class Engine {
        /**
         * A plain map here; Flutter registers textures with the native engine instead.
         */
        public final Map<Long, SurfaceTextureWrapper> textures = new HashMap<>();

        public void registerTexture(long id, SurfaceTextureWrapper texture) {
            textures.put(id, texture);
        }

        public void unregisterTexture(long id) {
            textures.remove(id);
        }
    }

    public final Engine engine = new Engine();
    public final AtomicLong nextTextureId = new AtomicLong();
    public final HashSet<WeakReference<TextureRegistry.OnTrimMemoryListener>> onTrimMemoryListeners =
            new HashSet<>();
}
