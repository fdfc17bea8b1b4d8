package com.mivorio.dev628627.app651385;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Where Robolectric's shadows differ from Android in what the app relies on. Named in robolectric.properties, so
 * every test has them.
 */
public final class HostShadows {

    private HostShadows() {
    }

    /** Android calls onPrepareDialog each time a managed dialog is shown; ShadowActivity only when it creates it. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog shown = getDialogById(id);
            if (shown != null) {
                try {
                    Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class,
                            Bundle.class);
                    prepare.setAccessible(true);
                    prepare.invoke(realActivity, id, shown, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            return super.showDialog(id, args);
        }
    }

    /**
     * Android binds the service an intent names; ShadowInstrumentation hands every bindService the one binder set
     * last. AndroidHost registers each service's binder here.
     */
    @Implements(Instrumentation.class)
    public static class ServiceBindings extends ShadowInstrumentation {
        private final Map<ComponentName, IBinder> binders = new HashMap<>();

        void setBinder(ComponentName service, IBinder binder) {
            binders.put(service, binder);
        }

        @Override
        protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
            IBinder binder = intent.getComponent() != null ? binders.get(intent.getComponent()) : null;
            return binder != null ? new ServiceConnectionDataWrapper(intent.getComponent(), binder)
                    : super.getServiceConnectionDataWrapper(intent);
        }
    }
}
