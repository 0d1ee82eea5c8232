// Stand-in for the host server's API: the pipeline document.
package com.wm.data;

/**
 * An ordered list of key/value pairs; duplicate keys and null values are allowed.
 */
public interface IData
{
    /** Returns a new cursor positioned before the first entry. */
    IDataCursor getCursor();
}
