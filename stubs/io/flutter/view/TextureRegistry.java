// Stand-in for the Flutter engine (which can't run here): the texture registry's types.
package io.flutter.view;

/**
 * Registry declares no methods and its listener is empty, unlike Flutter's, whose
 * OnTrimMemoryListener declares onTrimMemory.
 */
public interface TextureRegistry {
    /** A texture entry that the renderer tracks for memory trims; nothing here trims memory. */
    interface OnTrimMemoryListener {
    }
}
