package com.galrotor.component.deviceinfo.support;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Proxy;

/**
 * Registers for the device-id SDK's support callback. The SDK is found by reflection at run time,
 * so the app carries no compile-time tie to it.
 */
public class SupportRegistrar {
    private static final String TAG = "SupportRegistrar";
    private static final String SDK_HELPER = "com.bun.miitmdid.core.MdidSdkHelper";
    private static final String LISTENER = "com.bun.miitmdid.interfaces.IIdentifierListener";

    /** The holder gets its SupportInfo once the SDK answers; without the SDK it stays empty. */
    public SupportCallbacks.SupportCallbackHolder register(Context context) {
        SupportCallbacks.SupportCallbackImpl holder = new SupportCallbacks.SupportCallbackImpl();
        try {
            Class<?> listenerClass = Class.forName(LISTENER);
            Object listener = Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[]{listenerClass},
                    new SupportInvocationHandler(this, holder));
            Class.forName(SDK_HELPER).getMethod("InitSdk", Context.class, boolean.class, listenerClass)
                    .invoke(null, context, true, listener);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, "device-id SDK not available: " + e);
        }
        return holder;
    }
}
