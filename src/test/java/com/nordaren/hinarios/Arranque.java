/*
 * Launches the app once with Robolectric as host and prints, instead of asserting, what it loaded.
 * It shows the start URL, whether the WebViewClient serves that URL itself with which MIME type
 * and X-Embutido header, and the bridge version; the route comes from the rota system property and
 * may be absent.
 */
package com.nordaren.hinarios;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Arranque da app com o Robolectric como anfitrião (mvn -q test -Dtest=Arranque -Drota=#/dia):
 * abre a MainActivity pelo intent do launcher e mostra o que a WebView carregou.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {
    @Test public void arrancar() {
        MainActivity a = AppTest.abrir(System.getProperty("rota")).get();
        WebView web = AppTest.web(a);
        ShadowWebView sw = shadowOf(web);
        String url = sw.getLastLoadedUrl();
        System.out.println("URL: " + url);
        // A null response means the WebView would fetch the URL itself.
        WebResourceResponse r = sw.getWebViewClient().shouldInterceptRequest(web, new Pedido(url));
        System.out.println(r == null ? "Sem resposta"
                : "Tipo: " + r.getMimeType() + "; X-Embutido: " + r.getResponseHeaders().get("X-Embutido"));
        System.out.println("AppNativo.versaoNativa(): " + AppTest.ponte(a).versaoNativa());
    }
}
