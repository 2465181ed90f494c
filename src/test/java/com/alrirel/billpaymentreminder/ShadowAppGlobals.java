package com.alrirel.billpaymentreminder;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AppGlobals;
import android.app.Application;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * While Robolectric loads the application class it holds a placeholder Application on the system
 * context, whose files folder throws. Android has no initial application yet at that point, so
 * this answers null then, as Android does, and logback-android, set up from ApplicationEx's
 * static logger, starts instead of failing.
 */
@Implements(AppGlobals.class)
public class ShadowAppGlobals {

    @Implementation
    protected static Application getInitialApplication() {
        Application application = reflector(AppGlobalsReflector.class).getInitialApplication();
        return application == null || application.getClass() == Application.class ? null : application;
    }

    @ForType(AppGlobals.class)
    interface AppGlobalsReflector {
        @Static
        @Direct
        Application getInitialApplication();
    }
}
