package com.wm.app.prt;

import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.PRTExceptionConstants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Loads the fragment definitions of the packages from their folders and keeps ModelIndexer up to
 * date with them.
 *
 * Fragment files: <packagesDir>/<package>/*.xml, one fragment a file (packagesDir: watt.prt.packagesDir,
 * default "packages"). Absent attributes read as null, false or 0 unless a default is named. Root element:
 * <fragment id modelId modelVersion modelName singleServer usesJMS inputTrigger escalateUnhandledFailures
 *   hasUserTaskSteps> holding <qos loggingLevel eventLoggingLevel logTransitions volatileTracking
 *   volatileTransitions optimizeLocally enableResubmission/> (optional, for tool version < 4; absent ones keep
 *   the QoS defaults), <cancel/> (optional), <transition condition="timeout" .../> (optional, process level), <step>s.
 * <step id type(default "Step") label start logStepId(default id) container timeoutType("relative"|"absolute")
 *   timeout(ms) or timeoutField(pipeline field) eventName("ns/local") docType> with <transition condition(
 *   "normal"|"timeout"|"error", default normal) type(0-4) target destination/>s and an optional
 *   <boundaryError> holding <transition>s. A step with an eventName is a message-throw step.
 */
public final class ModelManager
{
    /** A loaded fragment and the file content it was read from. */
    private static final class Loaded
    {
        final PRTFragmentDef frag;
        final byte[] content;

        Loaded(PRTFragmentDef frag, byte[] content)
        {
            this.frag = frag;
            this.content = content;
        }
    }

    /** Per package, its loaded fragments by fragment id. */
    private static final Map<String, Map<String, Loaded>> packages = new HashMap<String, Map<String, Loaded>>();

    private ModelManager()
    {
    }

    private static File packagesDir()
    {
        return new File(System.getProperty("watt.prt.packagesDir", "packages"));
    }

    /**
     * Reads every fragment file of the package again and loads what changed. Returns the fragment
     * ids (String[], sorted) under "ExistingFragments" (unchanged), "ModifiedFragments" (content
     * changed, reloaded), "MissingFragments" (file gone, unloaded) and "NewFragments" (loaded
     * now); null when the package has no folder. A file that cannot be read fails the call and
     * nothing changes.
     */
    public static synchronized Map<String, String[]> rereadPackage(String pkg) throws ProcessException
    {
        File dir = new File(packagesDir(), pkg);
        if (!dir.isDirectory()) return null;

        Map<String, Loaded> read = new TreeMap<String, Loaded>();
        File[] files = dir.listFiles(new FilenameFilter() {
            public boolean accept(File d, String name)
            {
                return name.endsWith(".xml");
            }
        });
        Arrays.sort(files);
        for (File f : files) {
            Loaded l = readFragment(f);
            read.put(l.frag.fragmentId, l);
        }

        Map<String, Loaded> old = packages.get(pkg);
        if (old == null) old = new HashMap<String, Loaded>();
        List<String> existing = new ArrayList<String>();
        List<String> modified = new ArrayList<String>();
        List<String> missing = new ArrayList<String>();
        List<String> added = new ArrayList<String>();
        for (Map.Entry<String, Loaded> e : read.entrySet()) {
            Loaded before = old.get(e.getKey());
            if (before == null) {
                added.add(e.getKey());
            } else if (Arrays.equals(before.content, e.getValue().content)) {
                existing.add(e.getKey());
                e.setValue(before);
                continue;
            } else {
                modified.add(e.getKey());
                ModelIndexer.remove(before.frag);
            }
            ModelIndexer.add(e.getValue().frag);
        }
        for (Map.Entry<String, Loaded> e : new TreeMap<String, Loaded>(old).entrySet()) {
            if (!read.containsKey(e.getKey())) {
                missing.add(e.getKey());
                ModelIndexer.remove(e.getValue().frag);
            }
        }
        packages.put(pkg, read);

        Map<String, String[]> result = new LinkedHashMap<String, String[]>();
        result.put("ExistingFragments", existing.toArray(new String[0]));
        result.put("ModifiedFragments", modified.toArray(new String[0]));
        result.put("MissingFragments", missing.toArray(new String[0]));
        result.put("NewFragments", added.toArray(new String[0]));
        return result;
    }

    /** Reads every package folder under the packages folder; a package that fails is logged and skipped. */
    public static void loadAllPackages()
    {
        File[] dirs = packagesDir().listFiles(new FileFilter() {
            public boolean accept(File f)
            {
                return f.isDirectory();
            }
        });
        if (dirs == null) return;
        Arrays.sort(dirs);
        for (File dir : dirs) {
            try {
                rereadPackage(dir.getName());
            } catch (ProcessException e) {
                MessageLogger.exceptionGeneral(1000, e);
            }
        }
    }

    private static Loaded readFragment(File f) throws ProcessException
    {
        try {
            byte[] content = Files.readAllBytes(f.toPath());
            PRTFragmentDef frag = new PRTFragmentDef(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(content)).getDocumentElement());
            return new Loaded(frag, content);
        } catch (Exception e) {
            throw new ProcessException(e, PRTExceptionConstants.NO_MSG, f.getPath());
        }
    }
}
