/*
 * Robolectric shadow for AbsSpinner that replaces the shadow's own setSelection with the
 * framework's, so a new selection reaches the listener at the next layout, as on a device. It
 * calls the framework method through a reflector interface whose @Direct method skips the shadow.
 */
package com.galvanor.localicious;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test host: a spinner whose setSelection tells its listener at the next layout, as Android does,
 * where Robolectric's own shadow tells it at once.
 */
@Implements(AbsSpinner.class)
public class AndroidSpinner extends ShadowAbsSpinner
{
    /**
     * The real spinner this shadow belongs to, set by Robolectric.
     */
    @RealObject
    private AbsSpinner mSpinner;

    @Implementation
    @Override
    protected void setSelection(int position)
    {
        // Going through the @Direct reflector runs AbsSpinner's own code; calling
        // mSpinner.setSelection here would reach this shadow again.
        reflector(SpinnerReflector.class, mSpinner).setSelection(position);
    }

    /**
     * Names the AbsSpinner method to call directly; its signature has to match the framework's.
     */
    @ForType(AbsSpinner.class)
    interface SpinnerReflector
    {
        @Direct
        void setSelection(int position);
    }
}
