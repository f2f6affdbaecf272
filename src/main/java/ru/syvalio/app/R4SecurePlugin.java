/*
 * Toggles FLAG_SECURE on the activity window from the boolean option on, rejecting the call when
 * on is missing or not a boolean.
 */
package ru.syvalio.app;

import android.view.Window;
import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Защита экрана: без скриншотов и превью в списке недавних приложений. */
@CapacitorPlugin(name = "R4Secure")
public class R4SecurePlugin extends Plugin {

    @PluginMethod
    public void set(PluginCall call) {
        Boolean on = call.getBoolean("on");
        if (on == null) {
            call.reject("Не указан on");
            return;
        }
        // Window flags are changed on the UI thread, and the call resolves only after the change,
        // so the web side sees it already in effect.
        getActivity().runOnUiThread(() -> {
            Window window = getActivity().getWindow();
            if (on) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            call.resolve();
        });
    }
}
