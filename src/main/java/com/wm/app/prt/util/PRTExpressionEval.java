package com.wm.app.prt.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.List;

/**
 * Reads a field of a document by path.
 */
public final class PRTExpressionEval
{
    private PRTExpressionEval()
    {
    }

    /**
     * Resolves a path such as "Order/Lines[1]/Qty": segments separated by '/' name keys of nested
     * documents, and "[i]" after a key selects element i of an array or list value. Returns null
     * when a key or element is absent or a segment does not lead into a document.
     */
    public static Object getFieldUsingPath(IData doc, String path)
    {
        if (doc == null || path == null) {
            return null;
        }
        Object current = doc;
        for (String segment : path.split("/")) {
            if (!(current instanceof IData)) {
                return null;
            }
            int bracket = segment.indexOf('[');
            String key = bracket < 0 ? segment : segment.substring(0, bracket);
            IDataCursor c = ((IData) current).getCursor();
            current = IDataUtil.get(c, key);
            c.destroy();
            while (bracket >= 0 && current != null) {
                int close = segment.indexOf(']', bracket);
                if (close < 0) {
                    return null;
                }
                int index;
                try {
                    index = Integer.parseInt(segment.substring(bracket + 1, close).trim());
                } catch (NumberFormatException e) {
                    return null;
                }
                current = element(current, index);
                bracket = segment.indexOf('[', close);
            }
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    private static Object element(Object value, int index)
    {
        if (value instanceof Object[]) {
            Object[] ary = (Object[]) value;
            return index >= 0 && index < ary.length ? ary[index] : null;
        }
        if (value instanceof List) {
            List list = (List) value;
            return index >= 0 && index < list.size() ? list.get(index) : null;
        }
        return null;
    }
}
