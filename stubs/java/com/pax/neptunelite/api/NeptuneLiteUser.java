// Stand-in for the PAX NeptuneLite SDK (a device SDK, not served): only the members the app calls.
package com.pax.neptunelite.api;

import android.content.Context;

import com.pax.dal.IDAL;
import com.pax.dal.StandInDal;

/** Hands out the device access layer; one per application. */
public class NeptuneLiteUser {
    private static final NeptuneLiteUser INSTANCE = new NeptuneLiteUser();
    private IDAL dal;

    public static NeptuneLiteUser getInstance() {
        return INSTANCE;
    }

    public synchronized IDAL getDal(Context context) throws Exception {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (dal == null) {
            dal = new StandInDal(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return dal;
    }
}
