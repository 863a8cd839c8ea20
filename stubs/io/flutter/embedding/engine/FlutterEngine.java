// Stand-in for the Flutter engine: holds the Dart side (DartExecutor) and attaches plugins to it.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;

public class FlutterEngine {
    private final Context context;
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {
        this.context = context;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    /**
     * Keeps no plugins, so re-adding attaches again; Flutter skips an already-added plugin class.
     */
    public PluginRegistry getPlugins() {
        return plugin -> plugin.onAttachedToEngine(
                new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor));
    }
}
