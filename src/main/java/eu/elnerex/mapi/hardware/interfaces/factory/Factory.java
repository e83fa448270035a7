package eu.elnerex.mapi.hardware.interfaces.factory;

import eu.elnerex.mapi.hardware.implementations.ModuleType;
import eu.elnerex.mapi.hardware.interfaces.module.Module;

/**
 * Builds the hardware modules of one kind of device; module() is null for a module the device lacks.
 */
public interface Factory {
    Module module(ModuleType type);
}
