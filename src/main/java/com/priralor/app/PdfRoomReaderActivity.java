package com.priralor.app;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the PDFRoom site in its own WebView: its home page, a search for the pdfroom_query extra,
 * or the book preview page in pdfroom_book_url when isAllowedBookUrl accepts it.
 */
public final class PdfRoomReaderActivity extends AppCompatActivity {
    private static final String PDFROOM_HOST = "pdfroom.com";
    private static final String PDFROOM_URL = "https://" + PDFROOM_HOST + "/";
    private WebView webView;

    /** Only https book pages on PDFRoom's own host, such as https://pdfroom.com/books/title/abc. */
    static boolean isAllowedBookUrl(Uri uri) {
        return uri != null
                && "https".equals(uri.getScheme())
                && PDFROOM_HOST.equals(uri.getHost())
                && uri.getPathSegments().size() >= 2
                && "books".equals(uri.getPathSegments().get(0));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String query = getIntent().getStringExtra("pdfroom_query");
        String bookUrl = getIntent().getStringExtra("pdfroom_book_url");
        if (bookUrl != null && isAllowedBookUrl(Uri.parse(bookUrl))) {
            webView.loadUrl(bookUrl);
        } else if (query != null && !query.trim().isEmpty()) {
            webView.loadUrl(PDFROOM_URL + "search?query=" + Uri.encode(query.trim()));
        } else {
            webView.loadUrl(PDFROOM_URL);
        }
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
