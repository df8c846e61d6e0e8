package com.bun.miitmdid.supplier;

/**
 * Stand-in for the MSA device identifier SDK (com.bun.miitmdid, not served): hands out the ids.
 */
public interface IdSupplier {

    String getOAID();

    String getVAID();

    String getAAID();

    void shutDown();
}
