package com.nordaren.hinarios;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Embrulho nativo da versão web da app numa WebView. A parte nativa acrescenta, pela ponte
 * AppNativo, o que a web não faz sozinha: permissões, notificações, lembretes e partilha.
 */
public class MainActivity extends Activity {

    /**
     * The host must match exactly for a request to be intercepted or for a page to stay in the
     * app, so subdomains do not match.
     */
    private static final String HOST = "hinarios.example";
    /**
     * rotaDe's result is appended straight after the query string, so a route adds a fragment to
     * this URL.
     */
    private static final String INICIO = "https://hinarios.example/app.php?origem=apk";

    /**
     * These request codes tell the callers apart in onRequestPermissionsResult and
     * onActivityResult, so they only need to differ from one another.
     */
    private static final int PEDIDO_NOTIF = 11;
    private static final int PEDIDO_LOC = 12;
    /**
     * PEDIDO_LOC_WEB answers the site's navigator.geolocation prompt through locCallback, while
     * PEDIDO_LOC answers a bridge call through window.__nativo.
     */
    private static final int PEDIDO_LOC_WEB = 13;
    private static final int PEDIDO_FICHEIRO = 14;

    private WebView web;

    /**
     * Holds the pending geolocation prompt from onGeolocationPermissionsShowPrompt until the
     * permission result arrives. A newer prompt overwrites it.
     */
    private GeolocationPermissions.Callback locCallback;
    private String locOrigem;
    /**
     * Each chooser callback is answered once: onShowFileChooser answers a stale one with null
     * before replacing it, and onActivityResult answers the current one with the result.
     */
    private ValueCallback<Uri[]> seletor;
    // volátil: lido e escrito nos threads dos pedidos intercetados da WebView.
    private volatile long semRedeAte = 0;

