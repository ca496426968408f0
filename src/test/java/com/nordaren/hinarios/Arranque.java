package com.nordaren.hinarios;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Arranque da app com o Robolectric como anfitrião (mvn -q test -Dtest=Arranque -Drota=#/dia):
 * abre a MainActivity pelo intent do launcher e mostra o que a WebView carregou.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {
    @Test public void arrancar() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent it = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        String rota = System.getProperty("rota");
        if (rota != null) it.putExtra("rota", rota);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, it).setup().get();
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView sw = shadowOf(web);
        String url = sw.getLastLoadedUrl();
        System.out.println("URL: " + url);
        WebResourceResponse r = sw.getWebViewClient().shouldInterceptRequest(web, new Pedido(url));
        System.out.println(r == null ? "Sem resposta"
                : "Tipo: " + r.getMimeType() + "; X-Embutido: " + r.getResponseHeaders().get("X-Embutido"));
        MainActivity.Ponte ponte = (MainActivity.Ponte) sw.getJavascriptInterface("AppNativo");
        System.out.println("AppNativo.versaoNativa(): " + ponte.versaoNativa());
    }
}
