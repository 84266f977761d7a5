/*
 * Lazily fetches one shared MnemonicsManager on first request; synchronization stops concurrent
 * first calls from fetching twice.
 */
package com.mathworks.desktop.mnemonics;

public class MnemonicsManagerFactory
{
    private static MnemonicsManager sInstance;

    public static synchronized MnemonicsManager getInstance()
    {
        if (sInstance == null) {
            sInstance = MnemonicsManagers.get();
        }
        return sInstance;
    }
}
