/*
 * Keeps three reminders (hymn of the day, start of the Sabbath, daily devotional) as settings in
 * one SharedPreferences file. It turns each reminder into a single AlarmManager alarm and builds
 * the notification shown when that alarm fires. Each reminder has a save method that stores
 * settings and then schedules, a cancel method that clears its flag and alarm, and a schedule
 * method that does nothing while its flag is off. Request code 1, 2 or 3 ties together a
 * reminder's PendingIntent, its prox_ key and its notification id. Alarms fire once, so
 * AlarmReceiver calls the matching schedule method after each one.
 */
package com.nordaren.hinarios;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Guarda os avisos em SharedPreferences, agenda-os com o AlarmManager e monta a
 * notificação. Chamado pela app, pelo AlarmReceiver e pelo BootReceiver.
 */
final class Agenda {
    /**
     * Channel id used both to create the channel and to post to it on API 26 and above.
     */
    static final String CANAL = "ra_lembretes";
    /**
     * Intent actions that AlarmReceiver compares against to tell which reminder fired.
     */
    static final String ACAO_DIA = "com.nordaren.hinarios.LEMBRETE_DIA";
    static final String ACAO_SABADO = "com.nordaren.hinarios.LEMBRETE_SABADO";
    static final String ACAO_DEV = "com.nordaren.hinarios.LEMBRETE_DEVOCIONAL";

