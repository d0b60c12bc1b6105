/*
 * Checks what the support registrar leaves in its callback holder under Robolectric. With the
 * device's secure ANDROID_ID setting written first, register returns a SupportCallbackImpl whose
 * result reports support and carries that same ID as oaid. The invocation handler, when called
 * with a method that is not the listener's, leaves the holder's supportInfo null.
 */
package com.galrotor.component.deviceinfo.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SupportRegistrarTest {

    @Test
    public void registeringLeavesTheDevicesIdInTheResult() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        SupportCallbacks.SupportCallbackImpl holder = (SupportCallbacks.SupportCallbackImpl) new SupportRegistrar().register(app);
        assertTrue(holder.result.supportInfo.isSupported);
        assertEquals("9774d56d682e549c", holder.result.supportInfo.oaid);
    }

    @Test
    public void anotherMethodOfTheListenerLeavesTheResultAlone() throws Exception {
        SupportCallbacks.SupportCallbackImpl holder = new SupportCallbacks.SupportCallbackImpl();
        // Object's hashCode stands for any call the proxy gets besides the listener's; the proxy
        // argument is null and there are no arguments.
        new SupportInvocationHandler(new SupportRegistrar(), holder)
                .invoke(null, Object.class.getMethod("hashCode"), new Object[0]);
        assertNull(holder.result.supportInfo);
    }
}
