/*
 * Builds the hardware modules for a PAX terminal once, at construction, and hands them out by type
 * through module(). Both constructors store the context, fetch the IDAL handle from
 * NeptuneLiteUser and then call init(), which uses that handle to decide which optional modules
 * exist. Hardware, serial, camera and two-step modules are always added. Printer, keyboard and
 * barcode scanner modules are added only when the handle was obtained and reports the module as
 * supported. Modules are only constructed here; none of them is initialized.
 */
package eu.elnerex.mapi.hardware.implementations.factory;

import android.app.Activity;
import android.content.Context;

import com.pax.dal.IDAL;
import com.pax.dal.IDeviceInfo;
import com.pax.neptunelite.api.NeptuneLiteUser;

import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.hardware.implementations.ModuleType;
import eu.elnerex.mapi.hardware.implementations.barcodeScanner.PaxBarcodeScannerModule;
import eu.elnerex.mapi.hardware.implementations.hardware.PaxHardwareModule;
import eu.elnerex.mapi.hardware.implementations.keyboard.PaxKeyboardModule;
import eu.elnerex.mapi.hardware.implementations.printer.PaxPrinterModule;
import eu.elnerex.mapi.hardware.implementations.serial.PaxSerialPortModule;
import eu.elnerex.mapi.hardware.implementations.twostep.TwoStep;
import eu.elnerex.mapi.hardware.interfaces.factory.Factory;
import eu.elnerex.mapi.hardware.interfaces.module.Module;

import java.util.HashMap;
import java.util.Map;

/**
 * PaxFactory - Factory class for initializing hardware specific Modules
 * 
 * Context can be application or activity.
 */
public class PaxFactory implements Factory {

    /**
     * Stays null if fetching the DAL fails; init() then skips every optional module.
     */
    private IDAL idal;
    /**
     * Filled once by init(); any type not put here makes module() return null.
     */
    private Map<ModuleType, Module> modules;
    private Context context;
    /**
     * Set only by the Activity constructor; the barcode scanner and camera modules receive this
     * field, not context.
     */
    private Activity activity;

    public IDAL getIdal() {
        return idal;
    }

    /**
     * The order matters: setIDAL must run before init(), because init reads idal to probe the
     * optional modules.
     */
    public PaxFactory(Context context) {
        this.context = context;
        setIDAL(context);
        init();
    }

    /**
     * The activity is set as both the activity and the context, so every module built from
     * context receives it.
     */
    public PaxFactory(Activity activity) {
        this.activity = activity;
        this.context = activity;
        setIDAL(activity);
        init();
    }

    /**
     * Exceptions are logged and swallowed and idal is left null, so a missing DAL does not abort
     * construction.
     */
    private void setIDAL(Context context) {
        try {
            idal = NeptuneLiteUser.getInstance().getDal(context);
        } catch (Exception e) {
            MPALogging.log("PaxFactory: ", e);
        }
    }

    private void init() {
        modules = new HashMap<>();
        modules.put(ModuleType.HARDWARE, new PaxHardwareModule(context));
        modules.put(ModuleType.SERIAL, new PaxSerialPortModule(context));

        // PAX module ids: 6 = printer, 5 = keyboard, 17 = barcode scanner
        if (idal != null && idal.getDeviceInfo().getModuleSupported(6).equals(IDeviceInfo.ESupported.YES)) {
            modules.put(ModuleType.PRINTER, new PaxPrinterModule(context));
        }
        if (idal != null &&  idal.getDeviceInfo().getModuleSupported(5).equals(IDeviceInfo.ESupported.YES)) {
            modules.put(ModuleType.KEYBOARD, new PaxKeyboardModule(context));
        }

        if (idal != null && idal.getDeviceInfo().getModuleSupported(17).equals(IDeviceInfo.ESupported.YES)) {
            modules.put(ModuleType.BARCODE_SCANNER, new PaxBarcodeScannerModule(activity));
        }
        // Added without a support check, so CAMERA is present even when BARCODE_SCANNER is not;
        // each of them gets its own PaxBarcodeScannerModule instance.
        modules.put(ModuleType.CAMERA, new PaxBarcodeScannerModule( activity));
        modules.put(ModuleType.TWOSTEP, new TwoStep(context));
    }

    @Override
    public Module module(ModuleType type) {
        return modules.get(type);
    }

}
