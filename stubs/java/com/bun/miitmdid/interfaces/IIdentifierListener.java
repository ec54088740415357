package com.bun.miitmdid.interfaces;

/**
 * Stand-in for the MSA device-id SDK's callback: the answer to a lookup.
 */
public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
