/*
 * Checks how the WebViewClient answers the site's requests, from the network or from the assets
 * under www, with the X-Embutido header telling which. A local HttpServer receives every https
 * request for hinarios.example through a URL stream handler factory. The static porta, estado and
 * tipo fields decide whether it is reachable, which status it returns and which Content-Type it
 * sends, and ligado resets them. These fields are shared by all tests, so each test sets them
 * before opening the activity.
 */
package com.nordaren.hinarios;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Página, dados e ficheiros do site: do servidor ou embutidos. */
@RunWith(RobolectricTestRunner.class)
public class EmbutidosTest {
    static final String SITE = "https://hinarios.example";
    static HttpServer servidor;
    /**
     * Port 1 has no listener, so every connection is refused and the client falls back to the
     * assets; the fields are volatile because the server's handler thread reads them.
     */
    static volatile int porta = 1;        // 1: ninguém responde
    static volatile int estado = 200;
    static volatile String tipo = "application/json";

    final Application app = RuntimeEnvironment.getApplication();

    /** O servidor de https://hinarios.example passa a ser um do teste, em 127.0.0.1. */
    @BeforeClass public static void servidor() throws IOException {
        // Port 0 lets the system pick a free port, which ligado reads back.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", t -> {
            // The body echoes the request path and query, so a test can tell which URL reached the
            // server.
            byte[] b = ("do servidor " + t.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            t.getResponseHeaders().set("Content-Type", tipo);
            t.sendResponseHeaders(estado, b.length);
            t.getResponseBody().write(b);
            t.close();
        });
        servidor.start();
        // setURLStreamHandlerFactory may be called once per JVM and throws an Error after that;
        // the catch keeps the first factory, which reads the same static fields.
        try {
            // Only https is redirected; returning null for other protocols keeps the default
            // handlers.
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    if (!"hinarios.example".equals(u.getHost())) throw new IOException("sem rede");
                    return new URL("http", "127.0.0.1", porta, u.getFile()).openConnection();
                }
            });
        } catch (Error jaDefinida) { }
    }

    static void ligado() { porta = servidor.getAddress().getPort(); estado = 200; tipo = "application/json"; }

    static String texto(InputStream in) throws IOException {
        // try (in) closes the stream once read, so callers can pass an open asset or response
        // stream.
        try (in) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    WebResourceResponse pedir(MainActivity a, String url, String metodo) {
        WebView w = AppTest.web(a);
        // Requests built here are not main frame, as for subresource loads.
        return shadowOf(w).getWebViewClient().shouldInterceptRequest(w, new Pedido(url, metodo, false));
    }

    WebResourceResponse pedir(MainActivity a, String caminho) { return pedir(a, SITE + caminho, "GET"); }

    String embutido(String f) throws IOException { return texto(app.getAssets().open(f)); }

    @Test public void paginaPrincipalEmbutida() throws IOException {
        ligado();
        MainActivity a = AppTest.abrir(null).get();
        // The main page is always the asset app.html, with the server up, with query and fragment
        // or as bare /app.
        for (String c : new String[]{"/app.php?origem=apk#/dia", "/app"}) {
            WebResourceResponse r = pedir(a, c);
            assertEquals("text/html", r.getMimeType());
            assertEquals(embutido("www/app.html"), texto(r.getData()));
        }
    }

    @Test public void hinariosEIgrejas() throws IOException {
        // Server down: API answers come from the bundled JSON with X-Embutido 1, and the query
        // id=2a selects the api_hinarios_2 file.
        porta = 1;
        MainActivity a = AppTest.abrir(null).get();
        WebResourceResponse r = pedir(a, "/api_hinarios.php");
        assertEquals("application/json", r.getMimeType());
        assertEquals("1", r.getResponseHeaders().get("X-Embutido"));
        assertEquals(embutido("www/api_hinarios.json"), texto(r.getData()));
        assertEquals(embutido("www/api_hinarios_2.json"), texto(pedir(a, "/api_hinarios.php?id=2a").getData()));
        assertEquals(embutido("www/api_igrejas.json"), texto(pedir(a, "/api_igrejas.php").getData()));

        // Server up: the answer is the server's with X-Embutido 0; a 500 status falls back to the
        // asset again.
        ligado();
        r = pedir(a, "/api_hinarios.php?id=1");
        assertEquals("0", r.getResponseHeaders().get("X-Embutido"));
        assertEquals("do servidor /api_hinarios.php?id=1", texto(r.getData()));
        estado = 500;
        r = pedir(a, "/api_igrejas.php");
        assertEquals("1", r.getResponseHeaders().get("X-Embutido"));
    }

    @Test public void ficheirosDoSite() throws IOException {
        ligado();
        MainActivity a = AppTest.abrir(null).get();
        WebResourceResponse r = pedir(a, "/assets/js/app.js");
        // The MIME type follows the file extension, not the server's Content-Type, which is
        // application/json here.
        assertEquals("text/javascript", r.getMimeType());
        assertEquals("do servidor /assets/js/app.js", texto(r.getData()));
        assertEquals("image/png", pedir(a, "/admin/uploads/capa.png").getMimeType());
        assertEquals("application/manifest+json", pedir(a, "/manifest.webmanifest").getMimeType());
        // Os outros caminhos vêm só dos embutidos.
        r = pedir(a, "/api_igrejas.json");
        assertEquals("application/json", r.getMimeType());
        assertEquals(embutido("www/api_igrejas.json"), texto(r.getData()));
        // Uma página HTML do servidor não serve.
        tipo = "text/html";
        r = pedir(a, "/assets/css/app.css");
        assertEquals("text/css", r.getMimeType());
        assertEquals(embutido("www/assets/css/app.css"), texto(r.getData()));
        // Deixados à WebView.
        assertNull(pedir(a, "/assets/js/../../app.html"));
        assertNull(pedir(a, "https://outro.example/assets/js/app.js", "GET"));
        assertNull(pedir(a, SITE + "/api_igrejas.php", "POST"));

        // Sem ligação ativa não pergunta ao servidor.
        ligado();
        // With no active network the client skips the server even though it is reachable.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(embutido("www/assets/js/app.js"), texto(pedir(a, "/assets/js/app.js").getData()));
    }

    @Test public void pausaDeUmMinutoDepoisDeFalhar() throws IOException {
        porta = 1;
        MainActivity a = AppTest.abrir(null).get();
        String js = embutido("www/assets/js/app.js");
        // After a failure the same activity keeps serving assets even once the server is back; a
        // newly opened activity asks the server again.
        assertEquals(js, texto(pedir(a, "/assets/js/app.js").getData()));
        ligado();
        assertEquals(js, texto(pedir(a, "/assets/js/app.js").getData()));
        assertEquals("do servidor /assets/js/app.js",
                texto(pedir(AppTest.abrir(null).get(), "/assets/js/app.js").getData()));
    }

    @Test public void paginaSemLigacao() {
        MainActivity a = AppTest.abrir(null).get();
        WebView w = AppTest.web(a);
        WebViewClient c = shadowOf(w).getWebViewClient();
        // A failed subresource load changes nothing; only a main-frame failure on the start URL
        // switches to the offline asset page.
        c.onReceivedError(w, new Pedido(SITE + "/assets/css/app.css", "GET", false), null);
        assertEquals(AppTest.INICIO, shadowOf(w).getLastLoadedUrl());
        c.onReceivedError(w, new Pedido(AppTest.INICIO), null);
        assertEquals("file:///android_asset/offline.html", shadowOf(w).getLastLoadedUrl());
    }
}
