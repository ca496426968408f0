/*
 * Checks reminders set through the bridge and fired through AlarmManager: the daily hymn, the
 * Sabbath start taken from sunset, and the devotional fetched from a URL. It also covers immediate
 * notifications, the diagnostic JSON and rescheduling at boot. Each alarm is fired by sending its
 * stored PendingIntent and draining the main looper, and the resulting notification is read by id:
 * 1 daily hymn, 2 Sabbath, 3 devotional, 9 immediate. Schedule state lives in Agenda's shared
 * preferences, which the tests read for sab_inicio and prox_3.
 */
package com.nordaren.hinarios;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Lembretes pela ponte e pelos alarmes. */
@RunWith(RobolectricTestRunner.class)
public class LembretesTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAlarmManager alarmes = shadowOf(app.getSystemService(AlarmManager.class));
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    final SharedPreferences prefs = Agenda.prefs(app);

    /** O AlarmManager entrega o PendingIntent que guarda. */
    static void disparar(ShadowAlarmManager.ScheduledAlarm alarme) throws Exception {
        // send() delivers the broadcast, but the receiver runs only when the main looper is idled.
        alarme.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String rota(Notification n) {
        // Reads the route extra from the intent saved in the notification's content PendingIntent,
        // that is, where a tap would lead.
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("rota");
    }

    /** Próxima ocorrência de h:m a mais de 5 s de agora. */
    static long proxima(int h, int m) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Example: at 10:00:03, asking for 10:00 gives today's 10:00, which is not more than 5 s
        // ahead, so a day is added; the margin absorbs time passing between scheduling and this
        // call.
        if (c.getTimeInMillis() <= System.currentTimeMillis() + 5000) c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    @Test public void hinoDoDia() throws Exception {
        MainActivity.Ponte p = AppTest.ponte(AppTest.abrir(null).get());
        Calendar daqui = Calendar.getInstance();
        // Two hours ahead puts the first trigger today or, near midnight, tomorrow; proxima gives
        // the same answer either way.
        daqui.add(Calendar.HOUR_OF_DAY, 2);
        int h = daqui.get(Calendar.HOUR_OF_DAY), m = daqui.get(Calendar.MINUTE);
        p.agendarLembrete(h, m, "Hino do dia", "Cante connosco");
        ShadowAlarmManager.ScheduledAlarm a = alarmes.peekNextScheduledAlarm();
        assertEquals(proxima(h, m), a.getTriggerAtMs());

        disparar(a);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Hino do dia", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Cante connosco", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("#/dia", rota(n));
        // One alarm remains after firing, because the reminder is scheduled again for the next
        // day.
        assertEquals(1, alarmes.getScheduledAlarms().size());

        p.cancelarLembrete();
        assertTrue(alarmes.getScheduledAlarms().isEmpty());
        // Cancelling clears both the alarm and the on1 flag that diagnostico reports.
        assertFalse(new JSONObject(p.diagnostico()).getBoolean("on1"));
    }

    @Test public void horaQueJaPassouFicaParaAmanha() {
        Calendar agora = Calendar.getInstance();
        // The current minute has already begun, so its time is behind now and the trigger must
        // fall on the next calendar day.
        Agenda.guardarLembrete(app, agora.get(Calendar.HOUR_OF_DAY), agora.get(Calendar.MINUTE), "t", "x");
        Calendar alvo = Calendar.getInstance();
        alvo.setTimeInMillis(alarmes.peekNextScheduledAlarm().getTriggerAtMs());
        agora.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(agora.get(Calendar.DAY_OF_YEAR), alvo.get(Calendar.DAY_OF_YEAR));
    }

    @Test public void inicioDoSabado() throws Exception {
        MainActivity.Ponte p = AppTest.ponte(AppTest.abrir(null).get());
        long antes = System.currentTimeMillis();
        p.agendarSabado(-8.84, 13.23, 30, "O Sábado começa às {h}", "Prepare o coração");
        long inicio = prefs.getLong("sab_inicio", 0);
        long esperado = Sol.proximoInicioSabado((float) -8.84, (float) 13.23, antes);
        // The expected start is rebuilt the same way: if the alarm 30 minutes before sunset would
        // be within 5 s of now, the search restarts one hour after that start, reaching the
        // following Friday.
        if (esperado - 30 * 60_000L <= antes + 5000) esperado = Sol.proximoInicioSabado((float) -8.84, (float) 13.23, esperado + 3_600_000L);
        assertEquals(esperado, inicio);
        ShadowAlarmManager.ScheduledAlarm a = alarmes.peekNextScheduledAlarm();
        // The alarm fires at the start minus the 30-minute lead.
        assertEquals(inicio - 30 * 60_000L, a.getTriggerAtMs());

        disparar(a);
        Notification n = shadowOf(nm).getNotification(2);
        // {h} in the title is replaced with the start time as Sol.formatar writes it.
        assertEquals("O Sábado começa às " + Sol.formatar(inicio), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Prepare o coração", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("#/sabado", rota(n));
        assertEquals(1, alarmes.getScheduledAlarms().size());

        p.cancelarSabado();
        assertTrue(alarmes.getScheduledAlarms().isEmpty());
    }

    /** Dispara o alarme do devocional e espera pela thread do recetor (que remarca no fim). */
    void dispararDevocional() throws Exception {
        // Clearing notification 3 and prox_3 first lets the test see only what this firing
        // produced.
        nm.cancel(3);
        prefs.edit().remove("prox_3").commit();
        disparar(alarmes.peekNextScheduledAlarm());
        // The receiver works on another thread and writes prox_3 when it reschedules, so this
        // polls up to 200 times 50 ms, 10 s, for it.
        for (int i = 0; i < 200 && !prefs.contains("prox_3"); i++) Thread.sleep(50);
        assertTrue(prefs.contains("prox_3"));
    }

    static String devocional(int id, String versiculo, String conteudo) {
        // Values are pasted into the JSON without escaping, so they must not contain quotes or
        // backslashes.
        return "{\"devocional\":{\"id\":" + id + ",\"titulo\":\"Fé\",\"versiculo\":\"" + versiculo
                + "\",\"referencia\":\"Romanos 1:17\",\"conteudo\":\"" + conteudo + "\"}}";
    }

    @Test public void devocionalDoServidor() throws Exception {
        // A one-element array lets the server lambda read a response the test changes later.
        final String[] resposta = {devocional(7, "O justo viverá pela fé", "")};
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", t -> {
            byte[] b = resposta[0].getBytes(StandardCharsets.UTF_8);
            t.sendResponseHeaders(200, b.length);
            t.getResponseBody().write(b);
            t.close();
        });
        s.start();
        try {
            MainActivity.Ponte p = AppTest.ponte(AppTest.abrir(null).get());
            p.agendarDevocional(6, 0, "Devocional do dia", "Leia hoje",
                    "http://127.0.0.1:" + s.getAddress().getPort() + "/devocional");
            assertEquals(proxima(6, 0), alarmes.peekNextScheduledAlarm().getTriggerAtMs());

            dispararDevocional();
            Notification n = shadowOf(nm).getNotification(3);
            // The title joins the configured title and the devotional's title; the text is the
            // quoted verse and its reference.
            assertEquals("Devocional do dia: Fé", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("“O justo viverá pela fé” — Romanos 1:17", n.extras.getString(Notification.EXTRA_TEXT));
            assertEquals("#/devocional", rota(n));
            assertEquals(proxima(6, 0), alarmes.peekNextScheduledAlarm().getTriggerAtMs());

            dispararDevocional();                 // o mesmo id: nada de novo
            assertNull(shadowOf(nm).getNotification(3));

            String longo = "Palavra   viva ".repeat(20);
            resposta[0] = devocional(8, "", longo);
            dispararDevocional();
            // With an empty verse the text is the content with whitespace runs collapsed, trimmed,
            // cut at 140 characters and ended with …; the 300-character input collapses to 259, so
            // it is cut.
            String curto = longo.replaceAll("\\s+", " ").trim().substring(0, 140) + "…";
            assertEquals(curto, shadowOf(nm).getNotification(3).extras.getString(Notification.EXTRA_TEXT));

            p.cancelarDevocional();
            assertTrue(alarmes.getScheduledAlarms().isEmpty());
        } finally {
            s.stop(0);
        }
    }

    @Test public void devocionalSemServidorUmaVezPorDia() throws Exception {
        // Port 1 refuses the connection, so the notification falls back to the configured title
        // and text; a second firing the same day posts nothing.
        AppTest.ponte(AppTest.abrir(null).get()).agendarDevocional(6, 0, "Devocional", "Leia hoje", "http://127.0.0.1:1/");
        dispararDevocional();
        Notification n = shadowOf(nm).getNotification(3);
        assertEquals("Devocional", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Leia hoje", n.extras.getString(Notification.EXTRA_TEXT));
        dispararDevocional();
        assertNull(shadowOf(nm).getNotification(3));
    }

    @Test public void notificarAgoraEDiagnostico() throws Exception {
        MainActivity.Ponte p = AppTest.ponte(AppTest.abrir(null).get());
        p.notificarAgora("Ensaio", "Hoje às 19h", "#/hino/1/2");
        Notification n = shadowOf(nm).getNotification(9);
        assertEquals("Ensaio", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("#/hino/1/2", rota(n));

        p.agendarLembrete(7, 0, "t", "x");
        JSONObject d = new JSONObject(p.diagnostico());
        for (String k : new String[]{"sdk", "fabricante", "notif", "canal", "exato", "bateria",
                "prox1", "prox2", "prox3", "on1", "on2", "on3"}) assertTrue(k, d.has(k));
        // The diagnostic reports SDK 35, the level these tests run at, and prox1 equals the next
        // trigger of the reminder just set.
        assertEquals(35, d.getInt("sdk"));
        assertEquals(proxima(7, 0), d.getLong("prox1"));
        assertTrue(d.getBoolean("on1"));
        // on2 is false because no Sabbath reminder was set in this test.
        assertFalse(d.getBoolean("on2"));
    }

    @Test public void reinicioRemarcaSoOsLigados() {
        Agenda.guardarLembrete(app, 7, 0, "t", "x");
        Agenda.guardarSabado(app, -8.84, 13.23, 30, "t", "x");
        Agenda.guardarDevocional(app, 6, 0, "", "t", "x");
        // The Sabbath reminder is saved and then cancelled, so only the daily and devotional
        // reminders stay on.
        Agenda.cancelarSabado(app);
        // Removing every alarm from AlarmManager leaves the preferences intact, so only the boot
        // receiver can bring them back.
        for (ShadowAlarmManager.ScheduledAlarm a : alarmes.getScheduledAlarms()) {
            app.getSystemService(AlarmManager.class).cancel(a.operation);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowAlarmManager.ScheduledAlarm> marcados = alarmes.getScheduledAlarms();
        // Boot reschedules exactly the two reminders still on, recognised by their intent actions.
        assertEquals(2, marcados.size());
        for (ShadowAlarmManager.ScheduledAlarm a : marcados) {
            String acao = shadowOf(a.operation).getSavedIntent().getAction();
            assertTrue(acao, acao.equals(Agenda.ACAO_DIA) || acao.equals(Agenda.ACAO_DEV));
        }
    }
}
