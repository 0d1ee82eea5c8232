package com.wm.app.prt.model;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Identifies a process model by its id and version. Either part may be null; with both null the
 * identifier is a "null" identifier.
 */
public class ModelIdentifier implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String modelId;
    private final String modelVersion;

    public ModelIdentifier(String modelId, String modelVersion)
    {
        this.modelId = modelId;
        this.modelVersion = modelVersion;
    }

    public String getModelId()
    {
        return modelId;
    }

    public String getModelVersion()
    {
        return modelVersion;
    }

    /** True when both the id and the version are null. */
    public boolean isNull()
    {
        return modelId == null && modelVersion == null;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof ModelIdentifier)) return false;
        ModelIdentifier other = (ModelIdentifier) o;
        return (modelId == null ? other.modelId == null : modelId.equals(other.modelId))
                && (modelVersion == null ? other.modelVersion == null : modelVersion.equals(other.modelVersion));
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(new Object[] {modelId, modelVersion});
    }
}
