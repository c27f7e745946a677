package com.evdanor.smsalerts.mobiletext.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evdanor.smsalerts.mobiletext.R;

/**
 * Shows one web page (help, privacy policy) from the "url" extra under the "title" extra.
 */
public class WebUrlsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_urls);

        TextView web_title = findViewById(R.id.web_title);
        web_title.setText(getIntent().getStringExtra("title"));

        WebView web_view = findViewById(R.id.web_view);
        // A plain WebViewClient keeps links opening inside this WebView instead of handing them to
        // another app.
        web_view.setWebViewClient(new WebViewClient());
        web_view.loadUrl(getIntent().getStringExtra("url"));

        findViewById(R.id.back_web).setOnClickListener(view -> finish());
    }
}
