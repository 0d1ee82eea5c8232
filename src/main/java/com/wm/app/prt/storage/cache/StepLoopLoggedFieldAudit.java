/*
 * Builds one PRA_STEPLOOPLOGGEDFIELD row, the loop-iteration form of the step logged field row:
 * the overloaded constructors pick STRINGVALUE, NUMBERVALUE or DATEVALUE from the value's Java
 * type and pass null for the other two.
 */
package com.wm.app.prt.storage.cache;

import java.util.Date;

/**
 * The value of a logged field of a loop iteration of a step (table PRA_STEPLOOPLOGGEDFIELD). Each value type has its own
 * column: STRINGVALUE, NUMBERVALUE or DATEVALUE.
 */
public class StepLoopLoggedFieldAudit extends AuditCacheRecord
{
    private static final String TABLE = "PRA_STEPLOOPLOGGEDFIELD";
    /**
     * Twelve columns, LOOPITERATION coming after STEPITERATION; each constructor passes twelve
     * values in this same order, so a column change must move the values with it.
     */
    private static final String COLUMNS = "INSTANCEID,INSTANCEITERATION,STEPID,STEPITERATION,LOOPITERATION,"
        + "DOCNAME,FIELDNAME,FIELDALIAS,STRINGVALUE,NUMBERVALUE,DATEVALUE,ISINPUT";

    public StepLoopLoggedFieldAudit(String pid, Integer iter, String sid, Integer stepIter, Integer loopIter,
                                    String docName, String fieldName, String fieldAlias, String value, Boolean isInput)
    {
        // A String goes to STRINGVALUE; the number and date columns are null.
        super(TABLE, COLUMNS, pid, iter, sid, stepIter, loopIter, docName, fieldName, fieldAlias, value, null, null, isInput);
    }

    public StepLoopLoggedFieldAudit(String pid, Integer iter, String sid, Integer stepIter, Integer loopIter,
                                    String docName, String fieldName, String fieldAlias, Double value, Boolean isInput)
    {
        // A Double goes to NUMBERVALUE; a bare null argument matches several constructors, so a
        // null value needs a cast.
        super(TABLE, COLUMNS, pid, iter, sid, stepIter, loopIter, docName, fieldName, fieldAlias, null, value, null, isInput);
    }

    public StepLoopLoggedFieldAudit(String pid, Integer iter, String sid, Integer stepIter, Integer loopIter,
                                    String docName, String fieldName, String fieldAlias, Date value, Boolean isInput)
    {
        // The Date goes to DATEVALUE and is turned into a Timestamp by put before binding.
        super(TABLE, COLUMNS, pid, iter, sid, stepIter, loopIter, docName, fieldName, fieldAlias, null, null, value, isInput);
    }
}
