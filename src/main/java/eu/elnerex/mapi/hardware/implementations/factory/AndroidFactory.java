package eu.elnerex.mapi.hardware.implementations.factory;

import android.content.Context;

import eu.elnerex.mapi.hardware.implementations.ModuleType;
import eu.elnerex.mapi.hardware.interfaces.factory.Factory;
import eu.elnerex.mapi.hardware.interfaces.module.Module;

/**
 * The factory of a plain Android device: it has none of the PAX hardware modules, so every
 * module() is null and callers report MODULE_DOES_NOT_EXISTS.
 */
public class AndroidFactory implements Factory {

    private final Context context;

    public AndroidFactory(Context context) {
        this.context = context;
    }

    @Override
    public Module module(ModuleType type) {
        return null;
    }
}
