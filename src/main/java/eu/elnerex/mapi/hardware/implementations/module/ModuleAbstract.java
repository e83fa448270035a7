package eu.elnerex.mapi.hardware.implementations.module;

import eu.elnerex.mapi.hardware.interfaces.module.Module;

/**
 * Base of the hardware modules: a subclass calls super.initialize() once its device handles are
 * open, which marks it initialized.
 */
public abstract class ModuleAbstract implements Module {

    private volatile boolean initialized;

    @Override
    public void initialize() {
        initialized = true;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }
}
