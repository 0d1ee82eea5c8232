package com.wm.app.prt.log;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.StorageJDBC;

/**
 * Per-model instance logging switch, as stored with the model definition.
 */
public final class InstanceLogger
{
    private InstanceLogger()
    {
    }

    /**
     * False for a null model identifier.
     */
    public static boolean isModelLogging(ModelIdentifier modelIdentifier) throws ProcessException
    {
        if (modelIdentifier == null) {
            return false;
        }
        return StorageJDBC.isModelInstanceLoggingEnabled(modelIdentifier.getModelId());
    }
}
