/*
 * Sends every Activity's showDialog and removeDialog back to Activity's own code during tests, so
 * a dialog's id, its preparation on each show and its saved state follow the framework's
 * managed-dialog rules. Each @Implementation builds a reflector over the shadowed activity and
 * calls the matching Real method.
 */
package com.elvenix.GeorgesWassouf;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Android's own managed dialogs (showDialog, removeDialog) for the tests (robolectric.properties):
 * Robolectric's stand-ins neither prepare a dialog that is shown again nor keep the dialogs over
 * a rotation, which the screens rely on.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // The @Direct method reaches Activity's unshadowed body; without it, the call would come
        // back into this shadow and recurse.
        return reflector(Real.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Real.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Real {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
