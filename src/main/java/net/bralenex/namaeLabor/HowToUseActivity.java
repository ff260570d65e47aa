package net.bralenex.namaeLabor;

import android.os.Bundle;
import android.webkit.WebView;

public class HowToUseActivity extends TemplateActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // The extra "name" opens the page at that section, e.g. "faq6"
        String name = getIntent().getStringExtra("name");
        webView.loadUrl("file:///android_asset/howtouse.html" + (name == null ? "" : "#" + name));
    }
}
