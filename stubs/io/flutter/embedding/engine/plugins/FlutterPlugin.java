// Stand-in for the Flutter engine (which can't run here): what the host creates and attaches.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {
    /**
     * Flutter's own method takes one FlutterPluginBinding instead.
     */
    void onAttachedToEngine(Context context, BinaryMessenger messenger, FlutterRenderer renderer);

    void onDetachedFromEngine();
}
