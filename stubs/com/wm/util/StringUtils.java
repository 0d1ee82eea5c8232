// Stand-in for the host server's API: string helpers.
package com.wm.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * String helpers. The array forms join with a separator and split skipping empty tokens.
 */
public class StringUtils
{
    public static boolean neitherNullNorEmpty(String s)
    {
        return s != null && s.length() > 0;
    }

    public static String convertNullToEmpty(String s)
    {
        return s == null ? "" : s;
    }

    /** Null-safe trim. */
    public static String trim(String s)
    {
        return s == null ? null : s.trim();
    }

    public static String stringArrayToString(String[] a, char sep)
    {
        return join(a, sep);
    }

    public static String integerArrayToString(Integer[] a, char sep)
    {
        return join(a, sep);
    }

    public static String[] stringArrayFromString(String s, char sep)
    {
        return s == null ? null : split(s, sep).toArray(new String[0]);
    }

    public static Integer[] integerArrayFromString(String s, char sep)
    {
        if (s == null)
            return null;
        List<String> tokens = split(s, sep);
        Integer[] a = new Integer[tokens.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = Integer.valueOf(tokens.get(i).trim());
        return a;
    }

    private static String join(Object[] a, char sep)
    {
        if (a == null)
            return null;
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < a.length; i++) {
            if (i > 0)
                b.append(sep);
            b.append(a[i]);
        }
        return b.toString();
    }

    private static List<String> split(String s, char sep)
    {
        List<String> tokens = new ArrayList<String>();
        StringTokenizer t = new StringTokenizer(s, String.valueOf(sep));
        while (t.hasMoreTokens()) {
            String token = t.nextToken();
            if (token.trim().length() > 0)
                tokens.add(token);
        }
        return tokens;
    }
}
