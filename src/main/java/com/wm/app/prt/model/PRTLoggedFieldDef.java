package com.wm.app.prt.model;

/**
 * A field of a step's document that is logged as custom audit data. The field type is 0 string,
 * 1 number, 2 timestamp, 3 binary logged as a string.
 */
public class PRTLoggedFieldDef
{
    public String docName;
    /** True for a field of a partner document addressed by fieldID. */
    public boolean isTN;
    public String fieldID;
    public String fieldName;
    public String fieldAlias;
    public int fieldType;
}
