/*
 * Shows the bundled about page by filling the screen with a WebView that loads an app asset, after
 * the template activity's own setup.
 */
package net.bralenex.namaeLabor;

import android.os.Bundle;
import android.webkit.WebView;

public class AboutActivity extends TemplateActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl("file:///android_asset/about.html");
    }
}
