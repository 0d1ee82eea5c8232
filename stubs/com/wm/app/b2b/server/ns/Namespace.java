// Stand-in for the host server's API: the server's namespace of named nodes.
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.jms.consumer.JMSTrigger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The namespace. Its only nodes are the JMS triggers the packages define: a trigger is the
 * properties file "&lt;packagesDir&gt;/&lt;package&gt;/&lt;trigger name&gt;.trigger" with
 * connectionAliasName=ALIAS and destinations=Q1,Q2 (packagesDir: watt.prt.packagesDir).
 */
public class Namespace
{
    private static final Namespace CURRENT = new Namespace();

    public static Namespace current()
    {
        return CURRENT;
    }

    /** The trigger with that name, read from its file in any package folder, or null. */
    public Object getNode(String name)
    {
        File[] pkgs = new File(System.getProperty("watt.prt.packagesDir", "packages")).listFiles();
        if (name == null || pkgs == null)
            return null;
        for (int i = 0; i < pkgs.length; i++) {
            File f = new File(pkgs[i], name + ".trigger");
            if (f.isFile())
                return read(f);
        }
        return null;
    }

    private static JMSTrigger read(File f)
    {
        Properties p = new Properties();
        try {
            InputStream in = new FileInputStream(f);
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("cannot read " + f, e);
        }
        return new JMSTrigger(p.getProperty("connectionAliasName"), p.getProperty("destinations", "").split(","));
    }
}
