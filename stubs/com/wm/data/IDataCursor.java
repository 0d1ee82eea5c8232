// Stand-in for the host server's API: a cursor over a pipeline document.
package com.wm.data;

/**
 * A position in an {@link IData}. Destroying it releases only the cursor, never the data.
 */
public interface IDataCursor
{
    /** Inserts a new entry after the current position and moves onto it. */
    void insertAfter(String key, Object value);

    /** Moves to the first entry with this key; returns whether there is one. */
    boolean first(String key);

    /** Moves to the first entry; returns false if there is none. */
    boolean first();

    /** Moves to the next entry; returns false at the end. */
    boolean next();

    /** Key at the current position, or null. */
    String getKey();

    /** Value at the current position, or null. */
    Object getValue();

    /** Releases the cursor. */
    void destroy();
}
