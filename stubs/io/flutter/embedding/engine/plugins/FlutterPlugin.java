// Stand-in for the Flutter engine (which can't run here): what the host creates and attaches.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.embedding.engine.renderer.j_2;

import s1.f_2;

public interface FlutterPlugin {
    void onAttachedToEngine(Context context, f_2 messenger, j_2 renderer);

    void onDetachedFromEngine();
}
