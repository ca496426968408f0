/*
 * Drives MainActivity through Robolectric and checks what the page can see and do. It covers the
 * start URL and route, which links stay in the WebView, history and back navigation, permission
 * answers, the file chooser, settings shortcuts, sharing, the screen flag and vibration. Every
 * test starts from abrir, which builds the launcher intent and runs the whole startup sequence.
 * The WebView and the AppNativo bridge are then reached through web and ponte. Permission dialogs
 * are answered with respostaDoAndroid, which must follow a request so that a last requested
 * permission exists.
 */
package com.nordaren.hinarios;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** A MainActivity e a ponte AppNativo. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Start URL the activity is expected to load; a route is appended to it as a fragment, so
     * INICIO + "#/dia" is the URL for the route #/dia.
     */
    static final String INICIO = "https://hinarios.example/app.php?origem=apk";

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds MainActivity from the same intent the launcher would send, so the activity sees a
     * real launch; a null route adds no extra.
     */
    static ActivityController<MainActivity> abrir(String rota) {
        Application app = RuntimeEnvironment.getApplication();
        Intent it = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (rota != null) it.putExtra("rota", rota);
        // setup() runs create, start, post-create, resume and visible, so the WebView is laid out
        // and has loaded its first URL when the controller returns.
        return Robolectric.buildActivity(MainActivity.class, it).setup();
    }

    static WebView web(Activity a) {
        // Relies on the WebView being the first child of the content frame; if the layout wraps it
        // in another view, this cast fails in every test.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity.Ponte ponte(Activity a) {
        // Returns the object registered on the WebView under the JavaScript name AppNativo, so the
        // tests call the bridge methods directly in Java, as the page would.
        return (MainActivity.Ponte) shadowOf(web(a)).getJavascriptInterface("AppNativo");
    }

    /** O Android responde ao pedido de permissões pelo resultado da atividade. */
    static void respostaDoAndroid(Activity a) {
        // Hands the most recent permission request code back through the activity-result path that
        // the platform uses for permission dialogs. The activity's result callback then reads
        // whatever grants the test set beforehand; with no prior request
        // getLastRequestedPermission is null.
        shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(a).getLastRequestedPermission().requestCode, Activity.RESULT_OK, null);
    }

    @Test public void abreNaRotaDoLauncher() {
        // A route starting with # is appended to the start URL; "dia" without # is dropped and the
        // plain start URL loads.
        assertEquals(INICIO + "#/dia", shadowOf(web(abrir("#/dia").get())).getLastLoadedUrl());
        assertEquals(INICIO, shadowOf(web(abrir("dia").get())).getLastLoadedUrl());
        // With no route the bridge still reports native version 3.0.
        assertEquals("3.0", ponte(abrir(null).get()).versaoNativa());
        // Cada id de R.java é o recurso com esse nome.
        assertEquals("ic_stat", app.getResources().getResourceEntryName(R.drawable.ic_stat));
        assertEquals("ic_launcher_background", app.getResources().getResourceEntryName(R.drawable.ic_launcher_background));
        assertEquals("ic_launcher", app.getResources().getResourceEntryName(R.mipmap.ic_launcher));
        assertEquals("ic_launcher_round", app.getResources().getResourceEntryName(R.mipmap.ic_launcher_round));
        assertEquals("AppTheme", app.getResources().getResourceEntryName(R.style.AppTheme));
    }

    @Test public void soAsPaginasDaAppFicamNaApp() {
        MainActivity a = abrir(null).get();
        WebView w = web(a);
        ShadowActivity sa = shadowOf(a);
        // Same scheme, same host and a path under /app stay in the WebView:
        // shouldOverrideUrlLoading returns false and the fragment does not matter.
        for (String dentro : new String[]{INICIO, "https://hinarios.example/app#/x"}) {
            assertFalse(dentro, shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, new Pedido(dentro)));
        }
        // Each URL differs by one part: http instead of https, a longer path /apps, a www host,
        // another host. All are overridden and handed to an ACTION_VIEW intent with the same URL,
        // so a bare prefix match on the path would fail the /apps case.
        for (String fora : new String[]{"http://hinarios.example/app", "https://hinarios.example/apps",
                "https://www.hinarios.example/app", "https://outro.example/app"}) {
            assertTrue(fora, shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, new Pedido(fora)));
            Intent it = sa.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, it.getAction());
            assertEquals(fora, it.getDataString());
        }
        // abrirExterno sends the URL out without checking it against the app's pages.
        ponte(a).abrirExterno("https://outro.example/x");
        assertEquals("https://outro.example/x", sa.getNextStartedActivity().getDataString());
    }

    @Test public void rotaHistoricoEVoltar() {
        ActivityController<MainActivity> c = abrir(null);
        ShadowWebView sw = shadowOf(web(c.get()));
        // A new intent on the running activity does not reload; the route is applied by setting
        // location.hash, with the string quoted and / escaped as \/.
        c.newIntent(new Intent().putExtra("rota", "#/sabado"));
        assertEquals("location.hash=\"#\\/sabado\";", sw.getLastEvaluatedJavascript());
        // A route that does not start with # is ignored, so the last evaluated script is still the
        // sabado one.
        c.newIntent(new Intent().putExtra("rota", "javascript:x"));
        assertEquals("location.hash=\"#\\/sabado\";", sw.getLastEvaluatedJavascript());

        // The history entry survives recreate, so the new WebView comes back on the hymn page
        // instead of the start URL.
        sw.pushEntryToHistory(INICIO + "#/hino/1/2");
        c.recreate();
        WebView nova = web(c.get());
        assertEquals(INICIO + "#/hino/1/2", nova.getUrl());

        // Back goes through WebView history while canGoBack is true; only when it is false does
        // the activity finish.
        shadowOf(nova).setCanGoBack(true);
        c.get().onBackPressed();
        assertEquals(1, shadowOf(nova).getGoBackInvocations());
        assertFalse(c.get().isFinishing());
        shadowOf(nova).setCanGoBack(false);
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
    }

    @Test public void permissoesRespondemAPagina() {
        MainActivity a = abrir(null).get();
        ShadowWebView sw = shadowOf(web(a));
        MainActivity.Ponte p = ponte(a);
        // Notification permission is off until granted; the request asks for POST_NOTIFICATIONS,
        // and after the grant the answer reaches the page through window.__nativo with
        // 'notificacoes' and true.
        assertFalse(p.notificacoesPermitidas());
        p.pedirNotificacoes();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        respostaDoAndroid(a);
        assertEquals("window.__nativo && window.__nativo('notificacoes',true)", sw.getLastEvaluatedJavascript());
        assertTrue(p.notificacoesPermitidas());

        // Location is requested but never granted here, so the page is told false.
        assertFalse(p.localizacaoPermitida());
        p.pedirLocalizacao();
        respostaDoAndroid(a);
        assertEquals("window.__nativo && window.__nativo('localizacao',false)", sw.getLastEvaluatedJavascript());

        // O pedido de geolocalização do site: perguntado e respondido uma vez.
        List<Boolean> respostas = new ArrayList<>();
        // The callback records only the allow flag; origin and retain are not checked.
        GeolocationPermissions.Callback cb = (origem, permitir, guardar) -> respostas.add(permitir);
        sw.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://hinarios.example", cb);
        // Without the permission the site's prompt is not answered at once; it waits for the
        // Android result.
        assertTrue(respostas.isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Two results arrive but the list holds a single true, so the pending callback is used
        // once and then dropped.
        respostaDoAndroid(a);
        respostaDoAndroid(a);
        assertEquals(List.of(true), respostas);
        // Com a permissão, concedido de imediato.
        sw.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://hinarios.example", cb);
        assertEquals(List.of(true, true), respostas);
        assertTrue(p.localizacaoPermitida());
        // Once granted, pedirLocalizacao reports true to the page straight away, without a new
        // result.
        p.pedirLocalizacao();
        assertEquals("window.__nativo && window.__nativo('localizacao',true)", sw.getLastEvaluatedJavascript());
    }

    @Test public void seletorDeFicheiros() {
        MainActivity a = abrir(null).get();
        ShadowWebView sw = shadowOf(web(a));
        List<Uri[]> recebidos = new ArrayList<>();
        ValueCallback<Uri[]> cb = recebidos::add;
        // Both calls return true, meaning the activity takes over each request.
        assertTrue(sw.getWebChromeClient().onShowFileChooser(web(a), cb, null));
        assertTrue(sw.getWebChromeClient().onShowFileChooser(web(a), cb, null));
        assertNull(recebidos.get(0));  // o segundo pedido cancela o primeiro
        // Only the second request's chooser is checked; its result fills the second callback.
        Intent escolha = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
        Uri ficheiro = Uri.parse("content://docs/1");
        // A single picked file comes back as a one-element array built from the result's data URI.
        shadowOf(a).receiveResult(escolha, Activity.RESULT_OK, new Intent().setData(ficheiro));
        assertArrayEquals(new Uri[]{ficheiro}, recebidos.get(1));

        sw.getWebChromeClient().onShowFileChooser(web(a), cb, null);
        // A cancelled chooser still answers the callback, with null, so the page is not left
        // waiting.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(3, recebidos.size());
        assertNull(recebidos.get(2));
    }

    @Test public void atalhosDasDefinicoes() {
        MainActivity a = abrir(null).get();
        MainActivity.Ponte p = ponte(a);
        ShadowActivity sa = shadowOf(a);
        // Each shortcut starts one settings screen: app details with a package: URI, the battery
        // optimization request, the exact alarm request, and app notification settings with the
        // package in EXTRA_APP_PACKAGE.
        p.abrirDefinicoes();
        Intent it = sa.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.getAction());
        assertEquals("package:com.nordaren.hinarios", it.getDataString());
        p.abrirBateria();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, sa.getNextStartedActivity().getAction());
        p.abrirAlarmesExatos();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, sa.getNextStartedActivity().getAction());
        p.abrirDefNotificacoes();
        it = sa.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, it.getAction());
        assertEquals("com.nordaren.hinarios", it.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Sem ecrã para o pedido, a bateria cai na lista geral e, sem esta, nas definições da app.
        shadowOf(app).checkActivities(true);
        // checkActivities(true) makes startActivity throw when nothing resolves an intent; only
        // the general battery list is registered, so the request screen fails and the fallback
        // lands on that list.
        Intent lista = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(lista, new android.content.pm.ResolveInfo());
        p.abrirBateria();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, sa.getNextStartedActivity().getAction());
    }

    @Test public void partilhaTextoEApk() throws Exception {
        MainActivity a = abrir(null).get();
        ponte(a).partilhar("Hino 5", "Letra");
        // Sharing goes through a chooser; the send intent sits in its EXTRA_INTENT and carries
        // only the text, not the title, as EXTRA_TEXT.
        Intent envio = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", envio.getType());
        assertEquals("Letra", envio.getStringExtra(Intent.EXTRA_TEXT));

        ponte(a).partilharApk();
        envio = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri apk = envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The APK is shared as a content URI from the app's own provider authority, not as a file
        // path.
        assertEquals("com.nordaren.hinarios.apk", apk.getAuthority());

        ContentResolver cr = app.getContentResolver();
        File real = new File(app.getPackageCodePath());
        // The provider answers the openable columns: its fixed display name and the byte size of
        // the installed package file, which the opened stream must match in length.
        try (Cursor c = cr.query(apk, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(ApkProvider.NOME, c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(real.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/vnd.android.package-archive", cr.getType(apk));
        try (InputStream in = cr.openInputStream(apk)) {
            assertEquals(real.length(), in.readAllBytes().length);
        }
        // The provider is read-only: insert and delete throw.
        assertThrows(UnsupportedOperationException.class, () -> cr.insert(apk, null));
        assertThrows(UnsupportedOperationException.class, () -> cr.delete(apk, null, null));
    }

    @Test public void ecraEVibracao() {
        MainActivity a = abrir(null).get();
        ponte(a).ecraAceso(true);
        // The keep-screen-on flag is set on true and cleared on false.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        ponte(a).ecraAceso(false);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        android.os.Vibrator v = a.getSystemService(android.os.Vibrator.class);
        ponte(a).vibrar(1000);
        // Durations are held to a range: 1000 ms becomes 400, -3 becomes 5, and 120, inside the
        // range, is kept.
        assertEquals(400, shadowOf(v).getMilliseconds());
        ponte(a).vibrar(-3);
        assertEquals(5, shadowOf(v).getMilliseconds());
        ponte(a).vibrar(120);
        assertEquals(120, shadowOf(v).getMilliseconds());
    }
}
