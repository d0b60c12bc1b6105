/* Stand-in for the device-id SDK's ID supplier (see MdidSdkHelper). */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
