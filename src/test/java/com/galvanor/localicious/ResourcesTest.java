/*
 * Checks under Robolectric that the string resource app_name has the fixed id held in R, resolves
 * to the app's display name, and is also found by its entry name when looked up through
 * com.galvanor.R.
 */
package com.galvanor.localicious;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
    @Test
    public void resourcesResolveUnderTheirRJavaIds()
    {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0x7f060001, R.string.app_name);
        assertEquals("Localicious", context.getString(R.string.app_name));
        assertEquals("app_name", context.getResources().getResourceEntryName(com.galvanor.R.string.app_name));
    }
}
