/*
 * Normalises a URL typed by the user so it carries a scheme, and rejects schemes outside a short
 * allowed set. clean holds the rules and reports problems as Invalid, or as its subclass Empty for
 * blank input. validateUrlUi runs clean on the text of an EditText, shows any error as a toast,
 * and writes the cleaned text back into the field.
 */
package com.melvotix.vivokeyapp;

import android.content.Context;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

public class VivoUrlCleaner {

    /**
     * Schemes accepted as given. clean compares the lower-cased scheme against these, so "HTTPS:"
     * passes too.
     */
    private static final Set<String> SCHEMES_ALLOWED = new HashSet<>();
    static {
        SCHEMES_ALLOWED.add("http");
        SCHEMES_ALLOWED.add("https");
        SCHEMES_ALLOWED.add("tel");
        SCHEMES_ALLOWED.add("mailto");
        SCHEMES_ALLOWED.add("sms");
    }

    private static final String SCHEME_DEFAULT = "https";

    public static class Invalid extends Exception { public Invalid(String m) { super(m); } }
    public static class Empty extends Invalid { public Empty(String m) { super(m); } }

    public static String clean(String url, boolean emptyOk) throws Invalid {
        // Blank input is returned as is when allowed; otherwise Empty is thrown, and callers
        // catching Invalid receive it as well.
        if (url.length() == 0) {
            if (emptyOk) {
                return url;
            } else {
                throw new Empty("The URL is blank");
            }
        }

        int schemeIndex = url.indexOf(':');
        if (schemeIndex  == -1) {
            return SCHEME_DEFAULT + "://" + url;
        } else {
            String scheme = url.substring(0, schemeIndex);
            if (SCHEMES_ALLOWED.contains(scheme.toLowerCase())) {
                return url;
            } else if (url.substring(schemeIndex + 1).matches("\\d+(/.*)?")) {
                // A host with a port, such as "example.org:8080/path", has no scheme.
                return SCHEME_DEFAULT + "://" + url;
            } else {
                throw new Invalid("Unexpected scheme");
            }
        }
    }

    /** First cleanup, then return true if ok to proceed */
    public static boolean validateUrlUi(boolean validationRequired, EditText urlView, Context context, boolean allowEmpty) {
        // When no validation is required, the field is neither cleaned nor changed.
        if (!validationRequired) {
            return true;
        }

        String currentUrl = urlView.getText().toString();
        String cleanedUrl;
        try {
            cleanedUrl = clean(currentUrl, allowEmpty);
        } catch (VivoUrlCleaner.Invalid invalid) {
            Toast.makeText(context, "Invalid URL: " + invalid.getMessage(), Toast.LENGTH_SHORT).show();
            return false;
        }

        // The cleaned value is written back only when it differs, so a field whose input was
        // already clean is left untouched.
        if (!currentUrl.equals(cleanedUrl)) {
            urlView.setText(cleanedUrl);
        }

        return true;
    }
}
