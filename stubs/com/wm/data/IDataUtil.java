// Stand-in for the host server's API: keyed access to a pipeline document.
package com.wm.data;

/**
 * Reads and writes entries by key through a cursor. None of these move the cursor.
 */
public class IDataUtil
{
    /** Replaces the value of the first entry with the key, or appends a new entry. */
    public static void put(IDataCursor c, String key, Object value)
    {
        Document doc = ((Cursor) c).doc;
        int i = doc.indexOf(key);
        if (i >= 0)
            doc.entries.get(i).value = value;
        else
            doc.entries.add(new Document.Entry(key, value));
    }

    /** Value of the first entry with the key, or null. */
    public static Object get(IDataCursor c, String key)
    {
        Document doc = ((Cursor) c).doc;
        int i = doc.indexOf(key);
        return i < 0 ? null : doc.entries.get(i).value;
    }

    /** The value as text (toString() of a non-String value), or null. */
    public static String getString(IDataCursor c, String key)
    {
        Object v = get(c, key);
        return v == null ? null : v.toString();
    }

    /** The value if it is a document, else null. */
    public static IData getIData(IDataCursor c, String key)
    {
        Object v = get(c, key);
        return v instanceof IData ? (IData) v : null;
    }

    /** True for a Boolean true or the text "true"; false otherwise or when absent. */
    public static boolean getBoolean(IDataCursor c, String key)
    {
        Object v = get(c, key);
        return v instanceof Boolean ? (Boolean) v : "true".equalsIgnoreCase(String.valueOf(v));
    }

    /** Removes the first entry with the key; nothing happens when it is absent. */
    public static void remove(IDataCursor c, String key)
    {
        Cursor cur = (Cursor) c;
        int i = cur.doc.indexOf(key);
        if (i < 0)
            return;
        cur.doc.entries.remove(i);
        if (i <= cur.pos)
            cur.pos--;
    }
}
