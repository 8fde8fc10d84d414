package com.melvotix.vivokeyapp.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import java.net.HttpCookie;
import java.util.List;

/**
 * Shows the profile page in a WebView. It tells the delegate when the server asks for a login or
 * when the edit button is pressed.
 */
public class SettingsProfileViewView extends RelativeLayout {

    // Data

    private static final String TAG = "ProfileViewV";


    // Views

    WebView wvProfile;


    // Other / internal

    private final static String LOGIN_REQUEST_FRAGMENT = "/accounts/login/";

    private SettingsProfileViewEventsDelegate delegate = null;



    // Constructors

    public SettingsProfileViewView(Context context) {
        super(context);
    }

    public SettingsProfileViewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SettingsProfileViewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SettingsProfileViewView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }



    // View setup

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ButterKnife.bind(this);

        Log.w(TAG, "Clearing cache.");
        // Passing true also drops cached files on disk, so every inflate fetches the page fresh.
        wvProfile.clearCache(true);

        // Make it transparent
        wvProfile.setBackgroundColor(0x00000000);
        wvProfile.setHorizontalScrollBarEnabled(false);
        wvProfile.getSettings().setJavaScriptEnabled(true);
        // Returning true keeps the WebView on the page loaded by visitUrl. Any link either
        // triggers re-authentication or opens in an external browser.
        wvProfile.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This is a substring match, so the login path counts wherever it appears in the
                // URL.
                if (url.contains(LOGIN_REQUEST_FRAGMENT)) {
                    Log.d(TAG, "WebView redirected to login page -- we must re-authenticate");
                    if (delegate != null)
                        delegate.onServerRequestedLogin();
                } else {
                    //Open link into external browser.
                    try {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "No app opens " + url);
                    }
                }
                return true;
            }
        });
    }


    // Public interface

    public void setDelegate(SettingsProfileViewEventsDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Shows the user the web page at the passed url, with the passed cookies set for it.
     *
     * @param url The url to provide the user with.
     * @param cookies The cookies to set for the url before loading it.
     */
    public void visitUrl(String url, List<HttpCookie> cookies) {
        // cookies must not be null. An empty list loads the page with whatever cookies the
        // CookieManager already holds for the URL.
        CookieManager cookieManager = CookieManager.getInstance();
        for (HttpCookie cookie : cookies) {
            // Path is set to "/" so each cookie applies to the whole site
            String cookieString =cookie.getName() + "="
                    + cookie.getValue() + ";"
                    + "path=/";
            // Only name and value are kept. Domain, expiry and the other HttpCookie attributes are
            // dropped.
            cookieManager.setCookie(url , cookieString);
        }

        // Cookies are set before loading so the first request already carries them.
        wvProfile.loadUrl(url);
    }

    public void onEditProfileClicked() {
        if (delegate != null)
            delegate.onEditProfileClicked();
    }


    // Inner types / interfaces

    public interface SettingsProfileViewEventsDelegate {
        void onServerRequestedLogin();
        void onEditProfileClicked();
    }
}
