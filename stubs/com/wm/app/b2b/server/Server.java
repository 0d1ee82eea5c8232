// Stand-in for the host server's API: the server's start.
package com.wm.app.b2b.server;

import com.wm.app.prt.PRTStartup;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Starts the package, then runs service calls read from standard input, one a line:
 * {@code folder:service key=value key/sub=value ...}, and prints each output pipeline.
 */
public class Server
{
    public static void main(String[] args) throws Exception
    {
        // Unlike the host server, which serves clients until it is shut down, this stub only runs
        // calls read from standard input and exits the JVM once that input ends.
        PRTStartup.startup(System.getProperties());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] words = line.split("\\s+");
            IData pipe = IDataFactory.create();
            for (int i = 1; i < words.length; i++) {
                int eq = words[i].indexOf('=');
                if (eq > 0)
                    put(pipe, words[i].substring(0, eq), words[i].substring(eq + 1));
            }
            try {
                print("", Service.doInvoke(NSName.create(words[0]), pipe));
            } catch (Exception e) {
                System.out.println("error: " + e.getMessage());
            }
        }
        PRTStartup.shutdown();
        System.exit(0);
    }

    /** Puts the value under a path "a/b/c", creating the nested documents on first use. */
    private static void put(IData doc, String path, String value)
    {
        String[] keys = path.split("/");
        for (int i = 0; i < keys.length - 1; i++) {
            IDataCursor c = doc.getCursor();
            IData sub = IDataUtil.getIData(c, keys[i]);
            if (sub == null) {
                sub = IDataFactory.create();
                IDataUtil.put(c, keys[i], sub);
            }
            doc = sub;
        }
        IDataUtil.put(doc.getCursor(), keys[keys.length - 1], value);
    }

    private static void print(String prefix, IData doc)
    {
        IDataCursor c = doc.getCursor();
        for (boolean ok = c.first(); ok; ok = c.next()) {
            String key = prefix + c.getKey();
            Object v = c.getValue();
            if (v instanceof IData) {
                print(key + "/", (IData) v);
            } else if (v instanceof IData[]) {
                IData[] docs = (IData[]) v;
                for (int i = 0; i < docs.length; i++)
                    if (docs[i] != null)
                        print(key + "[" + i + "]/", docs[i]);
            } else if (v instanceof String[]) {
                System.out.println(key + "=" + StringUtils.stringArrayToString((String[]) v, ','));
            } else {
                System.out.println(key + "=" + v);
            }
        }
    }
}
