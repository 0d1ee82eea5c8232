package com.wm.app.prt;

/**
 * Pipeline paths of logged fields.
 */
public final class StepPipeline
{
    private StepPipeline()
    {
    }

    /**
     * Path of a field inside the pipeline document docName, as read by
     * {@link com.wm.app.prt.util.PRTExpressionEval#getFieldUsingPath}: "docName/field". Kind 0
     * names the field of a partner document by its field id, kind 2 any other field by its name; with
     * no document name the path is the field alone.
     */
    public static String getPath(int kind, String docName, String field)
    {
        if (docName == null || docName.length() == 0) {
            return field;
        }
        return docName + "/" + field;
    }
}
