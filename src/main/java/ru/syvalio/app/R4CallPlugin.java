/*
 * Lets the web side run a voice call: start, update and stop send explicit intents to CallService,
 * speaker calls CallService directly, and load installs a static listener that turns notification
 * button actions into "action" events. That listener is shared process-wide with CallService and
 * stays set only from load until handleOnDestroy.
 */
package ru.syvalio.app;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Голосовой звонок для web-стороны: запускает и останавливает CallService,
 * переключает динамик и передаёт нажатия кнопок уведомления событием «action».
 */
@CapacitorPlugin(name = "R4Call")
public class R4CallPlugin extends Plugin {

    @Override
    public void load() {
        // The field is static, so the instance that loaded last gets the actions. Each action
        // string, such as "mute" or "leave", is passed on unchanged.
        CallService.listener = action -> {
            JSObject data = new JSObject();
            data.put("action", action);
            notifyListeners("action", data);
        };
    }

    @Override
    protected void handleOnDestroy() {
        // Без web-стороны «Выйти» в шторке завершает звонок сам.
        CallService.listener = null;
    }

    @PluginMethod
    public void start(PluginCall call) {
        send(call, new Intent(CallService.ACT_START).putExtra("title", call.getString("title")));
    }

    @PluginMethod
    public void update(PluginCall call) {
        // getBoolean yields null when muted is missing or is not a JSON boolean, so
        // {"muted":"yes"} is rejected as well.
        Boolean muted = call.getBoolean("muted");
        if (muted == null) {
            call.reject("Не указан muted");
            return;
        }
        send(call, new Intent(CallService.ACT_UPDATE).putExtra("muted", muted.booleanValue()));
    }

    @PluginMethod
    public void stop(PluginCall call) {
        send(call, new Intent(CallService.ACT_STOP));
    }

    @PluginMethod
    public void speaker(PluginCall call) {
        Boolean on = call.getBoolean("on");
        if (on == null) {
            call.reject("Не указан on");
            return;
        }
        JSObject result = new JSObject();
        // Replies with what setSpeaker returns rather than echoing the requested value.
        result.put("on", CallService.setSpeaker(getContext(), on));
        call.resolve(result);
    }

    private void send(PluginCall call, Intent intent) {
        // Android refuses implicit service intents, so the target class is set here.
        intent.setClass(getContext(), CallService.class);
        try {
            // Только START переводит сервис в foreground; остальные действия — обычный запуск.
            if (CallService.ACT_START.equals(intent.getAction())) {
                ContextCompat.startForegroundService(getContext(), intent);
            } else {
                getContext().startService(intent);
            }
            call.resolve();
        } catch (RuntimeException e) {
            call.reject("Сервис звонка недоступен");
        }
    }
}
