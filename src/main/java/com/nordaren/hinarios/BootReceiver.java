package com.nordaren.hinarios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Após reiniciar o telemóvel os alarmes desaparecem — volta a marcá-los. */
public class BootReceiver extends BroadcastReceiver {
    /**
     * Each call returns early when its reminder is switched off.
     */
    @Override public void onReceive(Context ctx, Intent it) {
        Agenda.agendarDia(ctx);
        Agenda.agendarSabado(ctx);
        Agenda.agendarDev(ctx);
    }
}