    /**
     * The order here matters: the channel and HTTP cache come first, then the settings, bridge and
     * clients are attached before the first load, and only after that is the state restored or the
     * start page loaded.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        Agenda.criarCanal(this);
        // Cache HTTP do sistema para os pedidos feitos pela app.
        try { HttpResponseCache.install(new File(getCacheDir(), "http"), 20L * 1024 * 1024); } catch (IOException ignorar) {}

        web = new WebView(this);
        web.setBackgroundColor(0xFF061746);
        setContentView(web);

        WebSettings cfg = web.getSettings();
        cfg.setJavaScriptEnabled(true);
        cfg.setDomStorageEnabled(true);
        cfg.setDatabaseEnabled(true);
        cfg.setGeolocationEnabled(true);
        cfg.setMediaPlaybackRequiresUserGesture(false);
        cfg.setSupportZoom(false);
        // This is chosen once at creation. When offline, the WebView prefers cached copies, even
        // stale ones, over failing. Later connectivity changes do not update this choice.
        cfg.setCacheMode(online() ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);

        // Exposed to the page as window.AppNativo. Ponte methods run on a WebView background
        // thread, which is why most of them wrap their work in runOnUiThread.
        web.addJavascriptInterface(new Ponte(), "AppNativo");

        web.setWebChromeClient(new WebChromeClient() {
            // A geolocalização é pedida pelo JavaScript do site via navigator.geolocation.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origem, GeolocationPermissions.Callback cb) {
                // When permission is already held, the prompt is granted at once with retain set
                // to false, so the WebView asks again the next time.
                if (temLocalizacao()) { cb.invoke(origem, true, false); return; }
                locCallback = cb;
                locOrigem = origem;
                // Both fine and coarse location are requested. temLocalizacao accepts either one
                // when the result comes back.
                pedir(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PEDIDO_LOC_WEB);
            }

            // <input type="file"> dentro do site abre o seletor do Android.
            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                if (seletor != null) seletor.onReceiveValue(null);
                seletor = cb;
                // If starting the chooser throws, seletor is cleared and false is returned, which
                // tells the WebView that no chooser was shown.
                try {
                    // FileChooserParams such as accept types or multiple selection are not used
                    // here, and onActivityResult returns at most one Uri.
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                    startActivityForResult(Intent.createChooser(i, "Escolher ficheiro"), PEDIDO_FICHEIRO);
                    return true;
                } catch (Exception e) { seletor = null; return false; }
            }
        });

        web.setWebViewClient(new WebViewClient() {
            // Só as páginas /app e /app.php do domínio em https ficam na app; o resto abre fora dela.
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // matches must fit the whole path. For example, https with the exact host and /app
                // or /app.php stays in the WebView, while http, another host, /app.php/x or
                // /index.php go to externo.
                if (HOST.equals(u.getHost()) && "https".equals(u.getScheme())
                        && u.getPath() != null && u.getPath().matches("/app(\\.php)?")) return false;
                // Returning true blocks the WebView load even when no app could open the URL.
                externo(u.toString());
                return true;
            }

            // Desvia pedidos GET do domínio para os ficheiros embutidos:
            //  • hinários/igrejas tentam a rede e, sem ela, funcionam a partir do APK;
            //  • js, css, uploads e manifesto tentam a rede primeiro; o resto vem sempre dos embutidos.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Returning null lets the WebView load the request itself, which is what happens
                // for other hosts and for non-GET methods.
                if (!HOST.equals(u.getHost()) || !"GET".equals(req.getMethod())) return null;
                String caminho = u.getPath() == null ? "" : u.getPath();

                if (caminho.equals("/api_hinarios.php")) {
                    String id = u.getQueryParameter("id");
                    // Non-digits are stripped from id. For example, id=12a gives
                    // api_hinarios_12.json, and no id at all gives api_hinarios.json.
                    String ficheiro = (id == null) ? "api_hinarios.json" : "api_hinarios_" + id.replaceAll("\\D", "") + ".json";
                    return redeOuEmbutido(u.toString(), ficheiro);
                }
                if (caminho.equals("/api_igrejas.php")) {
                    return redeOuEmbutido(u.toString(), "api_igrejas.json");
                }

                // Both /app and /app.php map to the bundled app.html, so the start page comes from
                // the assets even when online.
                if (caminho.matches("/app(\\.php)?")) caminho = "/app.html";
                if (caminho.length() < 2 || caminho.contains("..")) return null;

                // Recursos que podem ser atualizados sem atualizar a app. Falhou = cai no ficheiro
                // embutido abaixo.
                if (caminho.startsWith("/assets/js/") || caminho.startsWith("/assets/css/")
                        || caminho.startsWith("/admin/uploads/") || caminho.equals("/manifest.webmanifest")) {
                    // The content type comes from the path's extension, not from the server's
                    // header.
                    WebResourceResponse boa = daRede(u.toString(), tipoDe(caminho));
                    if (boa != null) return boa;
                }

                try {
                    // The asset path is "www" plus the path with its leading slash, so
                    // /assets/css/a.css becomes www/assets/css/a.css. A missing asset throws
                    // IOException, and the null return lets the WebView fetch the URL normally.
                    return resposta(tipoDe(caminho), getAssets().open("www" + caminho), false);
                } catch (IOException e) { return null; }
            }

            // A página principal não chega → página nativa de "sem ligação".
            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Only a main-frame failure switches to the offline page. Failed subresources are
                // left for the page to handle.
                if (req.isForMainFrame()) v.loadUrl("file:///android_asset/offline.html");
            }
        });

        // Restoring state takes the place of loading INICIO, so the intent's rota is not applied
        // on recreation.
        if (guardado != null) web.restoreState(guardado);
        else web.loadUrl(INICIO + rotaDe(getIntent()));
    }

    // Recurso remoto com a mesma rota do site. null = não conseguiu, e o chamador usa o ficheiro
    // embutido.
    private WebResourceResponse daRede(String url, String tipo) {
        // The network is skipped while inside the 60-second back-off set below, or when offline,
        // so the caller goes straight to the bundled file.
        if (System.currentTimeMillis() < semRedeAte || !online()) return null;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(3000);
            con.setReadTimeout(8000);
            // setUseCaches lets the HttpResponseCache installed in onCreate keep responses, and
            // the no-cache request header asks for them to be revalidated.
            con.setUseCaches(true);
            con.setRequestProperty("Cache-Control", "no-cache");
            // getContentType opens the connection, so a timeout or connection failure here lands
            // in the catch.
            String ct = con.getContentType();
            // Se o servidor devolver HTML (página de erro/manutenção) em vez do recurso, não serve:
            // cai no ficheiro embutido.
            if (con.getResponseCode() == 200 && ct != null && !ct.toLowerCase(Locale.ROOT).startsWith("text/html")) return resposta(tipo, con.getInputStream(), false);
            con.disconnect();
        } catch (Exception e) {
            // Falhou a rede: não tenta de novo durante 1 min.
            semRedeAte = System.currentTimeMillis() + 60000;
        }
        // A non-200 or HTML response returns null without starting the back-off; only an exception
        // starts it.
        return null;
    }

    // hinários/igrejas: tenta a rede e, se falhar, serve o embutido (marcado com X-Embutido).
    private WebResourceResponse redeOuEmbutido(String url, String ficheiro) {
        // Unlike daRede, there is no back-off window here and the timeouts are longer (6 s to
        // connect, 20 s to read). Any non-200 status or exception falls back to the bundled file.
        if (online()) {
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(6000);
                con.setReadTimeout(20000);
                // The server's content type is not checked here, and the response is always
                // labelled application/json.
                if (con.getResponseCode() == 200) return resposta("application/json", con.getInputStream(), false);
                con.disconnect();
            } catch (Exception ignorar) {}
        }
        // With X-Embutido=1 the page can tell bundled data from live data. A missing asset returns
        // null, so the WebView makes the request itself.
        try { return resposta("application/json", getAssets().open("www/" + ficheiro), true); }
        catch (IOException e) { return null; }
    }

    /**
     * Every intercepted response is declared UTF-8 whatever its type, and carries Cache-Control
     * no-cache plus X-Embutido set to 0 or 1.
     */
    private WebResourceResponse resposta(String tipo, InputStream dados, boolean embutido) {
        WebResourceResponse r = new WebResourceResponse(tipo, "UTF-8", dados);
        Map<String, String> h = new HashMap<>();
        h.put("Cache-Control", "no-cache");
        h.put("X-Embutido", embutido ? "1" : "0");
        r.setResponseHeaders(h);
        return r;
    }

