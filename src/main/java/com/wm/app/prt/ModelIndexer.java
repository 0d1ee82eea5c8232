package com.wm.app.prt;

import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.Storage;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Index of the loaded fragments by model and by step. ModelManager adds and removes fragments
 * as it reads the packages; a change drops the model's cached QoS, which its fragments decide.
 */
public final class ModelIndexer
{
    /** Per model, its fragments by fragment id (sorted). */
    private static final Map<ModelIdentifier, TreeMap<String, PRTFragmentDef>> byModel
        = new LinkedHashMap<ModelIdentifier, TreeMap<String, PRTFragmentDef>>();

    private ModelIndexer()
    {
    }

    static synchronized void add(PRTFragmentDef frag)
    {
        TreeMap<String, PRTFragmentDef> frags = byModel.get(frag.getModelIdentifier());
        if (frags == null) {
            frags = new TreeMap<String, PRTFragmentDef>();
            byModel.put(frag.getModelIdentifier(), frags);
        }
        frags.put(frag.fragmentId, frag);
        Storage.removeQoSFromCache(frag.getModelIdentifier());
    }

    static synchronized void remove(PRTFragmentDef frag)
    {
        TreeMap<String, PRTFragmentDef> frags = byModel.get(frag.getModelIdentifier());
        if (frags == null || frags.get(frag.fragmentId) != frag) return;
        frags.remove(frag.fragmentId);
        if (frags.isEmpty()) byModel.remove(frag.getModelIdentifier());
        Storage.removeQoSFromCache(frag.getModelIdentifier());
    }

    /**
     * The model's first fragment: the first (by fragment id) holding a start step at the top
     * level, else the first by fragment id. Null when the model has no fragment loaded.
     */
    public static synchronized PRTFragmentDef getFirstFragforMid(ModelIdentifier modelIdentifier)
    {
        TreeMap<String, PRTFragmentDef> frags = byModel.get(modelIdentifier);
        if (frags == null) return null;
        for (PRTFragmentDef frag : frags.values()) {
            for (BaseStep step : frag.getSteps()) {
                if (step.getIsStart() && step.getContainerId() == null) return frag;
            }
        }
        return frags.firstEntry().getValue();
    }

    /** The first fragment of the instance's model; null when the instance or its model is unknown. */
    public static PRTFragmentDef getFirstFragforPid(String pid) throws ProcessException
    {
        ModelIdentifier modelIdentifier = Storage.getModelId(pid);
        return modelIdentifier == null ? null : getFirstFragforMid(modelIdentifier);
    }

    /** The model's fragment that defines the step; null if none does. */
    public static synchronized PRTFragmentDef getFragmentForStep(ModelIdentifier modelIdentifier, String stepId)
    {
        TreeMap<String, PRTFragmentDef> frags = byModel.get(modelIdentifier);
        if (frags == null) return null;
        for (PRTFragmentDef frag : frags.values()) {
            if (frag.getStep(stepId) != null) return frag;
        }
        return null;
    }

    /**
     * One map (fragment id to fragment) per loaded model whose id is modelId, any version; every
     * loaded model when all is true. Never null; the maps are copies.
     */
    public static synchronized Set<Map<String, PRTFragmentDef>> fragIdsForMid(String modelId, boolean all)
    {
        Set<Map<String, PRTFragmentDef>> result = new LinkedHashSet<Map<String, PRTFragmentDef>>();
        for (Map.Entry<ModelIdentifier, TreeMap<String, PRTFragmentDef>> e : byModel.entrySet()) {
            if (all || (modelId != null && modelId.equals(e.getKey().getModelId()))) {
                result.add(new LinkedHashMap<String, PRTFragmentDef>(e.getValue()));
            }
        }
        return result;
    }
}
