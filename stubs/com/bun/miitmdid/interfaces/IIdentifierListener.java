/* Stand-in for the device-id SDK's listener, found by SupportRegistrar by reflection. */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupported, IdSupplier supplier);
}
