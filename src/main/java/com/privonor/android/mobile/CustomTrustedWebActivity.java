/*
 * Starts a view intent for a request's URL from the request's own activity. When a cached session
 * bundle is given, its extras are merged into the intent first. One shared instance from
 * getInstance serves all callers. Request and SplashScreen are immutable holders whose fields are
 * set once, at construction.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Opens a page outside the app, from the request's activity.
 */
final class CustomTrustedWebActivity {
    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static final CustomTrustedWebActivity INSTANCE = new CustomTrustedWebActivity();

    private CustomTrustedWebActivity() {
    }

    public static CustomTrustedWebActivity getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the URL with a plain ACTION_VIEW intent, adding the cached session's extras when there
     * is one.
     */
    public void launch(Request request, Bundle cachedSession) {
        // Uri.parse does not validate its input, so a malformed URL surfaces only when the system
        // tries to resolve the intent.
        final var intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.url));
        if (cachedSession != null) {
            intent.putExtras(cachedSession);
        }
        // startActivity throws ActivityNotFoundException when no installed app handles the view
        // intent, and that exception propagates to the caller.
        request.activity.startActivity(intent);
    }

    static final class Request {
        final Activity activity;
        final String url;
        final int screenOrientation;
        final SplashScreen splashScreen;

        Request(Activity activity, String url, int screenOrientation, SplashScreen splashScreen) {
            this.activity = activity;
            this.url = url;
            this.screenOrientation = screenOrientation;
            this.splashScreen = splashScreen;
        }
    }

    static final class SplashScreen {
        final CustomTrustedWebActivityImageRef image;
        final ImageView.ScaleType scaleType;
        final int backgroundColorRes;
        final int fadeOutDurationMillis;

        SplashScreen(CustomTrustedWebActivityImageRef image, ImageView.ScaleType scaleType, int backgroundColorRes, int fadeOutDurationMillis) {
            this.image = image;
            this.scaleType = scaleType;
            this.backgroundColorRes = backgroundColorRes;
            this.fadeOutDurationMillis = fadeOutDurationMillis;
        }
    }
}
