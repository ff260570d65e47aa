/*
 * Shows a bundled HTML page in a JavaScript-enabled WebView and turns every navigation from that
 * page into a launch of UserRegistActivity. URLs containing userRegistPremium.htm start
 * registration with isPremium true, and every other URL starts it with false.
 */
package net.bralenex.namaeLabor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class UserRegistSelectActivity extends TemplateActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_regist_select);

        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        String savedEmail = prefs.getString(getText(R.string.email).toString(), "");
        String savedHashedPassword = prefs.getString(getText(R.string.hashedPassword).toString(), "");
        WebView  myWebView = (WebView)findViewById(R.id.userRegistWebView);
        // JavaScript is enabled for the asset page, including scripts that open windows
        // automatically.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        myWebView.loadUrl("file:///android_asset/userRegistSelect.html");
        // Returning true in both branches stops the WebView from loading the URL itself, so the
        // page stays on the asset and registration opens as a new activity on top of it.
        myWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("userRegistPremium.htm")) {
                    Intent cmd = new Intent(getApplicationContext(), UserRegistActivity.class);
                    cmd.putExtra("isPremium", true);
                    startActivity(cmd);
                    return true;

                } else {
                    Intent cmd = new Intent(getApplicationContext(), UserRegistActivity.class);
                    cmd.putExtra("isPremium", false);
                    startActivity(cmd);
                    return true;
                }


            }
        });


    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Loads each requested URL into the same WebView by hand and returns true so the default
     * handling is skipped.
     */
    private class CustomBrowserClient extends WebViewClient {



        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            view.loadUrl(url);
            return true;

        }

    }


}
