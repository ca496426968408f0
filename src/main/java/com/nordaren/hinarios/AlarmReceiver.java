/*
 * Handles the three reminder alarms: it posts the matching notification from the saved texts, then
 * schedules the next occurrence, since each alarm fires once. The hymn and Sabbath work runs
 * directly in onReceive. The devotional work runs on a new thread under goAsync because it may
 * wait on the network. Unrecognized actions are ignored.
 */
package com.nordaren.hinarios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Recebe o disparo do AlarmManager: monta a notificação e remarca o seguinte.
 * goAsync() para poder consultar a rede (Devocional) sem bloquear o recetor.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent it) {
        final String acao = it.getAction();
        final SharedPreferences p = Agenda.prefs(ctx);
        if (Agenda.ACAO_DIA.equals(acao)) {
            Agenda.notificar(ctx, 1,
                    p.getString("dia_titulo", "Hino do dia"),
                    p.getString("dia_texto", "Abra a aplicação e cante connosco."),
                    "#/dia");
            Agenda.agendarDia(ctx);
        } else if (Agenda.ACAO_SABADO.equals(acao)) {
            long inicio = p.getLong("sab_inicio", 0);
            // With no saved start (0), the {h} placeholder is replaced by an empty string.
            String hora = inicio > 0 ? Sol.formatar(inicio) : "";
            String tpl = p.getString("sab_titulo", "O Sábado começa às {h}");
            Agenda.notificar(ctx, 2, tpl.replace("{h}", hora),
                    p.getString("sab_texto", ""),
                    "#/sabado");
            Agenda.agendarSabado(ctx);
        } else if (Agenda.ACAO_DEV.equals(acao)) {
            final Context app = ctx.getApplicationContext();
            final PendingResult pr = goAsync(); // mantém o recetor vivo p/ a rede
            new Thread(new Runnable() {
                @Override public void run() {
                    // Separate catches keep a failed fetch from skipping the reschedule, and
                    // finish() is reached in every case, so the broadcast is always released.
                    try { Agenda.avisarDevocional(app); } catch (Throwable ignored) { }
                    try { Agenda.agendarDev(app); } catch (Throwable ignored) { }
                    pr.finish();
                }
            }).start();
        }
    }
}
