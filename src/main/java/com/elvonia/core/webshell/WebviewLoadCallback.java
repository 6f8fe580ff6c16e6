package com.elvonia.core.webshell;

/**
 * Told by CustomWebView when a page starts and finishes loading.
 */
public interface WebviewLoadCallback {

    void onloadStart();

    void onloadComplete();
}
