package com.dorsazo.app;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * On a phone a receiver registered on an activity gets that activity as onReceive's context;
 * Robolectric hands it the activity's ContextImpl. The app's receivers build dialogs and cast to
 * Activity with that context, so this gives them the outer context as Android does.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ReceiverContextShadow extends ShadowContextImpl {

    @RealObject
    private Context realContext;

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return register(receiver, filter, 0);
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return register(receiver, filter, flags);
    }

    private Intent register(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        Context outer = ReflectionHelpers.callInstanceMethod(realContext, "getOuterContext");
        Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        return ReflectionHelpers.callInstanceMethod(instrumentation, "registerReceiver",
                from(BroadcastReceiver.class, receiver), from(IntentFilter.class, filter),
                from(int.class, flags), from(Context.class, outer));
    }
}