    /**
     * The extension check ignores case. Unlisted extensions, for example .jpg or .ico, become
     * application/octet-stream.
     */
    private String tipoDe(String c) {
        String b = c.toLowerCase(Locale.ROOT);
        if (b.endsWith(".html")) return "text/html";
        if (b.endsWith(".css")) return "text/css";
        if (b.endsWith(".js")) return "text/javascript";
        if (b.endsWith(".json")) return "application/json";
        if (b.endsWith(".webmanifest")) return "application/manifest+json";
        if (b.endsWith(".png")) return "image/png";
        if (b.endsWith(".woff2")) return "font/woff2";
        if (b.endsWith(".svg")) return "image/svg+xml";
        return "application/octet-stream";
    }

    /**
     * Only values starting with "#/" are accepted. For example, "#/hino/5" passes, while "hino/5"
     * or a missing extra gives "" and leaves the start URL unchanged.
     */
    private String rotaDe(Intent i) {
        String r = i == null ? null : i.getStringExtra("rota");
        return (r != null && r.startsWith("#/")) ? r : "";
    }

    // Um novo intent com "rota" leva a página já aberta para essa rota.
    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        String r = rotaDe(i);
        // JSONObject.quote turns the route into a quoted, escaped JavaScript string. Only
        // location.hash changes, so the page is not reloaded.
        if (!r.isEmpty()) web.evaluateJavascript("location.hash=" + JSONObject.quote(r) + ";", null);
    }

    /**
     * Pairs with restoreState in onCreate, which keeps the WebView history across recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }

    /**
     * Back first walks the WebView history, and the activity closes only when no history is left.
     */
    @Override
    public void onBackPressed() { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }

    @Override
    protected void onResume() { super.onResume(); web.onResume(); }

    /**
     * The WebView resumes after the activity and pauses before it.
     */
    @Override
    protected void onPause() { web.onPause(); super.onPause(); }

    /**
     * Reports offline when there is no ConnectivityManager or no active network.
     */
    private boolean online() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo n = cm == null ? null : cm.getActiveNetworkInfo();
        return n != null && n.isConnected();
    }

    // ── Permissões ──────────────────────────────────────────────────────────────
    private boolean tem(String p) {
        return checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
    }
    private boolean temLocalizacao() {
        return tem(Manifest.permission.ACCESS_FINE_LOCATION)
            || tem(Manifest.permission.ACCESS_COARSE_LOCATION);
    }
    /**
     * Requires notifications to be enabled for the app as a whole, plus the POST_NOTIFICATIONS
     * grant on API 33 and later. Channel state is checked separately in diagnostico.
     */
    private boolean temNotificacoes() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null || !nm.areNotificationsEnabled()) return false;
        return Build.VERSION.SDK_INT < 33 || tem(Manifest.permission.POST_NOTIFICATIONS);
    }
    private void pedir(String[] permissoes, int pedido) {
        requestPermissions(permissoes, pedido);
    }

    private void externo(String url) {
        try {
            // NEW_TASK is added, and an exception, for example when no app handles the URL, is
            // swallowed, so nothing happens.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignorar) {}
    }

    private void js(final String codigo) {
        // evaluateJavascript has to run on the UI thread, while js is called from bridge threads
        // and permission callbacks.
        runOnUiThread(() -> web.evaluateJavascript(codigo, null));
    }
    private void responder(String quem, boolean concedida) {
        // Calls window.__nativo(name, granted) only if the page has defined it. Callers pass only
        // the fixed names notificacoes and localizacao.
        js("window.__nativo && window.__nativo('" + quem + "'," + concedida + ")");
    }

    @Override
    public void onRequestPermissionsResult(int pedido, String[] p, int[] r) {
        // The answer is read again from the current permission state instead of from the r array,
        // so it matches what the bridge checks report.
        if (pedido == PEDIDO_NOTIF) responder("notificacoes", temNotificacoes());
        else if (pedido == PEDIDO_LOC) responder("localizacao", temLocalizacao());
        else if (pedido == PEDIDO_LOC_WEB && locCallback != null) {
            // The geolocation callback is completed once and then cleared. A PEDIDO_LOC_WEB result
            // with no pending callback is ignored.
            locCallback.invoke(locOrigem, temLocalizacao(), false);
            locCallback = null;
        }
    }

    /** Resultado do seletor de ficheiros aberto pelo site (<input type="file">). */
    @Override
    protected void onActivityResult(int pedido, int resultado, Intent dados) {
        if (pedido == PEDIDO_FICHEIRO && seletor != null) {
            // A cancelled pick or missing data gives null, which still completes the callback so
            // the page's input is not left waiting.
            Uri[] uris = (resultado == RESULT_OK && dados != null && dados.getData() != null)
                ? new Uri[]{dados.getData()} : null;
            seletor.onReceiveValue(uris);
            seletor = null;
        } else super.onActivityResult(pedido, resultado, dados);
    }

    /** Ponte chamada pelo site em HTML. O que mexe na UI corre no thread principal. */
    public class Ponte {
        /**
         * A fixed version string that the page can read to detect the native side.
         */
        @JavascriptInterface public String versaoNativa() { return "3.0"; }
        @JavascriptInterface public boolean notificacoesPermitidas() { return temNotificacoes(); }
        @JavascriptInterface public boolean localizacaoPermitida() { return temLocalizacao(); }

        /**
         * On API 33 and later without the grant, the system dialog runs and
         * onRequestPermissionsResult answers. Otherwise, if notifications are still off, the
         * settings screen opens and the page is answered right away with the current state.
         */
        @JavascriptInterface public void pedirNotificacoes() {
            runOnUiThread(() -> {
                if (Build.VERSION.SDK_INT >= 33 && !tem(Manifest.permission.POST_NOTIFICATIONS))
                    pedir(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PEDIDO_NOTIF);
                else {
                    if (!temNotificacoes()) abrirDefinicoes();
                    responder("notificacoes", temNotificacoes());
                }
            });
        }

        @JavascriptInterface public void pedirLocalizacao() {
            runOnUiThread(() -> {
                // If location is already granted, the answer comes at once; otherwise it arrives
                // in onRequestPermissionsResult under PEDIDO_LOC.
                if (temLocalizacao()) responder("localizacao", true);
                else pedir(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PEDIDO_LOC);
            });
        }

        // Abre o ecrã de definições desta app.
        @JavascriptInterface public void abrirDefinicoes() {
            runOnUiThread(() -> startActivity(new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        }

        /**
         * Pede para ignorar as otimizações de bateria; sem esse ecrã, abre a lista geral e, em
         * último caso, as definições da app.
         */
        @JavascriptInterface public void abrirBateria() {
            // Each fallback runs only when the startActivity before it threw, for example when no
            // activity handles that action.
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    try { startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Exception e2) { abrirDefinicoes(); }
                }
            });
        }

        // Android 12+: abre a definição de "alarmes exatos" da app. Em versões anteriores não faz
        // nada; se a ação falhar, cai para as definições da app.
        @JavascriptInterface public void abrirAlarmesExatos() {
            // Neither path replies to the page, so the page has to check the state again, for
            // example through diagnostico.
            runOnUiThread(() -> {
                try {
                    if (Build.VERSION.SDK_INT >= 31) startActivity(new Intent(
                        android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) { abrirDefinicoes(); }
            });
        }

        // Partilha o próprio APK através de um content:// da app.
        @JavascriptInterface public void partilharApk() {
            runOnUiThread(() -> {
                try {
                    // The read grant flag lets the receiving app open this content Uri, whose
                    // authority is the package name plus ".apk".
                    Uri apk = Uri.parse("content://" + getPackageName() + ".apk/Igreja-Exemplo-Hinario.apk");
                    Intent envio = new Intent(Intent.ACTION_SEND)
                        .setType("application/vnd.android.package-archive")
                        .putExtra(Intent.EXTRA_STREAM, apk)
                        .putExtra(Intent.EXTRA_TEXT, "Igreja Exemplo Hinário: instale este ficheiro para ter os hinários da igreja no telemóvel, mesmo sem internet.")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Failures, for example having no app to share with, are swallowed and no
                    // reply reaches the page.
                    startActivity(Intent.createChooser(envio, "Partilhar a aplicação").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {}
            });
        }

        // ── Lembretes da agenda ─────────────────────────────────────────────────
        @JavascriptInterface
        public void agendarLembrete(int hora, int minuto, String titulo, String mensagem) {
            // The application context is passed so that Agenda keeps no reference to this
            // activity.
            Agenda.guardarLembrete(getApplicationContext(), hora, minuto, titulo, mensagem);
        }
        @JavascriptInterface
        public void cancelarLembrete() { Agenda.cancelarLembrete(getApplicationContext()); }

        /**
         * Resumo em JSON do estado dos lembretes: permissões, canal, alarmes exatos, bateria,
         * próximas execuções e lembretes ativos.
         */
        @JavascriptInterface
        public String diagnostico() {
            try {
                JSONObject d = new JSONObject();
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                boolean canal = true;
                // The channel counts as usable unless it exists with importance NONE. On API below
                // 26, or when the channel is missing, it stays true.
                if (Build.VERSION.SDK_INT >= 26 && nm != null) {
                    NotificationChannel c = nm.getNotificationChannel(Agenda.CANAL);
                    if (c != null && c.getImportance() == NotificationManager.IMPORTANCE_NONE) canal = false;
                }
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                // Stored values are read with defaults of 0 for the prox_ keys and false for the
                // _on keys. Any exception while building the summary returns "{}".
                SharedPreferences p = Agenda.prefs(getApplicationContext());
                d.put("sdk", Build.VERSION.SDK_INT);
                d.put("fabricante", Build.MANUFACTURER);
                d.put("notif", temNotificacoes());
                d.put("canal", canal);
                // Antes do Android 12 os alarmes exatos são sempre permitidos.
                d.put("exato", Build.VERSION.SDK_INT < 31 || (am != null && am.canScheduleExactAlarms()));
                d.put("bateria", pm != null && pm.isIgnoringBatteryOptimizations(getPackageName()));
                d.put("prox1", p.getLong("prox_1", 0));
                d.put("prox2", p.getLong("prox_2", 0));
                d.put("prox3", p.getLong("prox_3", 0));
                d.put("on1", p.getBoolean("dia_on", false));
                d.put("on2", p.getBoolean("sab_on", false));
                d.put("on3", p.getBoolean("dev_on", false));
                return d.toString();
            } catch (Exception e) { return "{}"; }
        }

        // Abre as definições de notificações desta app (ou as da app em versões antigas).
        @JavascriptInterface public void abrirDefNotificacoes() {
            runOnUiThread(() -> {
                try {
                    // On API 26 and later, EXTRA_APP_PACKAGE selects this app's notification page;
                    // older versions open the app details screen.
                    Intent i = (Build.VERSION.SDK_INT >= 26)
                        ? new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName())
                        : new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) { abrirDefinicoes(); }
            });
        }
        @JavascriptInterface
        public void agendarDevocional(int hora, int minuto, String titulo, String mensagem, String referencia) {
            // The arguments are reordered here: referencia goes before titulo and mensagem in the
            // call to Agenda.
            Agenda.guardarDevocional(getApplicationContext(), hora, minuto, referencia, titulo, mensagem);
        }
        @JavascriptInterface
        public void cancelarDevocional() { Agenda.cancelarDevocional(getApplicationContext()); }
        @JavascriptInterface
        public void agendarSabado(double latitude, double longitude, int antes, String titulo, String mensagem) {
            // The coordinates and antes are passed to Agenda unchanged, without range checks.
            Agenda.guardarSabado(getApplicationContext(), latitude, longitude, antes, titulo, mensagem);
        }
        @JavascriptInterface
        public void cancelarSabado() { Agenda.cancelarSabado(getApplicationContext()); }
        @JavascriptInterface
        public void notificarAgora(String titulo, String mensagem, String referencia) {
            Agenda.notificar(getApplicationContext(), 9, titulo, mensagem, referencia);
        }

        @JavascriptInterface
        public void partilhar(final String assunto, final String texto) {
            // The chooser is titled with the subject as well as carrying it as EXTRA_SUBJECT.
            Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, assunto)
                .putExtra(Intent.EXTRA_TEXT, texto);
            startActivity(Intent.createChooser(i, assunto).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        // Mantém (ou deixa de manter) o ecrã aceso
        @JavascriptInterface
        public void ecraAceso(final boolean ligar) {
            // Window flags are changed on the UI thread. FLAG_KEEP_SCREEN_ON applies only while
            // this window is visible.
            runOnUiThread(() -> {
                if (ligar) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            });
        }

        // Vibração curta, em milissegundos, limitada entre 5 e 400.
        @JavascriptInterface
        public void vibrar(int ms) {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            // Clamps the duration. For example, vibrar(1000) vibrates for 400 ms, and vibrar(0) or
            // a negative value vibrates for 5 ms.
            long duracao = Math.max(5, Math.min(ms, 400));
            v.vibrate(duracao);
        }

        /**
         * Follows externo's rules: the URL opens in another app and failures are ignored,
         * including for URLs on the app's own host.
         */
        @JavascriptInterface
        public void abrirExterno(final String url) { externo(url); }
    }
}
