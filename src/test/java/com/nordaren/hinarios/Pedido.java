/*
 * Minimal WebResourceRequest for feeding URLs to the WebViewClient by hand. It holds a parsed URL,
 * a method and a main-frame flag, and reports no redirect, no gesture and no headers. The
 * one-argument form is a main-frame GET, as for a page navigation.
 */
package com.nordaren.hinarios;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

/** Pedido como a WebView o entrega ao WebViewClient. */
class Pedido implements WebResourceRequest {
    private final Uri url;
    private final String metodo;
    private final boolean principal;

    Pedido(String url, String metodo, boolean principal) {
        this.url = Uri.parse(url);
        this.metodo = metodo;
        this.principal = principal;
    }

    Pedido(String url) { this(url, "GET", true); }

    @Override public Uri getUrl() { return url; }
    @Override public boolean isForMainFrame() { return principal; }
    @Override public boolean isRedirect() { return false; }
    @Override public boolean hasGesture() { return false; }
    @Override public String getMethod() { return metodo; }
    @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
}