    /**
     * All reminder settings, prox_ times and last-notified markers live in this one private file.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("agenda", Context.MODE_PRIVATE);
    }

    static void criarCanal(Context c) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager)
                    c.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when missing, so an existing channel keeps its settings,
            // and the name and importance given here apply only on first creation.
            if (nm.getNotificationChannel(CANAL) == null) {
                NotificationChannel ch = new NotificationChannel(CANAL, "Lembretes",
                        NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription("Hino do dia e início do Sábado");
                nm.createNotificationChannel(ch);
            }
        }
    }

    private static PendingIntent pi(Context c, String acao, int cod) {
        // The same receiver, action and request code yield a matching PendingIntent, which is how
        // marcar and the cancel methods reach the alarm set earlier.
        Intent i = new Intent(c, AlarmReceiver.class).setAction(acao);
        return PendingIntent.getBroadcast(c, cod, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void marcar(Context c, long quando, PendingIntent it, int cod) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Cancels any earlier alarm for the same intent before the new time is set.
        am.cancel(it);
        // Below API 31 an exact alarm is always used; from 31 on, when exact alarms are not
        // allowed, an inexact alarm is set and may fire late, and both kinds still fire while the
        // device is idle.
        boolean exato = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
        if (exato) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quando, it);
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, quando, it);
        }
        // Records the trigger time as prox_1, prox_2 or prox_3; the cancel methods remove it.
        prefs(c).edit().putLong("prox_" + cod, quando).apply();
    }

    // ===== Lembrete "Hino do dia" =====
    static void guardarLembrete(Context c, int h, int m, String titulo, String texto) {
        // apply() writes to disk later but updates the in-memory values at once, so agendarDia
        // below already reads the new hour and texts.
        prefs(c).edit().putBoolean("dia_on", true)
                .putInt("hora", h).putInt("minuto", m)
                .putString("dia_titulo", titulo).putString("dia_texto", texto)
                .apply();
        agendarDia(c);
    }

    static void cancelarLembrete(Context c) {
        // Turning the flag off also makes later agendarDia calls, from the receiver or after boot,
        // return without scheduling.
        prefs(c).edit().putBoolean("dia_on", false).remove("prox_1").apply();
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(pi(c, ACAO_DIA, 1));
    }

    static void agendarDia(Context c) {
        SharedPreferences p = prefs(c);
        // Returns without an alarm when the reminder is off, which lets BootReceiver call it
        // unconditionally.
        if (!p.getBoolean("dia_on", false)) return;
        Calendar cal = Calendar.getInstance();
        // The 06:30 defaults apply only if no hour or minute was saved.
        cal.set(Calendar.HOUR_OF_DAY, p.getInt("hora", 6));
        cal.set(Calendar.MINUTE, p.getInt("minuto", 30));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // A time within 5 s of now counts as passed: with 06:30 saved, a current time of 06:29:58
        // or of 07:00 both give tomorrow at 06:30. Adding a day through Calendar rolls the month
        // and year over correctly.
        if (cal.getTimeInMillis() <= System.currentTimeMillis() + 5000) {
            cal.add(Calendar.DAY_OF_MONTH, 1);   // já passou hoje → amanhã
        }
        marcar(c, cal.getTimeInMillis(), pi(c, ACAO_DIA, 1), 1);
    }

    // ===== Lembrete "Início do Sábado" =====
    static void guardarSabado(Context c, double lat, double lng, int antes,
                              String titulo, String texto) {
        // Coordinates are stored as floats, so they keep only about seven significant digits.
        prefs(c).edit().putBoolean("sab_on", true)
                .putFloat("lat", (float) lat).putFloat("lng", (float) lng)
                .putInt("antes", antes)
                .putString("sab_titulo", titulo).putString("sab_texto", texto)
                .apply();
        agendarSabado(c);
    }

    static void cancelarSabado(Context c) {
        prefs(c).edit().putBoolean("sab_on", false).remove("prox_2").apply();
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(pi(c, ACAO_SABADO, 2));
    }

    static void agendarSabado(Context c) {
        SharedPreferences p = prefs(c);
        if (!p.getBoolean("sab_on", false)) return;
        // Fallback coordinates, used only when none were saved.
        double lat = p.getFloat("lat", -12.7761f);
        double lng = p.getFloat("lng", 15.7392f);
        // Minutes before the start, in milliseconds: the default 30 gives 1,800,000 ms.
        long antes = p.getInt("antes", 30) * 60_000L;

        long agora = System.currentTimeMillis();
        // The result is used as the start time in epoch milliseconds, and the lead time is
        // subtracted from it.
        long inicio = Sol.proximoInicioSabado(lat, lng, agora);
        if (inicio < 0) return;                                     // sem início calculável
        long alvo = inicio - antes;
        // Example: with the start at 18:00, a 30 min lead and the time now 17:45, the target 17:30
        // is behind, so the first start after inicio plus one hour is used. This also happens on
        // every reschedule made right after the alarm fires.
        if (alvo <= agora + 5000) {                                 // já tocou → o seguinte
            inicio = Sol.proximoInicioSabado(lat, lng, inicio + 3_600_000L);
            if (inicio < 0) return;
            alvo = inicio - antes;
        }
        // Saves the start itself, not the alarm time, so AlarmReceiver can put the start hour in
        // the title.
        p.edit().putLong("sab_inicio", inicio).apply();
        marcar(c, alvo, pi(c, ACAO_SABADO, 2), 2);
    }

    // ===== Lembrete "Devocional do dia" =====
    static void guardarDevocional(Context c, int h, int m, String url,
                                  String titulo, String texto) {
        // dev_url is only read later, when the alarm fires and avisarDevocional runs.
        prefs(c).edit().putBoolean("dev_on", true)
                .putInt("dev_h", h).putInt("dev_m", m)
                .putString("dev_url", url)
                .putString("dev_titulo", titulo).putString("dev_texto", texto)
                .apply();
        agendarDev(c);
    }

    static void cancelarDevocional(Context c) {
        prefs(c).edit().putBoolean("dev_on", false).remove("prox_3").apply();
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(pi(c, ACAO_DEV, 3));
    }

    /** Marca a próxima ocorrência às HH:MM. Cada disparo reagenda para amanhã. */
    static void agendarDev(Context c) {
        SharedPreferences p = prefs(c);
        if (!p.getBoolean("dev_on", false)) return;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, p.getInt("dev_h", 6));
        cal.set(Calendar.MINUTE, p.getInt("dev_m", 0));
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Same 5 s rule as agendarDia, with 06:00 as the default time.
        if (cal.getTimeInMillis() <= System.currentTimeMillis() + 5000) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        marcar(c, cal.getTimeInMillis(), pi(c, ACAO_DEV, 3), 3);
    }

    /**
     * Faz um GET rápido ao servidor e, se obtiver o devocional, usa-o na
     * notificação. Deve correr em background (estamos numa thread do receiver).
     * Se não houver rede, mostra um aviso genérico caso ainda não tenha avisado hoje.
     */
    static void avisarDevocional(Context c) {
        // The saved title and text are fallbacks, used whenever the server gives nothing usable.
        SharedPreferences p = prefs(c);
        String url = p.getString("dev_url", "");
        String titulo = p.getString("dev_titulo", "Devocional do dia");
        String texto = p.getString("dev_texto", "O devocional de hoje já está disponível. Toque para ler.");
        // The date is in the device's default time zone, and Locale.US keeps the digits ASCII so
        // the stored string compares equal within a day.
        String hoje = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        long id = -1;
        String tituloNot = null, textoNot = null;
        // An empty URL skips the request and goes straight to the generic notice.
        if (url.length() > 0) {
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(url).openConnection();
                // Connecting and reading are each limited to 7 s, and this call blocks its thread
                // meanwhile.
                con.setConnectTimeout(7000);
                con.setReadTimeout(7000);
                con.setRequestProperty("Accept", "application/json");
                if (con.getResponseCode() == 200) {
                    BufferedReader br = new BufferedReader(
                            new InputStreamReader(con.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String linha;
                    while ((linha = br.readLine()) != null) sb.append(linha);
                    // Only the devocional object is used; any other response code, or a missing
                    // object, leaves id at -1 and keeps the saved texts.
                    JSONObject dev = new JSONObject(sb.toString()).optJSONObject("devocional");
                    if (dev != null) {
                        id = dev.optLong("id", -1);
                        String t = dev.optString("titulo", "");
                        String v = dev.optString("versiculo", "");
                        String r = dev.optString("referencia", "");
                        String orig = dev.optString("conteudo", "").replaceAll("\\s+", " ").trim();
                        // The devotional title is appended to the saved one, e.g. "Devocional do
                        // dia: X"; an empty title keeps the saved one alone.
                        tituloNot = t.length() == 0 ? titulo : (titulo + ": " + t);
                        // A verse is preferred over the content: verse v with reference r gives
                        // “v” — r, and without r just “v”.
                        if (v.length() > 0) {
                            textoNot = "“" + v + "”"
                                    + (r.length() > 0 ? " — " + r : "");
                        } else if (orig.length() > 0) {
                            // Runs of whitespace in the content are collapsed to single spaces;
                            // 200 characters become the first 140 plus an ellipsis, while 140 or
                            // fewer are kept whole.
                            textoNot = orig.length() > 140 ? orig.substring(0, 140) + "…" : orig;
                        }
                    }
                }
            } catch (Exception ignored) {
                /* sem rede — mostramos o aviso genérico abaixo */
            } finally {
                if (con != null) con.disconnect();
            }
        }

        // Não repetir o aviso do mesmo dia (por id se conhecido, senão por data).
        if (id >= 0 && id == p.getLong("dev_ultimo_id", -2)) return;
        // With a known id the date is not checked, so a new id is shown even on the same day, and
        // the -2 default never equals a valid id. Without an id, at most one generic notice is
        // shown per date.
        if (id < 0 && hoje.equals(p.getString("dev_ultimo_dia", ""))) return;

        notificar(c, 3,
                tituloNot != null ? tituloNot : titulo,
                textoNot != null ? textoNot : texto,
                "#/devocional");
        // Today is recorded even when the text came from the server, so a failed fetch later the
        // same day stays silent.
        SharedPreferences.Editor ed = p.edit().putString("dev_ultimo_dia", hoje);
        if (id >= 0) ed.putLong("dev_ultimo_id", id);
        ed.apply();
    }

    // ===== Notificação =====
    /** Mostra a notificação de imediato. O toque abre a app com a rota indicada. */
    static void notificar(Context c, int id, String titulo, String texto, String rota) {
        NotificationManager nm = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing is posted, and no error is raised, when notifications are turned off for the
        // app.
        if (nm == null || !nm.areNotificationsEnabled()) return;
        criarCanal(c);
        // The route travels as the rota extra. NEW_TASK is needed to start an activity from a
        // receiver context, and CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of
        // stacking another one.
        Intent i = new Intent(c, MainActivity.class)
                .putExtra("rota", rota)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code equals the notification id, so each reminder keeps its own
        // PendingIntent and FLAG_UPDATE_CURRENT refreshes its route.
        PendingIntent pi = PendingIntent.getActivity(c, id, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, CANAL)
                : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setStyle(new Notification.BigTextStyle().bigText(texto))
                .setContentIntent(pi)
                .setAutoCancel(true);
        // Before API 26 there are no channels, so priority, sound, vibration and lights are set on
        // the builder.
        if (Build.VERSION.SDK_INT < 26) {
            b.setPriority(Notification.PRIORITY_DEFAULT).setDefaults(Notification.DEFAULT_ALL);
        }
        // The same id replaces that reminder's previous notification rather than adding another.
        nm.notify(id, b.build());
    }
}
