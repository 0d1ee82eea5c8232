package com.wm.app.prt.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * Text form of documents for the logs.
 */
public final class MiscUtils
{
    private MiscUtils()
    {
    }

    /**
     * One line per key ("key = value"); nested documents and document lists are indented below
     * their key, list elements and array values marked with their index.
     */
    public static String formatIData(IData data)
    {
        StringBuffer sb = new StringBuffer();
        format(sb, data, "");
        return sb.toString();
    }

    private static void format(StringBuffer sb, IData data, String indent)
    {
        if (data == null) {
            return;
        }
        IDataCursor c = data.getCursor();
        if (c.first()) {
            do {
                formatValue(sb, c.getKey(), c.getValue(), indent);
            } while (c.next());
        }
        c.destroy();
    }

    private static void formatValue(StringBuffer sb, String key, Object value, String indent)
    {
        if (value instanceof IData) {
            sb.append(indent).append(key).append('\n');
            format(sb, (IData) value, indent + "  ");
        } else if (value instanceof Object[]) {
            Object[] ary = (Object[]) value;
            for (int i = 0; i < ary.length; i++) {
                formatValue(sb, key + "[" + i + "]", ary[i], indent);
            }
        } else {
            sb.append(indent).append(key).append(" = ").append(value).append('\n');
        }
    }
}
