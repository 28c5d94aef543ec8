/*
 * Exposes session data to the Flutter side over a method channel. Attaching to the engine
 * registers this object as the handler and builds a SessionDataResolver from the application
 * context, so attach must come first because both lateinit fields are set there.
 */
package app.migration

import android.app.Application
import f.p.session.resolver.SessionDataResolver
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MigrationPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var sessionDataResolver: SessionDataResolver

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.melvato.plugins/horizon_platform_migration")
        channel.setMethodCallHandler(this)

        sessionDataResolver = SessionDataResolver(flutterPluginBinding.applicationContext as Application)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

        when(call.method) {
            "getMigrationData" -> {
                // An empty resolve() result is turned into null, so the Dart caller receives null
                // rather than an empty value; any other method name is answered as not
                // implemented.
                val data = sessionDataResolver.resolve().run { takeIf { it.isNotEmpty() } }
                result.success(data)
            }
            else -> result.notImplemented()
        }
    }
}
