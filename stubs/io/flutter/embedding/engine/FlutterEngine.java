/*
 * Stand-in for the Flutter embedding: an engine with its messenger, its plug-ins and its platform
 * views. Plug-ins added while an activity is attached are attached to it at once, as the engine does.
 */
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final Plugins plugins;

    public FlutterEngine(Context context) {
        final Context applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        plugins = new Plugins(new FlutterPlugin.FlutterPluginBinding(applicationContext, this, dartExecutor, platformViewRegistry,
                new FlutterPlugin.FlutterAssets() {
                    @Override
                    public String getAssetFilePathByName(String assetFileName) {
                        return "flutter_assets/" + assetFileName;
                    }
                }));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViewRegistry;
    }

    public void attachToActivity(Activity activity) {
        plugins.attachToActivity(activity);
    }

    public void detachFromActivity() {
        plugins.detachFromActivity();
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return plugins.onActivityResult(requestCode, resultCode, data);
    }

    public void destroy() {
        plugins.detachFromActivity();
        plugins.removeAll();
    }

    private static final class Plugins implements PluginRegistry {
        private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
        private final FlutterPlugin.FlutterPluginBinding binding;
        private final List<io.flutter.plugin.common.PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();
        private Activity activity;
        private final ActivityPluginBinding activityBinding = new ActivityPluginBinding() {
            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            public void addActivityResultListener(io.flutter.plugin.common.PluginRegistry.ActivityResultListener listener) {
                resultListeners.add(listener);
            }

            @Override
            public void removeActivityResultListener(io.flutter.plugin.common.PluginRegistry.ActivityResultListener listener) {
                resultListeners.remove(listener);
            }
        };

        Plugins(FlutterPlugin.FlutterPluginBinding binding) {
            this.binding = binding;
        }

        @Override
        public void add(FlutterPlugin plugin) {
            if (has(plugin.getClass())) {
                return;
            }
            plugins.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(binding);
            if (activity != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }

        @Override
        public boolean has(Class<? extends FlutterPlugin> pluginClass) {
            return plugins.containsKey(pluginClass);
        }

        @Override
        public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
            return plugins.get(pluginClass);
        }

        @Override
        public void remove(Class<? extends FlutterPlugin> pluginClass) {
            FlutterPlugin plugin = plugins.remove(pluginClass);
            if (plugin == null) {
                return;
            }
            if (activity != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(binding);
        }

        @Override
        public void removeAll() {
            for (Class<? extends FlutterPlugin> pluginClass : new ArrayList<>(plugins.keySet())) {
                remove(pluginClass);
            }
        }

        void attachToActivity(Activity newActivity) {
            detachFromActivity();
            activity = newActivity;
            for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
                }
            }
        }

        void detachFromActivity() {
            if (activity == null) {
                return;
            }
            for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
            }
            activity = null;
            resultListeners.clear();
        }

        boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            boolean handled = false;
            for (io.flutter.plugin.common.PluginRegistry.ActivityResultListener listener : new ArrayList<>(resultListeners)) {
                handled = listener.onActivityResult(requestCode, resultCode, data) || handled;
            }
            return handled;
        }
    }
}
