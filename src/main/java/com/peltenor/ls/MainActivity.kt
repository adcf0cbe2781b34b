/*
 * Registers two method channels on the engine's binary messenger when Flutter configures the
 * engine. Reminder calls are passed whole, with method name, arguments and result, to one
 * DailyReminderNativeScheduler. Autostart calls are answered inline by method name.
 */
package com.peltenor.ls

import app.autostart.AutoStartSettingsLauncher
import app.autostart.DailyReminderNativeScheduler
import app.autostart.PermissionChecker
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * 应用入口：把原生提醒调度器、自启动设置和权限状态交给 Flutter 侧的 MethodChannel。
 */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        // Built once here and captured by the handler, so every reminder call on this engine goes
        // to the same scheduler.
        val scheduler = DailyReminderNativeScheduler(this)
        MethodChannel(messenger, DailyReminderNativeScheduler.CHANNEL).setMethodCallHandler { call, result ->
            scheduler.handleMethodCall(call.method, call.arguments, result)
        }

        // An unknown method name answers notImplemented rather than an error.
        MethodChannel(messenger, AUTOSTART_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "openAutoStartSettings" -> result.success(AutoStartSettingsLauncher.INSTANCE.openAutoStartSettings(this))
                "getPermissionStatus" -> result.success(PermissionChecker.INSTANCE.getPermissionStatus(this))
                else -> result.notImplemented()
            }
        }
    }

    companion object {
        const val AUTOSTART_CHANNEL = "com.peltenor.ls/autostart"
    }
}
