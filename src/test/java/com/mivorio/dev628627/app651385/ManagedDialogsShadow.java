package com.mivorio.dev628627.app651385;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;

/**
 * Android's part in showDialog: Android calls onPrepareDialog each time a managed dialog is shown, Robolectric's
 * ShadowActivity only when it creates the dialog. Named in robolectric.properties, so every test has it.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog shown = getDialogById(id);
        if (shown != null) {
            try {
                Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
                prepare.setAccessible(true);
                prepare.invoke(realActivity, id, shown, args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return super.showDialog(id, args);
    }
}
