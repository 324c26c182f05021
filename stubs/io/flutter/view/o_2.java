// Stand-in for the Flutter engine (which can't run here): a texture entry that the renderer
// tracks for memory trims; nothing here trims memory.
package io.flutter.view;

public interface o_2 {
}
