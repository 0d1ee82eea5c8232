/*
 * Builds one process-model fragment from the root element of a fragment file. The constructor
 * reads the root's attributes into fields and takes the text of the first cancel child. It takes
 * the first transition whose condition is "timeout" as the process timeout, parses the optional
 * qos child, and creates a step for each step child. Steps are keyed by step id in file order. The
 * static helpers attr, children and transitions turn DOM lookups into null-on-absent values and
 * plain lists.
 */
package com.wm.app.prt.model;

import com.wm.app.prt.QualityOfService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A fragment of a process model, read from the root element of a fragment file (see ModelManager
 * for the format).
 */
public class PRTFragmentDef
{
    public String fragmentId;
    public boolean usesJMS;
    public boolean singleServer;
    public String inputTriggerName;
    /** The QoS of the file's qos element; null when the file has none. */
    public QualityOfService qos;

    private final ModelIdentifier modelIdentifier;
    private final String modelName;
    private final boolean escalateUnhandledFailures;
    private final boolean hasUserTaskSteps;
    private final String cancel;
    private final PRTTransitionOutputDef processTimeoutTransition;
    /**
     * LinkedHashMap keeps file order; a repeated step id replaces the earlier step but keeps that
     * step's place in iteration order.
     */
    private final Map<String, BaseStep> steps = new LinkedHashMap<String, BaseStep>();

    public PRTFragmentDef(Element root)
    {
        fragmentId = attr(root, "id");
        modelIdentifier = new ModelIdentifier(attr(root, "modelId"), attr(root, "modelVersion"));
        modelName = attr(root, "modelName");
        // Boolean.parseBoolean gives false for an absent attribute, so only a value of "true" in
        // any case turns these flags on.
        singleServer = Boolean.parseBoolean(attr(root, "singleServer"));
        usesJMS = Boolean.parseBoolean(attr(root, "usesJMS"));
        inputTriggerName = attr(root, "inputTrigger");
        escalateUnhandledFailures = Boolean.parseBoolean(attr(root, "escalateUnhandledFailures"));
        hasUserTaskSteps = Boolean.parseBoolean(attr(root, "hasUserTaskSteps"));
        List<Element> c = children(root, "cancel");
        // An empty cancel element gives "" rather than null.
        cancel = c.isEmpty() ? null : c.get(0).getTextContent();
        PRTTransitionOutputDef timeout = null;
        // Every transition's type is parsed here, so a non-numeric type on any transition makes
        // the constructor throw NumberFormatException.
        for (PRTTransitionOutputDef t : transitions(root)) {
            // The null check keeps the first timeout transition; later ones are ignored.
            if (timeout == null && "timeout".equals(t.condition)) timeout = t;
        }
        processTimeoutTransition = timeout;
        List<Element> q = children(root, "qos");
        // This must stay after modelIdentifier is set, because readQoS builds the QoS from it.
        if (!q.isEmpty()) qos = readQoS(q.get(0));
        for (Element s : children(root, "step")) {
            // The fragment is passed before construction ends: fields set above are already in
            // place, but steps holds only the steps added before this one.
            BaseStep step = BaseStep.create(s, this);
            steps.put(step.getStepId(), step);
        }
    }

    public ModelIdentifier getModelIdentifier()
    {
        return modelIdentifier;
    }

    /** Null when the file gives no model name. */
    public String getModelName()
    {
        return modelName;
    }

    public String getInputTriggerName()
    {
        return inputTriggerName;
    }

    public boolean hasUserTaskSteps()
    {
        return hasUserTaskSteps;
    }

    public boolean escalateUnhandledFailures()
    {
        return escalateUnhandledFailures;
    }

    /** The text of the cancel element, null when the fragment has no cancel data. */
    public Object getCancel()
    {
        return cancel;
    }

    /** Null when the fragment has no step of that id. */
    public BaseStep getStep(String stepId)
    {
        return steps.get(stepId);
    }

    public Collection<BaseStep> getSteps()
    {
        // This is a live view of the map, so iteration follows file order.
        return steps.values();
    }

    PRTTransitionOutputDef getProcessTimeoutTransition()
    {
        return processTimeoutTransition;
    }

    private QualityOfService readQoS(Element e)
    {
        QualityOfService q = new QualityOfService(modelIdentifier);
        String v;
        // The value is trimmed before parsing, so " 3 " gives 3; a non-numeric value throws
        // NumberFormatException.
        if ((v = attr(e, "loggingLevel")) != null) q.setLoggingLevel(Integer.parseInt(v.trim()));
        if ((v = attr(e, "eventLoggingLevel")) != null) q.setEventLoggingLevel(Integer.parseInt(v.trim()));
        if ((v = attr(e, "logTransitions")) != null) q.setLogTransitions(Integer.parseInt(v.trim()));
        if ((v = attr(e, "volatileTracking")) != null) q.setVolatileTracking(Integer.parseInt(v.trim()));
        if ((v = attr(e, "volatileTransitions")) != null) q.setVolatileTransitions(Integer.parseInt(v.trim()));
        if ((v = attr(e, "optimizeLocally")) != null) q.setOptimizeLocally(Integer.parseInt(v.trim()));
        // Unlike the numeric settings, this value is passed untrimmed.
        if ((v = attr(e, "enableResubmission")) != null) q.setEnableResubmissionString(v);
        return q;
    }

    /** The attribute's value, null when it is absent. */
    static String attr(Element e, String name)
    {
        // The hasAttribute check is needed because DOM getAttribute returns "" for an absent
        // attribute, which would hide absence from callers.
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    /** The child elements of that tag, in file order (direct children only). */
    static List<Element> children(Element e, String tag)
    {
        List<Element> list = new ArrayList<Element>();
        // The walk covers direct children only, and text and comment nodes fail the instanceof
        // test.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(((Element) n).getTagName())) list.add((Element) n);
        }
        return list;
    }

    /** The transition child elements; condition defaults to "normal", type to 0. */
    static List<PRTTransitionOutputDef> transitions(Element e)
    {
        List<PRTTransitionOutputDef> list = new ArrayList<PRTTransitionOutputDef>();
        for (Element t : children(e, "transition")) {
            String condition = attr(t, "condition");
            String type = attr(t, "type");
            // For example, a transition element with only target="s2" gives condition "normal",
            // type 0, target "s2" and a null destination.
            list.add(new PRTTransitionOutputDef(condition != null ? condition : "normal",
                    type != null ? Integer.parseInt(type.trim()) : 0, attr(t, "target"), attr(t, "destination")));
        }
        return list;
    }
}
