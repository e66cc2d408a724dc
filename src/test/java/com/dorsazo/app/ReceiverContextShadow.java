package com.dorsazo.app;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * On a phone a receiver registered on an activity gets that activity as onReceive's context;
 * Robolectric hands onReceive the sender's context. The app's receivers build dialogs and cast to
 * Activity with that context, so each receiver is registered through a stand-in that passes the
 * registering outer context on, as Android does; unregistering finds the stand-in again.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ReceiverContextShadow extends ShadowContextImpl {

    private static final Map<BroadcastReceiver, BroadcastReceiver> DELIVERERS = new WeakHashMap<>();

    /** Activity stages from the one being created to the one in front. */
    private static final Stage[] FRONT = {Stage.PRE_ON_CREATE, Stage.CREATED, Stage.STARTED, Stage.RESTARTED,
            Stage.RESUMED, Stage.PAUSED};

    @RealObject
    private Context realContext;

    @Implementation
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        BroadcastReceiver deliverer;
        synchronized (DELIVERERS) {
            deliverer = DELIVERERS.remove(receiver);
        }
        super.unregisterReceiver(deliverer != null ? deliverer : receiver);
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return register(receiver, filter, 0);
    }

    @Implementation
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return register(receiver, filter, flags);
    }

    private Intent register(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        Context registeredOn = ReflectionHelpers.callInstanceMethod(realContext, "getOuterContext");
        if (!(registeredOn instanceof Activity)) {
            // Robolectric gives activities the application's context as their base, so the
            // activity registering is the one coming up or in front.
            for (Stage stage : FRONT) {
                for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                    Context c = a.getBaseContext();
                    while (c instanceof ContextWrapper) {
                        c = ((ContextWrapper) c).getBaseContext();
                    }
                    if (c == realContext && !(registeredOn instanceof Activity)) {
                        registeredOn = a;
                    }
                }
            }
        }
        final Context outer = registeredOn;
        Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
        BroadcastReceiver deliverer = receiver == null ? null : new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.onReceive(outer, intent);
            }
        };
        if (receiver != null) {
            synchronized (DELIVERERS) {
                DELIVERERS.put(receiver, deliverer);
            }
        }
        return ReflectionHelpers.callInstanceMethod(instrumentation, "registerReceiver",
                from(BroadcastReceiver.class, deliverer), from(IntentFilter.class, filter),
                from(int.class, flags), from(Context.class, outer));
    }
}
