// Stand-in for the host server's API: creates pipeline documents.
package com.wm.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates empty {@link IData} documents.
 */
public class IDataFactory
{
    /** Returns a new empty, serializable document. */
    public static IData create()
    {
        return new Document();
    }
}

/**
 * The document: a list of entries in insertion order.
 */
class Document implements IData, Serializable
{
    private static final long serialVersionUID = 1L;

    /** One key/value pair. */
    static class Entry implements Serializable
    {
        private static final long serialVersionUID = 1L;
        final String key;
        Object value;

        Entry(String key, Object value)
        {
            this.key = key;
            this.value = value;
        }
    }

    final List<Entry> entries = new ArrayList<Entry>();

    public IDataCursor getCursor()
    {
        return new Cursor(this);
    }

    /** The entries as {key=value, ...}. */
    public String toString()
    {
        StringBuffer text = new StringBuffer("{");
        for (Entry e : entries)
            text.append(text.length() > 1 ? ", " : "").append(e.key).append('=').append(e.value);
        return text.append('}').toString();
    }

    /** Index of the first entry with the key, or -1. */
    int indexOf(String key)
    {
        for (int i = 0; i < entries.size(); i++) {
            String k = entries.get(i).key;
            if (k == null ? key == null : k.equals(key))
                return i;
        }
        return -1;
    }
}

/**
 * A cursor over a {@link Document}; position -1 is before the first entry.
 */
class Cursor implements IDataCursor
{
    final Document doc;
    int pos = -1;

    Cursor(Document doc)
    {
        this.doc = doc;
    }

    public void insertAfter(String key, Object value)
    {
        pos = Math.min(pos + 1, doc.entries.size());
        doc.entries.add(pos, new Document.Entry(key, value));
    }

    public boolean first(String key)
    {
        int i = doc.indexOf(key);
        if (i < 0)
            return false;
        pos = i;
        return true;
    }

    public boolean first()
    {
        pos = doc.entries.isEmpty() ? -1 : 0;
        return pos == 0;
    }

    public boolean next()
    {
        if (pos + 1 >= doc.entries.size()) {
            pos = doc.entries.size();
            return false;
        }
        pos++;
        return true;
    }

    public String getKey()
    {
        return valid() ? doc.entries.get(pos).key : null;
    }

    public Object getValue()
    {
        return valid() ? doc.entries.get(pos).value : null;
    }

    public void destroy()
    {
    }

    private boolean valid()
    {
        return pos >= 0 && pos < doc.entries.size();
    }
}
