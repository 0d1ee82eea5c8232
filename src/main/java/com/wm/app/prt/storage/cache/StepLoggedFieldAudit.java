/*
 * Builds one PRA_STEPLOGGEDFIELD row; the overloaded constructors choose the value column from the
 * value's Java type and leave the other two value columns null, so each row fills at most one of
 * them.
 */
package com.wm.app.prt.storage.cache;

import java.util.Date;

/**
 * The value of a logged field of a step (table PRA_STEPLOGGEDFIELD). Each value type has its own
 * column: STRINGVALUE, NUMBERVALUE or DATEVALUE.
 */
public class StepLoggedFieldAudit extends AuditCacheRecord
{
    private static final String TABLE = "PRA_STEPLOGGEDFIELD";
    /**
     * Eleven columns; each constructor passes exactly eleven values in this order, and put binds
     * value i to parameter i + 1.
     */
    private static final String COLUMNS = "INSTANCEID,INSTANCEITERATION,STEPID,STEPITERATION,"
        + "DOCNAME,FIELDNAME,FIELDALIAS,STRINGVALUE,NUMBERVALUE,DATEVALUE,ISINPUT";

    public StepLoggedFieldAudit(String pid, Integer iter, String sid, Integer stepIter,
                                String docName, String fieldName, String fieldAlias, String value, Boolean isInput)
    {
        // A String goes to STRINGVALUE; NUMBERVALUE and DATEVALUE are bound as null.
        super(TABLE, COLUMNS, pid, iter, sid, stepIter, docName, fieldName, fieldAlias, value, null, null, isInput);
    }

    public StepLoggedFieldAudit(String pid, Integer iter, String sid, Integer stepIter,
                                String docName, String fieldName, String fieldAlias, Double value, Boolean isInput)
    {
        // A Double goes to NUMBERVALUE; a bare null argument matches several constructors, so a
        // null value needs a cast.
        super(TABLE, COLUMNS, pid, iter, sid, stepIter, docName, fieldName, fieldAlias, null, value, null, isInput);
    }

    public StepLoggedFieldAudit(String pid, Integer iter, String sid, Integer stepIter,
                                String docName, String fieldName, String fieldAlias, Date value, Boolean isInput)
    {
        // The Date goes to DATEVALUE; put turns a plain java.util.Date into a Timestamp before
        // binding it.
        super(TABLE, COLUMNS, pid, iter, sid, stepIter, docName, fieldName, fieldAlias, null, null, value, isInput);
    }
}
