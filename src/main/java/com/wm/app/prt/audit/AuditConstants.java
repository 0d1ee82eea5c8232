/*
 * Holds the shared names and values used to build and route process audit records. These are the
 * record type names that AuditAdmin passes to the logger registrar and that AuditCustomData writes
 * under AuditRecordType. They also include the keys under which values are stored in an audit
 * IData record, and the Integer flag values written under some of those keys. Because the same
 * strings are used when registering loggers and when building records, renaming a constant changes
 * both sides together.
 */
package com.wm.app.prt.audit;

public final class AuditConstants {

    /**
     * The eight record types from here through RECTYPE_CUSTOMLOOPDATA all share the process logger
     * configuration built in AuditAdmin.
     */
    public static final String RECTYPE_PROCESS = "com.wm.app.prt.audit.schema.ProcessRecordType";

    public static final String RECTYPE_PROCESSATREST = "com.wm.app.prt.audit.schema.ProcessAtRestRecordType";

    public static final String RECTYPE_PROCESSSTEP = "com.wm.app.prt.audit.schema.ProcessStepRecordType";

    public static final String RECTYPE_PROCESSSTEPLOOP = "com.wm.app.prt.audit.schema.ProcessStepLoopRecordType";

    public static final String RECTYPE_PROCESSTRANSITION = "com.wm.app.prt.audit.schema.ProcessTransitionRecordType";

    public static final String RECTYPE_PROCESSASSOC = "com.wm.app.prt.audit.schema.ProcessAssocRecordType";

    /**
     * AuditCustomData uses this record type when the loop iteration is not above 0, meaning a
     * field logged outside a loop.
     */
    public static final String RECTYPE_CUSTOMPROCESSDATA = "com.wm.app.prt.audit.schema.CustomProcessDataRecordType";

    /**
     * AuditCustomData uses this record type when the loop iteration is above 0; these records are
     * the only ones that also carry LOOP_ITERATION.
     */
    public static final String RECTYPE_CUSTOMLOOPDATA = "com.wm.app.prt.audit.schema.CustomLoopDataRecordType";

    public static final String RECTYPE_ERROR = "com.wm.app.b2b.server.audit.type.ErrorRecordType";

    public static final String RECTYPE_SERVICE = "com.wm.app.b2b.server.audit.type.ServiceRecordType";

    /**
     * This type is registered with the service logger, which has its own queue and database
     * destination, separate from the process records.
     */
    public static final String RECTYPE_SERVICEACTIVITY = "com.wm.app.b2b.server.audit.type.ServiceActivityRecordType";

    public static final String INSTANCE_ID = "InstanceID";

    public static final String INSTANCE_ITERATION = "InstanceIteration";

    public static final String PROCESS_KEY = "ProcessKey";

    public static final String MODEL_VERSION = "ModelVersion";

    public static final String PARENT_INSTANCE_ID = "ParentInstanceID";

    public static final String PARENT_INSTANCE_ITERATION = "ParentInstanceIteration";

    public static final String PARENT_STEP_ID = "ParentStepID";

    public static final String STEP_ID = "StepID";

    public static final String STEP_ITERATION = "StepIteration";

    public static final String PARENT_STEP_ITERATION = "ParentStepIteration";

    public static final String LOOP_ITERATION = "LoopIteration";

    public static final String PARENT_LOOP_ITERATION = "ParentLoopIteration";

    public static final String PARENT_STEP_TYPE = "ParentStepType";

    public static final String SYSTEM = "System";

    public static final String STATUS = "Status";

    public static final String SOURCE_STEP_ID = "SourceStepID";

    public static final String TARGET_STEP_ID = "TargetStepID";

    public static final String SOURCE_STEP_ITERATION = "SourceStepIteration";

    public static final String ERROR_MSG = "ErrorMessage";

    public static final String ERR_STACK_TRACE = "ErrStackTrace";

    public static final String SERVICE_NAME = "ServiceName";

    public static final String INPUT_FIELD = "InputField";

    public static final String PIPELINE = "Pipeline";

    public static final String PIPELINE_FLAG = "PipelineFlag";

    public static final String GLOBAL_DATA_FLAG = "GlobalDataFlag";

    public static final String EXTERNAL_ID = "ExternalID";

    public static final String SUBPROCESS_KEY = "SubprocessKey";

    public static final String USERNAME = "UserName";

    public static final String ROLENAME = "RoleName";

    public static final String FIELDS = "Fields";

    public static final String FIELD_VALUE_FLAG = "FieldValueFlag";

    public static final String FIELD_NAME = "FieldName";

    public static final String FIELD_ALIAS = "FieldAlias";

    public static final String DOCUMENT_NAME = "DocumentName";

    /**
     * STRING_VALUE, NUMBER_VALUE and DATE_VALUE are both record keys and the type tag of a
     * converted custom field, so a converted value is stored under the key that names its type.
     */
    public static final String STRING_VALUE = "StringValue";

    public static final String NUMBER_VALUE = "NumberValue";

    public static final String DATE_VALUE = "DateValue";

    public static final String USER_ID = "UserID";

    public static final String BRIEF_MESSAGE = "BriefMessage";

    public static final String FULL_MESSAGE = "FullMessage";

    public static final String ENTRY_TYPE = "EntryType";

    public static final String PROCESS_STEP_CONTEXT = "ProcessStepContext";

    public static final String RESUBMITTABLE = "Resubmittable";

    public static final String DURATION = "Duration";

    /**
     * This key holds the pipeline path a value was read from, including list indexes such as
     * Order/Items[1]/Price.
     */
    public static final String PATH = "Path";

    /**
     * createLoggedFieldAuditRecord writes this 0 under FIELD_VALUE_FLAG in every custom data
     * record it builds.
     */
    public static final Integer FIELD_VALUE_FLAG_VAL = 0;

    public static final Integer GLOBAL_DATA_FLAG_VAL = 0;

    /**
     * These are written under INPUT_FIELD: 1 when the logInput argument is true, and 0 otherwise.
     */
    public static final Integer INPUT_FIELD_INPUT = 1;

    public static final Integer INPUT_FIELD_OUTPUT = 0;

    public static final Integer SYS_IS = 1;

    public static final Integer SYS_WF = 2;

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private AuditConstants() {
    }
}
