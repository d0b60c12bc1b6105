package com.galrotor.component.deviceinfo.support;

import java.lang.reflect.Method;

/** What the device-id SDK's ID supplier says, read by reflection: support and the OAID. */
public class SupportInfo {
    public final boolean isSupported;
    public final String oaid;

    public SupportInfo(Object supplier) {
        isSupported = Boolean.TRUE.equals(call(supplier, "isSupported"));
        Object id = call(supplier, "getOAID");
        oaid = id == null ? null : id.toString();
    }

    /** null when the supplier is null or lacks the method. */
    private static Object call(Object supplier, String name) {
        if (supplier == null) {
            return null;
        }
        try {
            Method method = supplier.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(supplier);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
