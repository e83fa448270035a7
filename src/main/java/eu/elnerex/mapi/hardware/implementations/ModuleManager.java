/*
 * Chooses a module factory for the current device and hands out modules from it. Either
 * constructor stores its Context or Activity and calls init. init checks whether the package
 * com.pax.ipp.neptune is installed and picks a PaxFactory if so, otherwise an AndroidFactory.
 * Every lookup, existsModule included, asks that factory for the module by type; the typed
 * accessors cast the result to the matching interface.
 */
package eu.elnerex.mapi.hardware.implementations;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import eu.elnerex.mapi.hardware.implementations.factory.AndroidFactory;
import eu.elnerex.mapi.hardware.implementations.factory.PaxFactory;
import eu.elnerex.mapi.hardware.interfaces.IModuleManager;
import eu.elnerex.mapi.hardware.interfaces.factory.Factory;
import eu.elnerex.mapi.hardware.interfaces.hardware.Hardware;
import eu.elnerex.mapi.hardware.interfaces.keyboard.IKeyboard;
import eu.elnerex.mapi.hardware.interfaces.printer.IPrinter;
import eu.elnerex.mapi.hardware.interfaces.serial.ISerialPortModule;
import eu.elnerex.mapi.hardware.interfaces.twostep.ITwoStep;

public class ModuleManager implements IModuleManager {

    private Activity activity;
    private Context context;
    private Factory factory;

    /**
     * Module manager depends on platform.
     *
     * @param context context
     */
    public ModuleManager(Context context) {
        this.context = context;
        init();
    }

    /**
     * Module manager depends on platform.
     *
     * @param activity activity
     */
    public ModuleManager(Activity activity) {
        this.activity = activity;
        init();
    }

    /**
     * Exactly one of context and activity is non-null, depending on the constructor used; context
     * is preferred whenever it is set.
     */
    private void init() {
        if (isOnPaxDevice()) {
            if (this.context != null) {
                this.factory = new PaxFactory(context);
            } else {
                this.factory = new PaxFactory(activity);
            }

        } else {
            this.factory = new AndroidFactory(this.context != null ? context : activity);
        }
    }

    private boolean isOnPaxDevice() {
        return isPackageInstalled("com.pax.ipp.neptune");
    }

    /**
     * The package lookup uses flags 0. NameNotFoundException means the package is absent, so the
     * method returns false instead of throwing.
     */
    private boolean isPackageInstalled(String packageName) {
        try {
            if (this.context != null) {
                this.context.getPackageManager().getPackageInfo(packageName, 0);
            } else {
                this.activity.getPackageManager().getPackageInfo(packageName, 0);
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public eu.elnerex.mapi.hardware.interfaces.module.Module module(ModuleType moduleType) {
        return factory.module(moduleType);
    }

    @Override
    public Boolean existsModule(ModuleType moduleType) {
        // A module counts as existing when the factory returns a non-null object for the type; the
        // object itself is not kept.
        return factory.module(moduleType) != null;
    }

    @Override
    public IPrinter printerModule() {
        // The typed accessors return null when the factory has no module of that type, and throw
        // ClassCastException if it returns a different class.
        return (IPrinter) this.factory.module(ModuleType.PRINTER);
    }

    @Override
    public ISerialPortModule serialModule() {
        return (ISerialPortModule) this.factory.module(ModuleType.SERIAL);
    }

    @Override
    public IKeyboard keyboardModule() {
        return (IKeyboard) this.factory.module(ModuleType.KEYBOARD);
    }

    @Override
    public Hardware hardwareModule() {
        return (Hardware) this.factory.module(ModuleType.HARDWARE);
    }

    @Override
    public ITwoStep twoStep() {
        return (ITwoStep) this.factory.module(ModuleType.TWOSTEP);
    }
}
