/*
 * Gives the device's hardware modules, both through a generic lookup by ModuleType and through one
 * typed accessor for each kind of module.
 */
package eu.elnerex.mapi.hardware.interfaces;

import eu.elnerex.mapi.hardware.implementations.ModuleType;
import eu.elnerex.mapi.hardware.interfaces.hardware.Hardware;
import eu.elnerex.mapi.hardware.interfaces.keyboard.IKeyboard;
import eu.elnerex.mapi.hardware.interfaces.module.Module;
import eu.elnerex.mapi.hardware.interfaces.printer.IPrinter;
import eu.elnerex.mapi.hardware.interfaces.serial.ISerialPortModule;
import eu.elnerex.mapi.hardware.interfaces.twostep.ITwoStep;

/**
 * Gives the device's hardware modules.
 */
public interface IModuleManager {
    /**
     * This is the generic lookup. The typed accessors below return narrower types for the common
     * modules.
     */
    Module module(ModuleType moduleType);

    /**
     * Returns a boxed Boolean rather than a primitive.
     */
    Boolean existsModule(ModuleType moduleType);

    IPrinter printerModule();

    ISerialPortModule serialModule();

    IKeyboard keyboardModule();

    Hardware hardwareModule();

    ITwoStep twoStep();
}
