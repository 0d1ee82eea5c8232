package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.prt.HealthCheck;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.DynamicSubprocessTransitionEvent;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.event.EventMetaData;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.ProcessData;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.Config;
import com.wm.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static; the protected constructor allows only subclasses or same-package code to
 * create instances.
 */
public class StorageJDBC {
    /**
     * Table labels passed to executeQuery and executeUpdate only to tag performance timings; none
     * of them is spliced into SQL text.
     */
    private static final String WM_PRT_STORE = "WmPRTStore";
    private static final String PRT_STEP_STATE = "PRTStepState";
    private static final String PRT_PROCESS = "PRTProcess";
    private static final String PRT_STEP_QUEUE = "PRTStepQueue";
    private static final String PRT_TIMER_ENTRY = "PRTTimerEntry";
    private static final String WM_PROCESS_DEFINITION = "WmProcessDefinition";

    // This variable holds the unique serverId
    private static String serverId = null;
    /**
     * Pool aliases handed to JDBCConnectionManager for borrowing, releasing, removing and
     * reinitialising connections, and as the first key of the statement cache in getStatement.
     */
    public static final String PROCESS_AUDIT_POOL = "ProcessAudit";
    public static final String PROCESS_ENGINE_POOL = "ProcessEngine";
    public static final String IS_CORE_AUDIT_POOL = "ISCoreAudit";
    /**
     * With a value of 2, each retry loop makes at most two attempts: a failure on the first
     * attempt (exc 0) logs, sleeps one second and loops; a failure on the second (exc 1, where exc
     * + 1 == 2) throws in most methods.
     */
    public static final int MAX_DB_RETRIES = 2;
    
    /**
     * Used as the timing label for the two INSTALLED_COMPONENT version queries.
     */
    public static final String INSTALLED_COMPONENT = "Installed_Component";
    
    /**
     * Map from instance id to the marker object of a pushSuspensionList call in progress. The same
     * map also serves as the monitor for wait and notifyAll, so every access to it sits inside
     * synchronized(syncvars).
     */
    public static java.util.Map syncvars = Collections.synchronizedMap(new HashMap());

    static {
        // Runs once at class load. The server name and the watt.server.port setting, with "5555"
        // passed as the default, are joined with a colon. For a server named host1 on port 5555,
        // serverId becomes "host1:5555". This id is written into the SERVERID column of
        // suspension, process, iteration and step-state rows.
        String port = Config.getProperty("5555", "watt.server.port");
        serverId = ServerAPI.getServerName() + ":" + port;
    }
    
    /**
     * Returns the enabled flag followed by the QoS columns. Columns by position: 1 ENABLED, 2
     * LOGTRANSITIONS, 3 LOGGINGLEVEL, 4 VOLATILETRACKING, 5 VOLATILETRANSITIONS, 6
     * OPTIMIZELOCALLY, 7 ENABLERESUBMISSION, 8 max deployment version, 9 TOOLVERSION, 10
     * EVENTLOGGINGLEVEL. Grouping by DEPLOYMENTVERSION and sorting it descending puts the newest
     * deployment first, which is the only row isModelEnabled reads.
     */
    private static final String MDLE_QOS_PID
    = "select ENABLED, LOGTRANSITIONS, LOGGINGLEVEL, VOLATILETRACKING," 
        + " VOLATILETRANSITIONS, OPTIMIZELOCALLY, ENABLERESUBMISSION, max(DEPLOYMENTVERSION), TOOLVERSION, EVENTLOGGINGLEVEL"
        + " from WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ?"
        + " GROUP BY ENABLED, LOGTRANSITIONS, LOGGINGLEVEL, EVENTLOGGINGLEVEL, VOLATILETRACKING, VOLATILETRANSITIONS, OPTIMIZELOCALLY, ENABLERESUBMISSION, DEPLOYMENTVERSION,"
        + " TOOLVERSION ORDER BY DEPLOYMENTVERSION DESC";
    /**
     * Sets ENABLED on every row of one model version. MDLUPD_PID2 below applies the opposite value
     * to all other versions of the same key, so running both leaves only the chosen version
     * enabled.
     */
    private static final String MDLUPD_PID
    = "update WMPROCESSDEFINITION set ENABLED = ? where PROCESSKEY = ? and MODELVERSION = ?";
    
    private static final String MDLUPD_PID2
    = "update WMPROCESSDEFINITION set ENABLED = ? where PROCESSKEY = ? and MODELVERSION <> ?";
    
    /**
     * Highest deployment number for one key and version; setModelExists runs it against the
     * ProcessAudit database.
     */
    private static final String MDLE_EXISTS_PID
    = "select max(DEPLOYMENTVERSION) from WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ?";
    /**
     * One row per enabled version of a key. There is no ORDER BY, so whichModelEnabled, which
     * reads only the first row, gets whichever enabled version the database returns first.
     */
    private static final String MDLE_PID2
    = "select PROCESSKEY,MODELVERSION,max(DEPLOYMENTVERSION) from WMPROCESSDEFINITION where PROCESSKEY = ? and ENABLED = 1" 
        + " group by PROCESSKEY,MODELVERSION";
    
    /**
     * Writes the four QoS settings that setModelQoS stores, to every deployment row of the key and
     * version.
     */
    private static final String MDLUPD_QOS_PID
    = "update WMPROCESSDEFINITION set LOGTRANSITIONS = ?, LOGGINGLEVEL = ?, ENABLERESUBMISSION = ?, EVENTLOGGINGLEVEL = ?"
        + " where PROCESSKEY = ? and MODELVERSION = ?";
    /**
     * Same as MDLE_QOS_PID without ENABLED, so every position shifts down by one: 1
     * LOGTRANSITIONS, 2 LOGGINGLEVEL, 3 VOLATILETRACKING, 4 VOLATILETRANSITIONS, 5
     * OPTIMIZELOCALLY, 6 ENABLERESUBMISSION, 7 max version, 8 TOOLVERSION, 9 EVENTLOGGINGLEVEL.
     * getModelQoS reads these indexes.
     */
    private static final String MDL_QOS_PID
    = "select LOGTRANSITIONS, LOGGINGLEVEL, VOLATILETRACKING, VOLATILETRANSITIONS,"
        + " OPTIMIZELOCALLY, ENABLERESUBMISSION, max(DEPLOYMENTVERSION), TOOLVERSION, EVENTLOGGINGLEVEL"
        + " FROM WMPROCESSDEFINITION"
        + " where PROCESSKEY = ? and MODELVERSION = ? group by LOGTRANSITIONS, LOGGINGLEVEL,"
        + " EVENTLOGGINGLEVEL, VOLATILETRACKING, VOLATILETRANSITIONS, OPTIMIZELOCALLY, ENABLERESUBMISSION, DEPLOYMENTVERSION,"
        + " TOOLVERSION ORDER BY DEPLOYMENTVERSION DESC";
    
    /**
     * Tracking flag per version; the select below orders by deployment version so that the newest
     * deployment's flag comes first.
     */
    private static final String MDL_TRACK_PID
    = "update WMPROCESSDEFINITION set TRACKINGENABLED = ? where PROCESSKEY = ? and MODELVERSION = ?";
    private static final String MDLE_TRACK_PID
    = "select TRACKINGENABLED,max(DEPLOYMENTVERSION) as DEPLOYMENTVERSION from WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ?" 
        + " group by TRACKINGENABLED ORDER BY DEPLOYMENTVERSION DESC";
    
    /**
     * Instance logging applies to a model key across all of its versions, so neither statement
     * filters on MODELVERSION.
     */
    private static final String MDL_UPD_LOGGING
    = "update WMPROCESSDEFINITION set INSTANCELOGGING = ? where PROCESSKEY = ?";
    private static final String MDL_GET_LOGGING
    = "select INSTANCELOGGING from WMPROCESSDEFINITION where PROCESSKEY = ? group by INSTANCELOGGING";
    
    /**
     * TOOLVERSION of the newest deployment of a key and version; getModelToolVersion reads only
     * the first row.
     */
    private static final String MDL_TOOL_VERSION
    = "select TOOLVERSION, max(DEPLOYMENTVERSION) as DEPLOYMENTVERSION from WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ?"
        + " group by TOOLVERSION ORDER BY DEPLOYMENTVERSION DESC";
    /**
     * Step ids of the newest deployment only. The subquery needs the key and version a second
     * time, so parameters 3 and 4 repeat 1 and 2.
     */
    private static final String MDL_STEPS 
    = "select STEPID from WMSTEPDEFINITION where PROCESSKEY = ? and MODELVERSION = ? and DEPLOYMENTVERSION = (select max(DEPLOYMENTVERSION) from WMSTEPDEFINITION "
        + "WHERE PROCESSKEY = ? and MODELVERSION = ?) GROUP BY STEPID";
    
    /**
     * Run by truncateProcessAtRest against the ProcessAudit pool.
     */
    private static final String TRUNC_ATREST 
    = "truncate table WMPROCESSATREST";
    
    /**
     * A step timer is identified by instance, step, iteration and timer type. A process-level
     * timer has a null STEPID, which must be matched with IS NULL because "= ?" bound to null
     * matches no row in SQL.
     */
    private static final String TIMERENTRY_DEL 
    = "delete from PRTTIMERENTRY where INSTANCEID = ? and STEPID = ? and STEPITERATION = ? and TIMERTYPE = ?";
    private static final String TIMERENTRY_DEL_PROC
    = "delete from PRTTIMERENTRY where INSTANCEID = ? and STEPID IS NULL";
    
    /**
     * Single-column lookups of a timer's expiry. getTimerEntry caps them at one row.
     */
    private static final String TIMERENTRY_GET 
    = "select EXPIRES from PRTTIMERENTRY where INSTANCEID=? and STEPID=? and STEPITERATION=? and TIMERTYPE=?";
    private static final String TIMERENTRY_GET_PROC
    = "select EXPIRES from PRTTIMERENTRY where INSTANCEID=? and STEPID IS NULL";
    /**
     * Timers whose owning instance has one of three status values, supplied by the caller. Joining
     * PRTPROCESS adds the model id and version to each row.
     */
    private static final String TIMERENTRY_GET_RUNNING 
    = "select distinct PRTTIMERENTRY.INSTANCEID, PRTTIMERENTRY.STEPID, PRTTIMERENTRY.STEPITERATION, PRTTIMERENTRY.EXPIRES, PRTPROCESS.MODELID," 
        + " PRTPROCESS.MODELVERSION from PRTTIMERENTRY, PRTPROCESS where PRTTIMERENTRY.INSTANCEID = PRTPROCESS.INSTANCEID and (PRTPROCESS.STATUS = ? or PRTPROCESS.STATUS = ?"
        + " or PRTPROCESS.STATUS = ?)";
    /**
     * Column order matches the five getters used in setTimerEntry.
     */
    private static final String TIMERENTRY_ADD 
    = "insert into PRTTIMERENTRY (INSTANCEID,STEPID,STEPITERATION,EXPIRES,TIMERTYPE) values(?,?,?,?,?)";
    /**
     * Both select-star queries are read by getNextEntry by position (1 instance, 2 step, 3
     * iteration, 4 expires, 5 type). They depend on the table's column order matching the order in
     * TIMERENTRY_ADD. Ascending EXPIRES hands out the oldest timers first.
     */
    private static final String TIMERENTRY_GET_ASC 
    = "select * from PRTTIMERENTRY where EXPIRES <= ? order by EXPIRES asc";
    private static final String TIMERENTRY_GET_ALL 
    = "select * from PRTTIMERENTRY order by EXPIRES asc";
    /**
     * With the row cap of 1 set in getNextExpiry, this yields the earliest expiry at or after the
     * given time.
     */
    private static final String TIMERENTRY_GET_EXPIRES 
    = "select EXPIRES from PRTTIMERENTRY where EXPIRES >= ? order by EXPIRES asc";
    /**
     * Built once at class load by concatenating Timeout.STEP_TIMEOUT_TYPE into the SQL. It has no
     * parameters and removes every step-type timer of every instance.
     */
    private static final String TIMERENTRY_DEL_STEP
    = "delete from PRTTIMERENTRY where TIMERTYPE=" + Timeout.STEP_TIMEOUT_TYPE;
    
    /**
     * Instances of one model with either of two statuses bound by the caller; PID_GET_RUNNING
     * below is the same without the model filter.
     */
    private static final String PID_GET_RUNNING_BYMID
    = "select instanceid from PRTPROCESS where (STATUS = ? or STATUS = ?) and modelid = ?";
    /**
     * Union of instances with one status and instances with either of two other statuses that also
     * have at least one PRTSTEPSUSPENSION row. Parameters alternate between status and model id,
     * as bound in getPIDsByMidForStat case 11.
     */
    private static final String PID_GET_SUSPENDED_BYMID
    = "select instanceid from prtprocess where status = ? and modelid = ?" 
        + " UNION (select distinct(instanceid) from prtprocess where modelid = ?"
        + " and (status = ? or status = ?) and exists (select * from prtstepsuspension S2 where s2.instanceid = prtprocess.instanceid))";
    private static final String PID_GET_RUNNING 
    = "select instanceid from PRTPROCESS where (STATUS = ? or STATUS = ?)";
    /**
     * Same union as PID_GET_SUSPENDED_BYMID without the model filter; three status parameters.
     */
    private static final String PID_GET_SUSPENDED
    = "select instanceid from prtprocess where status = ? UNION" 
        + " (select distinct(instanceid) from prtprocess where (status = ? or status = ?)"
        + " and exists (select * from prtstepsuspension S2 where s2.instanceid = prtprocess.instanceid))";
    
    /**
     * SUBPROCESSINSTANCEID may be null, which is why removeSuspendedSid has a separate IS NULL
     * delete.
     */
    private static final String SU_ADD 
    = "insert into PRTSTEPSUSPENSION (INSTANCEID,SUBPROCESSINSTANCEID,STEPID,SERVERID) values (?,?,?,?)";
    private static final String SU_GET 
    = "select SUBPROCESSINSTANCEID, STEPID from PRTSTEPSUSPENSION where INSTANCEID = ?";
    private static final String SU_DEL 
    = "delete from PRTSTEPSUSPENSION where INSTANCEID = ? and SUBPROCESSINSTANCEID = ? and STEPID = ?";
    private static final String SU_DEL_NULL
    = "delete from PRTSTEPSUSPENSION where INSTANCEID = ? and SUBPROCESSINSTANCEID IS NULL and STEPID = ?";
    
    /**
     * Within one instance and step, a queue is keyed by event type, subprocess index, subprocess
     * step iteration and subprocess model id. A stored row with a null model id matches any bound
     * model id. MAX(POS) over no rows yields NULL, which enqueueStepEvent turns into -1.
     */
    private static final String SQ_GET_MAX_POS
    = "select max(POS) from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ?"
        + " and EVENTTYPE = ? and SUBPROCESSINDEX = ? and SUBPROCESSSTEPITER = ?"
        + " and (SUBPROCESSMODELID = ? or SUBPROCESSMODELID is null)";
    /**
     * POS = 0 marks the head entry of each queue, the one currently offered to the step. The next
     * two statements read only heads.
     */
    private static final String SQ_GET_EVT_TYPES
    = "select EVENTTYPE,SUBPROCESSINDEX,SUBPROCESSSTEPITER,SUBPROCESSMODELID,EVENTMETADATA from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ?"
        + " and POS = 0";
    private static final String SQ_GET_ALL_EVT_DATA
    = "select EVENTDATA from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ?"
        + " and POS = 0";
    private static final String SQ_GET_EVT_DATA
    = "select EVENTDATA from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ?"
        + " and EVENTTYPE = ? and SUBPROCESSINDEX = ? and SUBPROCESSSTEPITER = ?"
        + " and (SUBPROCESSMODELID = ? or SUBPROCESSMODELID is null) and POS = 0";
    private static final String SQ_INS
    = "insert into PRTSTEPQUEUE (INSTANCEID,STEPID,POS,EVENTTYPE,SUBPROCESSINDEX,SUBPROCESSSTEPITER,SUBPROCESSMODELID,EVENTDATA,EVENTMETADATA)"
        + " values (?,?,?,?,?,?,?,?,?)";
    /**
     * Heads only; entries behind them stay and are moved up by SQ_UPD_POS.
     */
    private static final String SQ_DEL_ALL
    = "delete from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ? and POS = 0";
    private static final String SQ_DEL 
    = "delete from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ?"
        + " and EVENTTYPE = ? and SUBPROCESSINDEX = ? and SUBPROCESSSTEPITER = ?"
        + " and (SUBPROCESSMODELID = ? or SUBPROCESSMODELID is null) and POS = 0";
    /**
     * Counts queued entries behind the heads whose event type does not begin with '!'.
     * dequeueAllStepEvents subtracts this number from the instance's track count.
     */
    private static final String SQ_DEL_QUEUE_COUNT
    = "select count(*) from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ?"
        + " and POS <> 0 and EVENTTYPE not like '!%'";
    private static final String SQ_DEL_QUEUE
    = "delete from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ?";
    /**
     * Moves every entry of the instance and step one place forward, so entries at position 1
     * become the new heads at 0.
     */
    private static final String SQ_UPD_POS
    = "update PRTSTEPQUEUE set POS = POS - 1 where INSTANCEID = ? and STEPID = ?";
    private static final String SQ_COUNT
    = "select count(*) from PRTSTEPQUEUE where INSTANCEID = ? and STEPID = ?"
        + " and POS = 0";
    
    /**
     * Status, model identity, context stack and subprocess lookups on the PRTPROCESS row keyed by
     * INSTANCEID.
     */
    private static final String PS_GETSTAT 
    = "select STATUS from PRTPROCESS where INSTANCEID = ?";
    private static final String PS_SETSTAT 
    = "update PRTPROCESS set STATUS = ?, CURRENTTIME = ? where INSTANCEID = ?";
    private static final String PS_SETSTAT_AND_VERSION 
    = "update PRTPROCESS set STATUS = ?, MODELVERSION = ?, CURRENTTIME = ? where INSTANCEID = ?";
    /**
     * Twenty-three parameters, bound by position in insertProcessContext; the positions of
     * SERVERID (12), CURRENTTIME (13) and CREATETIME (14) are bound outside its null/non-null
     * branch.
     */
    private static final String PS_ADD 
    = "insert into PRTPROCESS (INSTANCEID,STATUS,MODELID,MODELVERSION,PARENTINSTANCEIDSTACK,"
        + "PARENTMODELID,PARENTMODELVERSION,PARENTSTEPIDSTACK,PARENTSTEPTYPE,REQUIREDDOCS,CONTEXTSTACK,SERVERID,CURRENTTIME,CREATETIME,SUBPROCESSINDEX,SUBPROCESSSTEPITERSTACK,"
        + "SUBPROCESSLOOPITERSTACK,NEEDSREPLY,RETRYCOUNT,ROOTINSTANCEID,PARENTINSTANCEID,PARENTSTEPID,ISDEBUG)"
        + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    private static final String PS_GETMID 
    = "select MODELID,MODELVERSION from PRTPROCESS where INSTANCEID = ?";
    /**
     * Fifteen columns, read by position in getProcessStack; CONTEXTSTACK at position 7 is selected
     * but not read.
     */
    private static final String PS_GETSTACK 
    = "select PARENTINSTANCEIDSTACK,PARENTMODELID,PARENTMODELVERSION,PARENTSTEPIDSTACK,PARENTSTEPTYPE,REQUIREDDOCS,CONTEXTSTACK,CREATETIME,SUBPROCESSINDEX,"
        + "SUBPROCESSSTEPITERSTACK,SUBPROCESSLOOPITERSTACK,NEEDSREPLY,RETRYCOUNT,ROOTINSTANCEID,ISDEBUG from PRTPROCESS where INSTANCEID = ?";    
    /**
     * Unlike PS_ADD, this leaves STATUS, SERVERID, the timestamps, RETRYCOUNT and ISDEBUG
     * unchanged; INSTANCEID is the fifteenth parameter.
     */
    private static final String PS_SETSTACK 
    = "update PRTPROCESS set PARENTINSTANCEIDSTACK =?, PARENTMODELID =?, PARENTMODELVERSION =?," 
        + " PARENTSTEPIDSTACK =?, PARENTSTEPTYPE =?, REQUIREDDOCS =?, CONTEXTSTACK =?,"
        + " SUBPROCESSINDEX =?, SUBPROCESSSTEPITERSTACK =?, SUBPROCESSLOOPITERSTACK =?,"
        + " NEEDSREPLY =?, ROOTINSTANCEID =?, PARENTINSTANCEID =?, PARENTSTEPID =? where INSTANCEID =?";
    private static final String PS_GET_SUBPROCESSES
    = "select INSTANCEID from PRTPROCESS where PARENTINSTANCEID = ? and  PARENTSTEPID = ?";
    
    /**
     * Rows of iterations per instance; IT_GET's descending order plus a one-row cap yields the
     * latest.
     */
    private static final String IT_ADD 
    = "insert into PRTINSTANCEITER (INSTANCEID,LASTITERATION,SERVERID) values (?,?,?)";
    private static final String IT_GET 
    = "select LASTITERATION from PRTINSTANCEITER where INSTANCEID = ? order by LASTITERATION DESC";
    
    /**
     * Rewrites cross-reference rows from an old instance id to a new combined id.
     */
    private static final String XREF_UPD 
    = "update WMPRTXREF set INSTANCEID = ? where INSTANCEID = ?";
    
    /**
     * NEXTSTEPITERATION is exposed to callers as the step's try count; JOINSTATE holds a
     * binary-encoded map.
     */
    private static final String SS_SEL 
    = "select NEXTSTEPITERATION,LOOPCOUNTER,JOINSTATE from PRTSTEPSTATE where INSTANCEID = ? and STEPID = ?";
    private static final String SS_ITER_SEL 
    = "select NEXTSTEPITERATION from PRTSTEPSTATE where INSTANCEID = ? and STEPID = ?";
    private static final String SS_UPD 
    = "update PRTSTEPSTATE set NEXTSTEPITERATION = ?, LOOPCOUNTER = ?, JOINSTATE = ? where INSTANCEID = ? and STEPID = ?";
    private static final String SS_INS 
    = "insert into PRTSTEPSTATE (INSTANCEID,STEPID,NEXTSTEPITERATION,LOOPCOUNTER,JOINSTATE,SERVERID) values (?,?,?,?,?,?)";
    
    /**
     * TRACKCOUNT is changed relative to its current value, so concurrent updates add rather than
     * overwrite.
     */
    private static final String STORE_SEL 
    = "select TRACKCOUNT from WMPRTSTORE where INSTANCEID = ?";
    private static final String STORE_INS 
    = "insert into WMPRTSTORE (INSTANCEID,TRACKCOUNT) values (?,?)";
    private static final String STORE_UPD 
    = "update WMPRTSTORE set TRACKCOUNT = TRACKCOUNT + ? where INSTANCEID = ?";
    
    /**
     * Statements run in array order by deleteProcess, removing the rows that reference an instance
     * from each table before the PRTPROCESS row itself.
     */
    private static final String[] DEL_SQL;
    static {
        DEL_SQL = new String[] {
                "delete from PRTSTEPSTATE where INSTANCEID = ?",
                "delete from PRTSTEPSUSPENSION where INSTANCEID = ?",
                "delete from PRTSTEPQUEUE where INSTANCEID = ?",
                "delete from PRTUUIDPIDXREF where INSTANCEID = ?",
                "delete from PRTTIMERENTRY where INSTANCEID = ?",
                "delete from WMPRTSTORE where INSTANCEID = ?",
                "delete from PRTPROCESS where INSTANCEID = ?"
        };
    }
    
    /**
     * The join requires the cross-reference's model id and version to match the instance's current
     * ones, so a row for a version the instance no longer runs is not returned.
     */
    private static final String UUIDXREF_SEL
    = "SELECT p1.instanceid,p1.stepid,p1.stepiter,p1.externalstep,p1.auditstatus" 
        + " FROM PRTUUIDPIDXREF p1,PRTPROCESS p2"
        + " WHERE p1.instanceid = p2.instanceid and p1.modelid = p2.modelid and p1.modelversion = p2.modelversion and p1.uuid = ?" 
        + " and p1.modelid = ? and p1.modelversion = ?";
    private static final String UUIDXREF_INS
    = "insert into PRTUUIDPIDXREF (uuid, modelid, modelversion, instanceid, stepid," 
        + " stepiter, externalstep, AuditStatus) values (?,?,?,?,?,?,?,?)";
    private static final String UUIDXREF_UPD
    = "UPDATE PRTUUIDPIDXREF SET auditstatus= 'C' WHERE uuid = ? and modelid = ? and modelversion = ?";  
    
    /**
     * Health probes: only whether the query executes matters, and an empty result still counts as
     * success.
     */
    private static final String CHECK_PROCESS_ENGINE_DB 
    = "select INSTANCEID from PRTTIMERENTRY where INSTANCEID='1'";
    private static final String CHECK_PROCESS_AUDIT_DB
    = "select INSTANCEID FROM PRA_PROCESS where INSTANCEID='1'";
    /**
     * The COMPONENT_LEVEL string is parsed as an integer by getProcessEngineDBVersion and
     * getProcessAuditDBVersion.
     */
    private static final String PROCESS_ENGINE_DB_VERSION
    = "select COMPONENT_LEVEL from INSTALLED_COMPONENT WHERE COMPONENT_CD='PRE'";
    private static final String PROCESS_AUDIT_DB_VERSION
    = "select COMPONENT_LEVEL from INSTALLED_COMPONENT WHERE COMPONENT_CD='PRA'";
    
    protected StorageJDBC() {
        super();
    }

    /**
     * Only exists == true touches the database; false returns at once.
     */
    public static void setModelExists(ModelIdentifier modelIdentifier, boolean exists) 
                                        throws ProcessException, ISRuntimeException {
        if (!exists)return ;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        // Retry pattern shared by most methods: the finally block releases the connection on every
        // attempt, even before continue or break, so each attempt borrows afresh.
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessAudit();

                stmt = getStatementFromProcessAudit(conn, MDLE_EXISTS_PID, "MDLE_EXISTS_PID");
                stmt.setString(1, modelIdentifier.getModelId());
                stmt.setString(2, modelIdentifier.getModelVersion());
                set = executeQuery(stmt, WM_PROCESS_DEFINITION);
            } catch (SQLException e) {
                // add check for db status
                if (!checkProcessAuditDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                // On the last allowed attempt the SQL error goes to the caller wrapped as a
                // storage ProcessException.
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                // Logs the error and sleeps one second before the loop makes another attempt.
                wrapDBException(e);
            } finally {
                disposeProcessAuditConnection(conn, set);
            }
            // Reached only when the try block completes without an exception.
            break;
        }
    }

    /**
     * Either identifier may be a null identifier, and that half is then skipped. Enabling runs
     * first and also turns off every other version of the same key, then the disable identifier is
     * turned off. There is a single attempt with no retry, and any SQL error other than an
     * unreachable database is logged and rethrown as a ProcessException.
     */
    public static void setModelEnabled(ModelIdentifier enableModelIdentifier, ModelIdentifier disableModelIdentifier)
    throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
            // getConnectionFromPool puts the connection in auto-commit mode, so each update takes
            // effect when it runs, regardless of the commit flag passed to executeUpdate.
            conn = connectToProcessAudit();
            
            if (!enableModelIdentifier.isNull()) {
                // Enable

                stmt = getStatementFromProcessAudit(conn, MDLUPD_PID, "MDLUPD_PID");
                stmt.setInt(1, 1);
                stmt.setString(2, enableModelIdentifier.getModelId());
                stmt.setString(3, enableModelIdentifier.getModelVersion());
                
                int rows = executeUpdate( conn, stmt, false, WM_PROCESS_DEFINITION, 1);
                // Zero rows means no definition row exists for that key and version; the error
                // names the "execution" setting.
                if (rows == 0)
                    throw new ProcessException(
                            PRTExceptionConstants.EXC_STORE_ERROR_MODEL_ENABLE,
                            enableModelIdentifier.getModelId(), enableModelIdentifier.getModelVersion(), "execution");

                // Turns off every other version of the same key, so after an enable call only one
                // version of a key has ENABLED = 1.
                stmt = getStatementFromProcessAudit(conn, MDLUPD_PID2, "MDLUPD_PID2");
                stmt.setInt(1, 0);
                stmt.setString(2, enableModelIdentifier.getModelId());
                stmt.setString(3, enableModelIdentifier.getModelVersion());
                
                executeUpdate( conn, stmt, true, WM_PROCESS_DEFINITION, 1);
            }
            
            if (!disableModelIdentifier.isNull()) {
                // Disable

                stmt = getStatementFromProcessAudit(conn, MDLUPD_PID, "MDLUPD_PID");
                stmt.setInt(1, 0);
                stmt.setString(2, disableModelIdentifier.getModelId());
                stmt.setString(3, disableModelIdentifier.getModelVersion());
                
                int rows = executeUpdate( conn, stmt, true, WM_PROCESS_DEFINITION, 1);
                 // A disable that matches no rows is also reported as an error.
                 if (rows == 0)
                    throw new ProcessException(
                            PRTExceptionConstants.EXC_STORE_ERROR_MODEL_DISABLE,
                            disableModelIdentifier.getModelId(), disableModelIdentifier.getModelVersion());
           }
        } catch (SQLException e) {
           // add check for db status
            if (!checkProcessAuditDBStatus(conn)) {
                removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
                throw new ISRuntimeException(
                           MessageUtil.getGeneralMsg(518));    
           }
            MessageLogger.exceptionGeneral(512, e);
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        } finally {
            disposeProcessAuditConnection(conn, null);
        }
    }
    
    /**
     * Same as the enable half of setModelEnabled: enables the given version, then disables all
     * other versions of its key. A null identifier only borrows and returns a connection.
     */
    public static void enableProcessForExecution(ModelIdentifier modelIdentifier) 
                                throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
             conn = connectToProcessAudit();
            
            if (!modelIdentifier.isNull()){
             stmt = getStatementFromProcessAudit(conn, MDLUPD_PID, "MDLUPD_PID");
            stmt.setInt(1, 1);
            stmt.setString(2, modelIdentifier.getModelId());
            stmt.setString(3, modelIdentifier.getModelVersion());
            
            int rows = executeUpdate( conn, stmt, false, WM_PROCESS_DEFINITION, 1);
            if (rows == 0)
                throw new ProcessException(
                        PRTExceptionConstants.EXC_STORE_ERROR_MODEL_ENABLE,
                        modelIdentifier.getModelId(), modelIdentifier.getModelVersion(), "execution");

            stmt = getStatementFromProcessAudit(conn, MDLUPD_PID2, "MDLUPD_PID2");
            stmt.setInt(1, 0);
            stmt.setString(2, modelIdentifier.getModelId());
            stmt.setString(3, modelIdentifier.getModelVersion());
            
            executeUpdate( conn, stmt, true, WM_PROCESS_DEFINITION, 1);
        }
        } catch (SQLException e) {
          // add check for db status
            if (!checkProcessAuditDBStatus(conn)) {
                removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
                throw new ISRuntimeException(
                          MessageUtil.getGeneralMsg(518));    
          }
            MessageLogger.exceptionGeneral(512, e);
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        } finally {
            disposeProcessAuditConnection(conn, null);
        }
    }
    
    /**
     * Turns off one version without touching other versions of the key. A zero-row update means no
     * definition exists and is reported as a ProcessException.
     */
    public static void disableProcessForExecution(ModelIdentifier modelIdentifier) 
                                throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
             conn = connectToProcessAudit();
            
            if (!modelIdentifier.isNull()) {
              stmt = getStatementFromProcessAudit(conn, MDLUPD_PID, "MDLUPD_PID");
            stmt.setInt(1, 0);
            stmt.setString(2, modelIdentifier.getModelId());
            stmt.setString(3, modelIdentifier.getModelVersion());
            
            int rows = executeUpdate( conn, stmt, true, WM_PROCESS_DEFINITION, 1);
            if (rows == 0)
                throw new ProcessException(
                        PRTExceptionConstants.EXC_STORE_ERROR_MODEL_DISABLE,
                        modelIdentifier.getModelId(), modelIdentifier.getModelVersion(), "execution");
            }
        } catch (SQLException e) {
             // add checking for db status
            if (!checkProcessAuditDBStatus(conn)) {
                removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
                throw new ISRuntimeException(
                         MessageUtil.getGeneralMsg(518));    
            }  
            MessageLogger.exceptionGeneral(512, e);
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        } finally {
            disposeProcessAuditConnection(conn, null);
        }
    }
    
    public static void enableProcessForTracking(ModelIdentifier modelIdentifier) 
        throws ProcessException, ISRuntimeException {
        changeProcessForTracking(modelIdentifier, true);
    }
    
    public static void disableProcessForTracking(ModelIdentifier modelIdentifier) 
        throws ProcessException, ISRuntimeException {
        changeProcessForTracking(modelIdentifier, false);
    }
    
    /**
     * Shared by the two tracking methods above. enable chooses both the value written (1 or 0) and
     * which error key is used when no definition row matches, with "tracking" naming the setting.
     */
    private static void changeProcessForTracking(ModelIdentifier modelIdentifier, boolean enable) 
                        throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
            conn = connectToProcessAudit();
            
            if (!modelIdentifier.isNull()) {
              stmt = getStatementFromProcessAudit(conn, MDL_TRACK_PID, "MDL_TRACK_PID");
              if (enable)
                  stmt.setInt(1, 1);
              else
                  stmt.setInt(1, 0);
              stmt.setString(2, modelIdentifier.getModelId());
              stmt.setString(3, modelIdentifier.getModelVersion());
              
              int rows = executeUpdate( conn, stmt, true, WM_PROCESS_DEFINITION, 1);
              if (rows == 0) {
                  String excKey = 
                      enable ? PRTExceptionConstants.EXC_STORE_ERROR_MODEL_ENABLE 
                              : PRTExceptionConstants.EXC_STORE_ERROR_MODEL_DISABLE;
                      throw new ProcessException(excKey,
                              modelIdentifier.getModelId(), modelIdentifier.getModelVersion(), "tracking");
              }            
            }
        } catch (SQLException e) {
          // add db status checking
            if (!checkProcessAuditDBStatus(conn)) {
                removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
                throw new ISRuntimeException(
                        MessageUtil.getGeneralMsg(518));    
          }
            MessageLogger.exceptionGeneral(512, e);
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        } finally {
            disposeProcessAuditConnection(conn, null);
        }
    }

    public static void enableProcessForInstanceLogging(String modelId)
    throws ProcessException, ISRuntimeException {
        changeProcessForInstanceLogging(modelId, true);
    }
    
    public static void disableProcessForInstanceLogging(String modelId)
    throws ProcessException, ISRuntimeException {
        changeProcessForInstanceLogging(modelId, false);
    }
    
    /**
     * Updates every version of the key at once, since MDL_UPD_LOGGING filters only on PROCESSKEY.
     * A null modelId skips the update; the error reports a null version and "instanceLogging".
     */
    private static void changeProcessForInstanceLogging(String modelId, boolean enable)
                        throws ProcessException, ISRuntimeException {
       Connection conn = null;
       PreparedStatement stmt = null;
       
       try {
           conn = connectToProcessAudit();
          
           if (modelId != null) {
             stmt = getStatementFromProcessAudit(conn, MDL_UPD_LOGGING, "MDL_UPD_LOGGING");
             if (enable)
                 stmt.setInt(1, 1);
             else
                 stmt.setInt(1, 0);
             stmt.setString(2, modelId);
             
             int rows = executeUpdate( conn, stmt, true, WM_PROCESS_DEFINITION, 1);
             if (rows == 0) {
                 String excKey =
                     enable ? PRTExceptionConstants.EXC_STORE_ERROR_MODEL_ENABLE
                             : PRTExceptionConstants.EXC_STORE_ERROR_MODEL_DISABLE;
                     throw new ProcessException(excKey, modelId, null, "instanceLogging");
             }            
           }
       } catch (SQLException e) {
         // add db status checking
           if (!checkProcessAuditDBStatus(conn)) {
               removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
               throw new ISRuntimeException(
                       MessageUtil.getGeneralMsg(518));    
         }
           MessageLogger.exceptionGeneral(512, e);
           throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
       } finally {
           disposeProcessAuditConnection(conn, null);
       }
    }
    
    /**
     * Returns the distinct step ids of the newest deployment, or an empty list when none match.
     * There is no probe and no retry: any SQL error is thrown immediately as a ProcessException.
     */
    public static List getModelSteps(ModelIdentifier modelIdentifier) throws ProcessException, 
                                                        ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        ArrayList<String> steps = new ArrayList<String>();
        try {
            conn = connectToProcessAudit();
            stmt = getStatementFromProcessAudit(conn, MDL_STEPS, "MDL_STEPS");
            stmt.setString(1, modelIdentifier.getModelId());
            stmt.setString(2, modelIdentifier.getModelVersion());
            stmt.setString(3, modelIdentifier.getModelId()); 
            stmt.setString(4, modelIdentifier.getModelVersion());

            set = executeQuery(stmt, "WmStepDefinition");
            while (set.next()) {
                steps.add(set.getString(1));
            }
        } catch (SQLException e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        } finally {
            disposeProcessAuditConnection(conn, set);
        }

        return steps;
    }
    
    /**
     * Builds QoS settings for one model version. With no definition row, the object is reset to
     * its defaults. Rows with a tool version below 4 are replaced entirely by
     * Storage.getQoSFromFrag. Otherwise the columns are copied, but each logging group is copied
     * only when its level is positive. For example, LOGGINGLEVEL 0 leaves log transitions, logging
     * level and resubmission at the constructor's values.
     */
    public static QualityOfService getModelQoS(ModelIdentifier modelIdentifier) 
                                    throws ProcessException, ISRuntimeException {
        QualityOfService qos = new QualityOfService(modelIdentifier);
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessAudit();
                
                stmt = getStatementFromProcessAudit(conn, MDL_QOS_PID, "MDL_QOS_PID");
                stmt.setString(1, modelIdentifier.getModelId());
                stmt.setString(2, modelIdentifier.getModelVersion());
                set = executeQuery(stmt, WM_PROCESS_DEFINITION);
                if (set.next()) {
                    int toolVersion = set.getInt(8);
                    int loggingLevel = set.getInt(2);
                    int eventLoggingLevel = set.getInt(9);
                    
                    if( toolVersion < 4){
                      // The freshly built qos is discarded and replaced by the object returned
                      // from the fragment lookup.
                      qos = Storage.getQoSFromFrag(modelIdentifier);  
                    }else{
                  
                        if (loggingLevel > 0) {
                            qos.setLogTransitions(set.getInt(1));
                            qos.setLoggingLevel(loggingLevel);
                            qos.setEnableResubmissionString(set.getString(6)); //works fine even for null string
                        }
                        if (eventLoggingLevel > 0) {
                            qos.setEventLoggingLevel(eventLoggingLevel);
                        }
                        // volatile tracking is disabled in a clustered environment and for multi-server fragments
                        
                       PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
                       
                       // Volatile tracking is taken from the row only outside a cluster and only
                       // when the model has no fragment or its first fragment is single-server; in
                       // every other case it is forced off.
                       if(!Storage.isInCluster && (frag ==null || frag.singleServer)){
                           qos.setVolatileTracking(set.getInt(3)); 
                       }else{
                           qos.setVolatileTracking(false);
                       }
                       
                        qos.setVolatileTransitions(set.getInt(4));
                        qos.setOptimizeLocally(set.getInt(5));
                    }
                } else {
                    // No definition row for this key and version.
                    qos.setDefaultValues(true);
                }
            } catch (SQLException e) {
              // add db status checking
                if (!checkProcessAuditDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
                // The finally block still releases this attempt's connection before the loop
                // continues.
                continue;
            } finally {
                disposeProcessAuditConnection(conn, set);
            }
            break;
        }
        return qos;
    }

    /**
     * Writes the four editable QoS settings to every deployment row of the version. Returns true
     * when at least one row changed. A SQL error with the database still reachable is logged and
     * yields false instead of an exception; an unreachable database still throws
     * ISRuntimeException.
     */
    public static boolean setModelQoS(ModelIdentifier modelIdentifier, QualityOfService qos) 
                                    throws ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
            conn = connectToProcessAudit();
            
            stmt = getStatementFromProcessAudit(conn, MDLUPD_QOS_PID, "MDLUPD_QOS_PID");
            stmt.setInt(1, qos.getLogTransitions());
            stmt.setInt(2, qos.getLoggingLevel());
            stmt.setString(3, qos.getEnableResubmissionString());
            stmt.setInt(4, qos.getEventLoggingLevel());
            stmt.setString(5, modelIdentifier.getModelId());
            stmt.setString(6, modelIdentifier.getModelVersion());
            
            int rows = executeUpdate( conn, stmt, true, WM_PROCESS_DEFINITION, 1);
            return (rows != 0);
        } catch (SQLException e) {
            // add db status checking
              if (!checkProcessAuditDBStatus(conn)) {
                  removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
                  throw new ISRuntimeException(
                          MessageUtil.getGeneralMsg(518));    
              }
            MessageLogger.exceptionGeneral(512, e);
            return false;
        } finally {
            disposeProcessAuditConnection(conn, null);
        }
    }
    
    /**
     * Besides returning the enabled flag of the newest deployment, it rebuilds that model's QoS
     * and pushes it into Storage's cache. No row means false, and the cache is left untouched.
     * Column indexes are one higher than in getModelQoS because ENABLED comes first.
     */
    public static boolean isModelEnabled(ModelIdentifier modelIdentifier) 
                                    throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessAudit();

                stmt = getStatementFromProcessAudit(conn, MDLE_QOS_PID, "MDLE_QOS_PID");
                stmt.setString(1, modelIdentifier.getModelId());
                stmt.setString(2, modelIdentifier.getModelVersion());
                set = executeQuery(stmt, WM_PROCESS_DEFINITION);
                if (set.next()) {
                    boolean enabled = set.getInt(1) == 1;
                    int toolVersion = set.getInt(9);
                    int loggingLevel = set.getInt(3);
                    int eventLoggingLevel = set.getInt(10);
                    QualityOfService qos = null;
                    if(toolVersion < 4){
                       qos = Storage.getQoSFromFrag(modelIdentifier);
                    }else{
                        qos = new QualityOfService(modelIdentifier);
                        if (loggingLevel > 0) {
                            qos.setLogTransitions(set.getInt(2));
                            qos.setLoggingLevel(loggingLevel);
                            qos.setEnableResubmissionString(set.getString(7)); //works fine even for null string
                        }
                        if (eventLoggingLevel > 0) {
                            qos.setEventLoggingLevel(eventLoggingLevel);
                        }
                        
                        // Unlike getModelQoS, only the cluster flag is checked here, not the
                        // fragment's single-server setting.
                        if(Storage.isInCluster){
                            qos.setVolatileTracking(false);
                        }else{
                            qos.setVolatileTracking(set.getInt(4));
                        }
                        qos.setVolatileTransitions(set.getInt(5));
                        qos.setOptimizeLocally(set.getInt(6));
                       
                    }
                    // The cache is refreshed for disabled models too, since it runs before the
                    // flag is returned.
                    Storage.refreshQoSCache(qos); 
                    return enabled;
                }
                else
                    return false;
            } catch (SQLException e) {
             // add db status checking
                if (!checkProcessAuditDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
            } finally {
                disposeProcessAuditConnection(conn, set);
            }
        }
        return false;
    }
    
    /**
     * Returns the version of modelId that is currently enabled, or null when none is. Key and
     * version are trimmed, since fixed-width columns may come back padded with blanks.
     */
    public static ModelIdentifier whichModelEnabled(String modelId)
        throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        ModelIdentifier modelIdentifier = null;
    
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
        try {
            conn = connectToProcessAudit();
            stmt = getStatementFromProcessAudit(conn, MDLE_PID2, "MDLE_PID2");
            stmt.setString(1, modelId);
            set = executeQuery(stmt, WM_PROCESS_DEFINITION);
            if (set.next()) {
                modelIdentifier = new ModelIdentifier(set.getString(1).trim(), set.getString(2).trim());
            }
        } catch (SQLException e) {
         // add db status checking
            if (!checkProcessAuditDBStatus(conn)) {
                removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
                throw new ISRuntimeException(
                        MessageUtil.getGeneralMsg(518));    
            }
            if (exc + 1 == MAX_DB_RETRIES)
                 throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
            wrapDBException(e);
            continue;
        } finally {
            disposeProcessAuditConnection(conn, set);
        }
        break;
    }
     return modelIdentifier;
    }
    
    /**
     * Reads the tracking flag of the newest deployment; a missing definition reads as false. Both
     * the return and the exception paths pass through the finally block that releases the
     * connection.
     */
    public static boolean isModelTrackingEnabled(ModelIdentifier modelIdentifier) 
        throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessAudit();

                stmt = getStatementFromProcessAudit(conn, MDLE_TRACK_PID, "MDLE_TRACK_PID");
                stmt.setString(1, modelIdentifier.getModelId());
                stmt.setString(2, modelIdentifier.getModelVersion());
                set = executeQuery(stmt, WM_PROCESS_DEFINITION);
                if (set.next()) {
                    return set.getInt(1) == 1;
                }
                else{
                    return false;
                }
            } catch (SQLException e) {
             // add db status checking
                if (!checkProcessAuditDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
            } finally {
                disposeProcessAuditConnection(conn, set);
            }
        }
        return false;
    }
    
    /**
     * Since the query groups only by INSTANCELOGGING, versions of a key with differing values give
     * several rows; the first one returned decides the answer. No row means false.
     */
    public static boolean isModelInstanceLoggingEnabled(String modelId)
    throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessAudit();

                stmt = getStatementFromProcessAudit(conn, MDL_GET_LOGGING, "MDL_GET_LOGGING");
                stmt.setString(1, modelId);
                set = executeQuery(stmt, WM_PROCESS_DEFINITION);
                if (set.next()) {
                    return set.getInt(1) == 1;
                }
                else{
                    return false;
                }
            } catch (SQLException e) {
              // add db satus checking
                if (!checkProcessAuditDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
            } finally {
                disposeProcessAuditConnection(conn, set);
            }
        }
        return false;
    }
   
    /**
     * Tool version of the newest deployment, or 0 when the version has no definition row.
     */
    public static int getModelToolVersion(ModelIdentifier modelIdentifier)
    throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessAudit();

                stmt = getStatementFromProcessAudit(conn, MDL_TOOL_VERSION, "MDL_TOOL_VERSION");
                stmt.setString(1, modelIdentifier.getModelId());
                stmt.setString(2, modelIdentifier.getModelVersion());
                set = executeQuery(stmt, WM_PROCESS_DEFINITION);
                if (set.next()) {
                    return set.getInt(1);
                }
                else{
                    return 0;
                }
            } catch (SQLException e) {
                //add db status checking
                if (!checkProcessAuditDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
            } finally {
                disposeProcessAuditConnection(conn, set);
            }
        }
        return 3;
    }
    
    /**
     * True exactly when getTimerEntry finds a row for the same key.
     */
    public static boolean hasTimerEntry(String processId, String stepId, Integer stepIter, int timeoutType)
        throws ProcessException, ISRuntimeException {
        if (getTimerEntry(processId, stepId, stepIter, timeoutType) != null)
            return true;
        return false;
    }
    
    /**
     * Looks up one timer's expiry. A non-null stepId matches the full four-part key; a null stepId
     * matches the instance's process-level timer. If the pool returns no connection, the result is
     * null. The TimerEntry is filled from the arguments, with only the expiry read from the row.
     */
    public static TimerEntry getTimerEntry(String processId, String stepId, Integer stepIter, int timeoutType)
        throws ProcessException, ISRuntimeException {
        TimerEntry entry = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                // The finally block runs on this early return too, and disposing a null connection
                // does nothing.
                if (conn == null)
                    return null;
                if (stepId != null) {
                    stmt = getStatementFromProcessEngine(conn, TIMERENTRY_GET, "TIMERENTRY_GET");
                    stmt.setMaxRows(1);
                    stmt.setString(1, processId);
                    stmt.setString(2, stepId);
                    stmt.setInt(3, stepIter.intValue());
                    stmt.setInt(4, timeoutType);
                } else {
                    stmt = getStatementFromProcessEngine(conn, TIMERENTRY_GET_PROC, "TIMERENTRY_GET_PROC");
                    stmt.setMaxRows(1);
                    stmt.setString(1, processId);
                }
                set = executeQuery(stmt, PRT_TIMER_ENTRY);
                if (set.next()) {
                    entry = new TimerEntry();
                    entry.setProcessId(processId);
                    entry.setStepId(stepId);
                    entry.setStepIter(stepIter.intValue());
                    entry.setExpires(new Date(set.getTimestamp(1).getTime()));
                    entry.setTimeoutType(timeoutType);
                }
                return entry;
            } catch (SQLException x) {
              // add db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(x, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(x);
            } finally {
                disposeProcessEngineConnection(conn, set);
            }
        }
        return entry;
    }
    
    /**
     * The caller supplies the connection and must close the returned ResultSet and release the
     * connection itself; the cached statement is not closed. Retries here do not probe the
     * database, and if both attempts fail the result is null, which getNextEntry treats as no more
     * entries.
     */
    public static ResultSet getExpiredTimerEntries(Connection conn, long expires) {
        // note that we CANNOT dispose of the result set here...
        // the caller must use getNextEntry() and
        // dispose of conn and rs himself...
        PreparedStatement stmt = null;
        ResultSet set = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                // expires is epoch milliseconds; every timer expiring at or before that instant is
                // returned, oldest first.
                stmt = getStatementFromProcessEngine(conn, TIMERENTRY_GET_ASC, "TIMERENTRY_GET_ASC");
                stmt.setTimestamp(1, new Timestamp(expires));
                set = executeQuery(stmt, PRT_TIMER_ENTRY);
            } catch (SQLException e) {
                wrapDBException(e);
                continue;
            }
            break;
        }
        return set;
    }
    
    /**
     * Reads one row of a select-star timer result by column position and advances the cursor.
     * Returns null when the set is null or exhausted. Each entry also costs a model-id lookup
     * through Storage.getModelId.
     */
    public static TimerEntry getNextEntry(ResultSet set) {
        TimerEntry entry = null;
        try {
            if (set != null && set.next()) {
                entry = new TimerEntry();
                entry.setProcessId(set.getString(1));
                entry.setStepId(set.getString(2));
                entry.setStepIter(set.getInt(3));
                entry.setExpires(new Date(set.getTimestamp(4).getTime()));
                entry.setTimeoutType(set.getInt(5));
                entry.setModelIdentifier(Storage.getModelId(entry.getProcessId()));
            }
        } catch (Exception e) {
            // The error goes to the caller, which would read null as no more entries.
            throw new ISRuntimeException(e);
        }
        return entry;
    }
    
    /**
     * Returns the earliest expiry at or after now (epoch milliseconds), or null when no such timer
     * exists or no connection is available. The row cap of 1 together with the ascending order
     * makes the first row the earliest.
     */
    public static Date getNextExpiry(long now)
        throws ProcessException, ISRuntimeException {
        Date expiry = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        int rowsToFetch = 1;
        ResultSet set = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                if (conn == null)
                    return null;
                stmt = getStatementFromProcessEngine(conn, TIMERENTRY_GET_EXPIRES, "TIMERENTRY_GET_EXPIRES");
                stmt.setMaxRows(rowsToFetch);
                stmt.setTimestamp(1, new Timestamp(now));
                set = executeQuery(stmt, PRT_TIMER_ENTRY);
                if (set.next())
                    expiry = new Date(set.getTimestamp(1).getTime());
                return expiry;
            } catch (SQLException e) {
             // adding db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
            } finally {
                disposeProcessEngineConnection(conn, set);
            }
        }
        return null;
    }
    
    /**
     * Same ownership rule as getExpiredTimerEntries: the caller closes the result and releases
     * conn, and iterates it with getNextEntry.
     */
    public static ResultSet getAllTimerEntries(Connection conn) {
        // note that we CANNOT dispose of the result set here...
        // the caller must use getNextEntry() and
        // dispose of conn and rs himself...
        PreparedStatement stmt = null;
        ResultSet set = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                stmt = getStatementFromProcessEngine(conn, TIMERENTRY_GET_ALL, "TIMERENTRY_GET_ALL");
                set = executeQuery(stmt, PRT_TIMER_ENTRY);
            } catch (SQLException e) {
                wrapDBException(e);
                continue;
            }
            break;
        }
        return set;
    }
    
    /**
     * Lists timers of instances with status 1, 2 or 6 (the values bound below), each entry
     * carrying its model identifier from the join. A missing connection gives an empty list.
     * Instance and model fields are trimmed, and a null step id stays null.
     */
    public static List getRunningTimerEntries()
        throws ProcessException, ISRuntimeException {
        TimerEntry entry = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        ArrayList<TimerEntry> returnList = new ArrayList<TimerEntry>();
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                if (conn == null)
                    return returnList;
                stmt = getStatementFromProcessEngine(conn, TIMERENTRY_GET_RUNNING, "TIMERENTRY_GET_RUNNING");
                stmt.setInt(1, 1);
                stmt.setInt(2, 2);
                stmt.setInt(3, 6);
                set = executeQuery(stmt, PRT_TIMER_ENTRY);
                while (set.next()) {
                    entry = new TimerEntry();
                    entry.setProcessId(set.getString(1).trim());
                    String stepId = set.getString(2);
                    stepId = stepId != null ? stepId.trim() : null;
                    entry.setStepId(stepId);
                    entry.setStepIter(set.getInt(3));
                    entry.setExpires(new Date(set.getTimestamp(4).getTime()));
                    String modelId = set.getString(5).trim();
                    String modelversion = set.getString(6).trim();
                    entry.setModelIdentifier(new com.wm.app.prt.model.ModelIdentifier(modelId, modelversion));
                    returnList.add(entry);
                }
                return returnList;
            } catch (SQLException x) {
                // add db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(x, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(x);
            } finally {
                disposeProcessEngineConnection(conn, set);
            }
        }
        return returnList;
    }

    /**
     * Inserts one timer row and commits. A retry after a failure inserts the whole row again.
     */
    public static void setTimerEntry(TimerEntry entry)
        throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                stmt = getStatementFromProcessEngine(conn, TIMERENTRY_ADD, "TIMERENTRY_ADD");
                stmt.setString(1, entry.getProcessId());
                stmt.setString(2, entry.getStepId());
                stmt.setInt(3, entry.getStepIter());
                stmt.setTimestamp(4, new Timestamp(entry.getExpires().getTime()));
                stmt.setInt(5, entry.getTimeoutType());
                // The last executeUpdate argument is a timing code for the performance collector.
                // In this class, inserts pass 0, updates 1 and deletes 3, while executeQuery uses
                // 2.
                executeUpdate( conn, stmt, true, PRT_TIMER_ENTRY , 0);
            } catch (SQLException x) {
                // add db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(x, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(x);
                continue;
            } finally {
                disposeProcessEngineConnection(conn, null);
            }
            break;
        }
    }
    
    /**
     * Deletes one step timer by its full key, or with a null stepId every process-level timer of
     * the instance. Deleting a timer that does not exist is not an error.
     */
    public static void removeTimerEntry(String processId, String stepId, Integer stepIter, int timeoutType)
        throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                if (stepId != null) {
                    stmt = getStatementFromProcessEngine(conn, TIMERENTRY_DEL, "TIMERENTRY_DEL");
                    stmt.setString(1, processId);
                    stmt.setString(2, stepId);
                    stmt.setInt(3, stepIter.intValue());
                    stmt.setInt(4, timeoutType);
                } else {
                    stmt = getStatementFromProcessEngine(conn, TIMERENTRY_DEL_PROC, "TIMERENTRY_DEL_PROC");
                    stmt.setString(1, processId);
                }
                executeUpdate( conn, stmt, true, PRT_TIMER_ENTRY , 3);
            } catch (SQLException x) {
                // add db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(x, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(x);
                continue;
            } finally {
                disposeProcessEngineConnection(conn, null);
            }
            break;
        }
    }

    /**
     * Removes all step-type timers of all instances. It declares no checked exceptions: an
     * unreachable database still throws ISRuntimeException, but two failures with the database
     * reachable end the loop quietly after logging.
     */
    public static void removeStepTimerEntries() {
        Connection conn = null;
        PreparedStatement stmt = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                stmt = getStatementFromProcessEngine(conn, TIMERENTRY_DEL_STEP, "TIMERENTRY_DEL_STEP");
                executeUpdate( conn, stmt, true, PRT_TIMER_ENTRY, 3);
            } catch (SQLException x) {
                // add db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                wrapDBException(x);
                continue;
            } finally {
                disposeProcessEngineConnection(conn, null);
            }
            break;
        }
    }
        
    /**
     * act selects the query: 10 uses PID_GET_RUNNING_BYMID, and 11 uses PID_GET_SUSPENDED_BYMID.
     * Any other value leaves set null, so an empty list is returned without querying.
     */
    public static List getPIDsByMidForStat(String mid, int act) 
        throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        ArrayList<String> returnList = new ArrayList<String>();
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                switch (act) {
                case 10:
                    stmt = getStatementFromProcessEngine(conn, PID_GET_RUNNING_BYMID, "PID_GET_RUNNING_BYMID");
                    stmt.setInt(1, 1);
                    stmt.setInt(2, 6);
                    stmt.setString(3, mid);
                    set = executeQuery(stmt, PRT_PROCESS);
                    break;
                case 11:
                    // Binding order follows the placeholders in the SQL: status, model, model,
                    // then the two statuses that need a suspension row.
                    stmt = getStatementFromProcessEngine(conn, PID_GET_SUSPENDED_BYMID, "PID_GET_SUSPENDED_BYMID");
                    stmt.setInt(1, 2);
                    stmt.setString(2, mid);
                    stmt.setString(3, mid);
                    stmt.setInt(4, 1);
                    stmt.setInt(5, 6);
                    set = executeQuery(stmt, PRT_PROCESS);
                    break;
                }
                while (set != null && set.next())
                    returnList.add(set.getString(1).trim());
                return returnList;
            } catch (SQLException x) {
                // add db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(x, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(x);
            } finally {
                disposeProcessEngineConnection(conn, set);
            }
        }
        return returnList;
    }
    
    /**
     * Same act codes and status values as getPIDsByMidForStat, across all models.
     */
    public static List getPIDsForStat(int act) 
        throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        ArrayList<String> returnList = new ArrayList<String>();
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                switch (act) {
                case 10:
                    stmt = getStatementFromProcessEngine(conn, PID_GET_RUNNING, "PID_GET_RUNNING");
                    stmt.setInt(1, 1);
                    stmt.setInt(2, 6);
                    set = executeQuery(stmt, PRT_PROCESS);
                    break;
                case 11:
                    stmt = getStatementFromProcessEngine(conn, PID_GET_SUSPENDED, "PID_GET_SUSPENDED");
                    stmt.setInt(1, 2);
                    stmt.setInt(2, 1);
                    stmt.setInt(3, 6);
                    set = executeQuery(stmt, PRT_PROCESS);
                    break;
                }
                while (set != null && set.next())
                    returnList.add(set.getString(1).trim());
                return returnList;
            } catch (SQLException x) {
                // add db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(x, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(x);
            } finally {
                disposeProcessEngineConnection(conn, set);
            }
        }
        return returnList;
    }
    
    /**
     * Returns every suspension recorded against pid as (subprocess instance, step) pairs, empty
     * when none exist.
     */
    public static List<StepSuspension> getSuspensionList(String pid) 
                                    throws ProcessException, ISRuntimeException {
        List<StepSuspension> suspensions = new ArrayList<StepSuspension>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                // The cache handle differs from the constant's name; what counts is that each
                // handle maps to a single SQL text within a pool, because getStatement returns
                // whatever statement was cached under it.
                stmt = getStatementFromProcessEngine(conn, SU_GET, "SU_GET_PID");
                stmt.setString(1, pid);
                set = executeQuery(stmt, "PRTStepSuspension");
                while (set.next()) {
                    suspensions.add(new StepSuspension(set.getString(1), set.getString(2)));
                }
            } catch (SQLException e) {
               //adding db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
                continue;
            } finally {
                disposeProcessEngineConnection(conn, set);
            }
            break;
        }
        return suspensions;
    }
    
    /**
     * Removes one suspension. A null sid does nothing. A null spid switches to the IS NULL form,
     * since binding null to "=" would match no row.
     */
    public static void removeSuspendedSid(String pid, String spid, String sid)
        throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                if (sid != null) {
                    if (spid != null) {
                        stmt = getStatementFromProcessEngine(conn, SU_DEL, "SU_DEL");
                        stmt.setString(1, pid);
                        stmt.setString(2, spid);
                        stmt.setString(3, sid);
                    } else {
                        stmt = getStatementFromProcessEngine(conn, SU_DEL_NULL, "SU_DEL_NULL");
                        stmt.setString(1, pid);
                        stmt.setString(2, sid);
                    }
                    executeUpdate( conn, stmt, true, "PRTStepSuspension", 3);
                }
            } catch (SQLException e) {
               //add checking db status
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
                continue;
            } finally {
                disposeProcessEngineConnection(conn, null);
            }
            break;
        }
    }
    
    /*
     * pid: instance that is suspended
     * spid: instance that is creating the suspension
     * sid: step in spid that is creating the suspension
     */
    public static void pushSuspensionList(String pid, String spid, String sid)
                                    throws ProcessException, ISRuntimeException {
        // Holds the marker object outside a cluster, or the StorageStepLock inside one; the insert
        // below runs inside synchronized(obj).
        Object obj = null;
        // Outside a cluster, pushes for a pid go through syncvars. A thread that finds an entry
        // for the pid waits on syncvars until the holder removes it after its insert, then puts
        // its own. In a cluster, a StorageStepLock for the pid and "suspend" is acquired instead.
        if (!Storage.isInCluster) {
            synchronized(syncvars) {
                while (syncvars.get(pid) != null) {
                    try {
                        // An interrupt is swallowed; the thread waits on for the entry.
                        syncvars.wait();
                    } catch(InterruptedException ex) {}
                }
                obj = new Object();
                syncvars.put(pid, obj);
            }
        } else {
            try {
                // Any failure to create or acquire the cluster lock aborts before the insert,
                // wrapped with NO_MSG.
                obj = new StorageStepLock(pid, "suspend");
                ((StorageStepLock)obj).acquire();
            } catch (Exception ex) {
                throw new ProcessException(ex, PRTExceptionConstants.NO_MSG);
            }
        }
        synchronized(obj) {
            Connection conn = null;
            PreparedStatement stmt = null;
            try {
                // Retry loop nested inside the lock, so a retry does not give the lock up between
                // attempts.
                for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
                    try {
                        conn = connectToProcessEngine();
                        stmt = getStatementFromProcessEngine(conn, SU_ADD, "SU_ADD");
                        stmt.setString(1, pid);
                        stmt.setString(2, spid);
                        stmt.setString(3, sid);
                        // Records which server created the suspension.
                        stmt.setString(4, serverId);
                        executeUpdate( conn, stmt, true, "PRTStepSuspension" , 0);
                    } catch (SQLException e) {
                       //adding db status checking
                        if (!checkProcessEngineDBStatus(conn)) {
                            removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                            throw new ISRuntimeException(
                                    MessageUtil.getGeneralMsg(518));    
                        }
                        if (exc + 1 == MAX_DB_RETRIES)
                            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                        wrapDBException(e);
                        continue;
                    } finally {
                        disposeProcessEngineConnection(conn, null);
                    }
                    break;
                }
            } finally {
                // This releases what was taken at the top, also when the insert fails: outside a
                // cluster it drops the pid entry and wakes waiters, and in a cluster it releases
                // the step lock.
                if (!Storage.isInCluster) {
                    synchronized(syncvars) {
                        syncvars.remove(pid);
                        syncvars.notifyAll();
                    }
                } else {
                    try {
                        ((StorageLock)obj).release();
                    } catch (ISRuntimeException ex) {
                        // A release failure is rethrown as ProcessException from the finally
                        // block; if the insert had failed, this exception replaces that one.
                        throw new ProcessException(ex, PRTExceptionConstants.NO_MSG);
                    }
                }
            }
        }
    }

    /**
     * Appends evt to the end of its queue for the instance and step, where the queue is identified
     * by the EventIdentifier built from the event. The new entry goes one past the highest
     * existing position. Example: existing positions 0 and 1 give 2, and an empty queue gives 0,
     * which makes the new entry the head at once. The maximum is read and the row inserted as two
     * separate auto-commit statements.
     */
    public static void enqueueStepEvent(String pid, String sid, Event evt) 
                        throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        int maxPos = -1;
        EventIdentifier eventId = EventIdentifier.createEventIdentifier(evt);
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                // query database to see what the highest
                // queue position is for this instance/step/event combination
                stmt = getStatementFromProcessEngine(conn, SQ_GET_MAX_POS, "SQ_GET_MAX_POS");
                stmt.setString(1, pid);
                stmt.setString(2, sid);
                stmt.setString(3, eventId.getEventType());
                stmt.setInt(4, eventId.getSubprocessIndex());
                stmt.setInt(5, eventId.getSubprocessStepIter());
                stmt.setString(6, eventId.getSubprocessModelId());
                set = executeQuery(stmt, PRT_STEP_QUEUE);
                if (set.next()) {
                    maxPos = set.getInt(1);
                    // MAX over zero rows is SQL NULL, which getInt reports as 0; wasNull tells
                    // that case apart from a real head at 0, so the empty queue becomes -1 and the
                    // insert lands at 0.
                    if (set.wasNull())
                        maxPos = -1;
                }
                // now insert new entry into queue following
                // any existing entries for this instance/step/event combo
                byte evtBytes[] = IDataCodingUtil.wrappedBinEncode(evt);
                stmt = getStatementFromProcessEngine(conn, SQ_INS, "SQ_INS");
                stmt.setString(1, pid);
                stmt.setString(2, sid);
                stmt.setInt(3, maxPos + 1);
                stmt.setString(4, eventId.getEventType());
                stmt.setInt(5, eventId.getSubprocessIndex());
                stmt.setInt(6, eventId.getSubprocessStepIter());
                stmt.setString(7, eventId.getSubprocessModelId());
                stmt.setBytes(8, evtBytes);
                // null evtMetaData (by default)
                stmt.setNull(9, Types.VARCHAR);
                // Only dynamic subprocess transition events store XML metadata, which
                // getStepEventTypes decodes.
                if (evt instanceof DynamicSubprocessTransitionEvent) {
                    String evtMetaData = IDataCodingUtil.wrappedXmlEncode(evt.getMetaData());
                    stmt.setString(9, evtMetaData);
                }
                executeUpdate( conn, stmt, true, PRT_STEP_QUEUE , 0);
            } catch (SQLException e) {
                // add db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
                continue;
            } finally {
                disposeProcessEngineConnection(conn, set);
            }
            break;
        }
    }

    /*
     * Use null eventSet to denote that we
     * want to remove ALL events...
     */   
    public static void dequeueStepEvents(String pid, String sid, Set eventSet) 
                        throws ProcessException, ISRuntimeException {
        // Removes head entries and, when no head is left for the step, moves the remaining entries
        // forward. A null eventSet deletes every head and always moves the rest forward. Example:
        // type A at positions 0 and 1, type B at 0. Dequeuing {A} deletes A's head; B's head
        // remains, so nothing moves. Dequeuing {B} next leaves no head, so A's entry at 1 becomes
        // the head at 0.
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
               boolean updatePosition = true;
               conn = connectToProcessEngine();
               // Auto-commit off makes the deletes, the count and the position shift a single
               // transaction, committed only at conn.commit() below.
               conn.setAutoCommit(false);
               if (eventSet == null) {
                   stmt = getStatementFromProcessEngine(conn, SQ_DEL_ALL, "SQ_DEL_ALL");
                   stmt.setString(1, pid);
                   stmt.setString(2, sid);
                   executeUpdate( conn, stmt, false, PRT_STEP_QUEUE , 3);
               } else {
                   stmt = getStatementFromProcessEngine(conn, SQ_DEL, "SQ_DEL");
                   stmt.setString(1, pid);
                   stmt.setString(2, sid);
                   Iterator iter = eventSet.iterator();
                   // The same cached statement is rebound for each identifier; entries not at
                   // position 0 are never deleted here.
                   while (iter.hasNext()) {
                      EventIdentifier eventId = (EventIdentifier) iter.next();
                      stmt.setString(3, eventId.getEventType());
                      stmt.setInt(4, eventId.getSubprocessIndex());
                      stmt.setInt(5, eventId.getSubprocessStepIter());
                      stmt.setString(6, eventId.getSubprocessModelId());
                      executeUpdate( conn, stmt, false, PRT_STEP_QUEUE , 3);
                   }
                   // if we have more queue entries, then do not update queue positions
                   stmt = getStatementFromProcessEngine(conn, SQ_COUNT, "SQ_COUNT");
                   stmt.setString(1, pid);
                   stmt.setString(2, sid);
                   set = executeQuery(stmt, PRT_STEP_QUEUE);
                   // Any head still present, of any event type, blocks the shift, because
                   // SQ_UPD_POS moves every entry of the instance and step at once.
                   if (set.next())
                      if (set.getInt(1) > 0)
                         updatePosition = false;
               }
               if (updatePosition) {
                  // decrement positions for all remaining entries for this instance/step
                  stmt = getStatementFromProcessEngine(conn, SQ_UPD_POS, "SQ_UPD_POS");
                  stmt.setString(1, pid);
                  stmt.setString(2, sid);
                  executeUpdate( conn, stmt, false, PRT_STEP_QUEUE , 1);
               }
               conn.commit();
            } catch (SQLException e) {
               // add db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
                continue;
            } finally {
                disposeProcessEngineConnection(conn, set);
            }
            break;
        }
    }


    /**
     * Empties every queue of the instance and step and lowers the instance's track count by the
     * number of live entries removed. Example: three non-head entries not starting with '!' are
     * queued, so the track count drops by 3 in the same transaction as the delete.
     */
    public static void dequeueAllStepEvents(String pid, String sid) 
                        throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                stmt = getStatementFromProcessEngine(conn, SQ_DEL_QUEUE_COUNT, "SQ_DEL_QUEUE_COUNT");
                stmt.setString(1, pid);
                stmt.setString(2, sid);
                set = executeQuery(stmt, PRT_STEP_QUEUE);
                // Stays -1 when no count row comes back, and then the track count is not touched.
                int liveCount = -1;
                if (set.next()) {
                    liveCount = set.getInt(1);
                }
                // Auto-commit is switched off only after the count, so the track decrement and the
                // delete commit together at conn.commit() below.
                conn.setAutoCommit(false);
                // need to update track count
                if (liveCount > 0)
                    updateTrack(conn, pid, - liveCount, false);
        
                // remove all queue entries for this instance and step
                stmt = getStatementFromProcessEngine(conn, SQ_DEL_QUEUE, "SQ_DEL_QUEUE");
                stmt.setString(1, pid);
                stmt.setString(2, sid);
                executeUpdate( conn, stmt, false, PRT_STEP_QUEUE, 3);
                conn.commit();
            } catch (SQLException e) {
               // add db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
                continue;
            } finally {
                disposeProcessEngineConnection(conn, set);
            }
            break;
        }
    }

    /**
     * Maps each head entry's EventIdentifier to its decoded metadata, which is null for events
     * stored without it. A NULL subprocess index or iteration becomes -1. A later row whose
     * identifier equals an earlier one replaces that entry in the map.
     */
    public static Map getStepEventTypes(String pid, String sid)
        throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        HashMap<EventIdentifier, EventMetaData> returnMap
            = new HashMap<EventIdentifier, EventMetaData>();
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                stmt = getStatementFromProcessEngine(conn, SQ_GET_EVT_TYPES, "SQ_GET_EVT_TYPES");
                stmt.setString(1, pid);
                stmt.setString(2, sid);
                set = executeQuery(stmt, PRT_STEP_QUEUE);
                while (set.next()) {
                    String eventType = set.getString(1);

                    int subprocessIndex = set.getInt(2);
                    if (set.wasNull())
                        subprocessIndex = -1;

                    int subprocessStepIter = set.getInt(3);
                    if (set.wasNull())
                        subprocessStepIter = -1;

                    String subprocessModelId = set.getString(4);
                    String eventMetaDataStr = set.getString(5);
                    EventMetaData eventMetaData = null;
                    if (eventMetaDataStr != null)
                       eventMetaData = (EventMetaData) IDataCodingUtil.wrappedXmlDecode(eventMetaDataStr);

                    EventIdentifier eventId
                        = new EventIdentifier(eventType,
                            // null values should NOT exist, but will cause NPE, which is worse...
                            subprocessIndex, subprocessStepIter, subprocessModelId);
                    returnMap.put(eventId, eventMetaData);
                }
            } catch (SQLException e) {
                // add db status cehcking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
                continue;
            } finally {
                disposeProcessEngineConnection(conn, set);
            }
            break;
        }
        return returnMap;
    }
    
    /*
     * Use null eventSet to denote that we
     * want ALL event data...
     */   
    public static List getStepEventData(String pid, String sid, Set eventSet) 
                        throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        ArrayList<Event> returnList = new ArrayList<Event>();
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                if (eventSet == null) {
                    stmt = getStatementFromProcessEngine(conn, SQ_GET_ALL_EVT_DATA, "SQ_GET_ALL_EVT_DATA");
                    stmt.setString(1, pid);
                    stmt.setString(2, sid);
                    set = executeQuery(stmt, PRT_STEP_QUEUE);
                    while (set.next()) {
                        byte bytes[] = set.getBytes(1);
                        if (bytes != null) {
                            Event evt = (Event) IDataCodingUtil.wrappedBinDecode(bytes);
                            returnList.add(evt);
                        }
                    }
                } else {
                    stmt = getStatementFromProcessEngine(conn, SQ_GET_EVT_DATA, "SQ_GET_EVT_DATA");
                    stmt.setString(1, pid);
                    stmt.setString(2, sid);
                    Iterator iter = eventSet.iterator();
                    while (iter.hasNext()) {
                        EventIdentifier eventId = (EventIdentifier) iter.next();
                        stmt.setString(3, eventId.getEventType());
                        stmt.setInt(4, eventId.getSubprocessIndex());
                        stmt.setInt(5, eventId.getSubprocessStepIter());
                        stmt.setString(6, eventId.getSubprocessModelId());
                        set = executeQuery(stmt, PRT_STEP_QUEUE);
                        if (set.next()) {
                            byte bytes[] = set.getBytes(1);
                            if (bytes != null) {
                                Event evt = (Event) IDataCodingUtil.wrappedBinDecode(bytes);
                                returnList.add(evt);
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                // add db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
                continue;
            } finally {
                disposeProcessEngineConnection(conn, set);
            }
            break;
        }
        return returnList;
    }

    /**
     * Reads the instance's status, 0 when no row exists. With getLock, a StorageProcLock is
     * acquired on the same connection before the read and stored in the returned ProcessStatus;
     * releaseStatus must be called later to give it up.
     */
    public static ProcessStatus getStatus(String pid, boolean getLock) 
                        throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        ProcessStatus stat = new ProcessStatus(pid, 0);
        StorageProcLock lock = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                if (getLock) {
                    lock = new StorageProcLock(pid, null);
                    lock.acquire(conn);
                }
                stmt = getStatementFromProcessEngine(conn, PS_GETSTAT, "PS_GETSTAT");
                stmt.setString(1, pid);
                set = executeQuery(stmt, PRT_PROCESS);
                // A missing PRTPROCESS row and a stored status of 0 give the same result.
                stat = new ProcessStatus(pid, set.next() ? set.getInt(1) : 0);
                stat.setLock(lock);
            } catch (SQLException e) {
                // add db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
                continue;
            } finally {
                disposeProcessEngineConnection(conn, set);
            }
            break;
        }
        return stat;
    }

    /**
     * Does nothing unless the status holds a lock, so the status is never saved without a lock
     * even when save is true. When saving, the row is written before the lock is released, and
     * release errors are ignored. Clearing the lock makes a second call a no-op.
     */
    public static void releaseStatus(ProcessStatus stat, String modelVersion, boolean save)
                                    throws ProcessException, ISRuntimeException {
        StorageLock lock = stat.getLock();
        if (lock != null) {
            if (save)
                setStatus(stat, modelVersion);
            try {
                lock.release();
            } catch (ISRuntimeException e) {}
            stat.setLock(null);
        }
    }
    
    /**
     * Writes the status and stamps CURRENTTIME with the current clock. A non-null modelVersion is
     * written as well, which moves the instance to that model version.
     */
    private static void setStatus(ProcessStatus stat, String modelVersion) 
                        throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                if (modelVersion == null) {
                    stmt = getStatementFromProcessEngine(conn, PS_SETSTAT, "PS_SETSTAT");
                    stmt.setInt(1, stat.getStatus());
                    stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
                    stmt.setString(3, stat.getPid());
                } else {
                    stmt = getStatementFromProcessEngine(conn, PS_SETSTAT_AND_VERSION, "PS_SETSTAT_AND_VERSION");
                    stmt.setInt(1, stat.getStatus());
                    stmt.setString(2, modelVersion);
                    stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                    stmt.setString(4, stat.getPid());
                }
                executeUpdate( conn, stmt, true, PRT_PROCESS , 1);
            } catch (SQLException e) {
                // add db status checking
                if (!checkProcessEngineDBStatus(conn)) { 
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                } 
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
                continue;
            } finally {
                disposeProcessEngineConnection(conn, null);
            }
            break;
        }
    }
    
    /**
     * Creates an instance as one transaction on a single connection: the PRTPROCESS row, the first
     * iteration row (id and iteration obtained from pid through AuditLogging) and a track count of
     * 1. Either all three commit or the rollback undoes them. If the pool gives null on both
     * attempts, the loop ends with nothing written and no exception.
     */
    public static void createProcessInstance(String pid, ModelIdentifier modelIdentifier, ProcessData stack)
                        throws ProcessException, ISRuntimeException {
        Connection conn = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                if (conn == null)
                    continue;
                // Each helper is passed commit=false so that only the conn.commit() below ends the
                // transaction.
                conn.setAutoCommit(false);
                insertProcessContext(conn, pid, modelIdentifier, stack, false);
                insertNewIter(conn, AuditLogging.getProcessID(pid), AuditLogging.getIteration(pid), false);
                insertTrackCount(conn, pid, 1, false);
                conn.commit();
            } catch (SQLException e) {
                // The partial transaction is undone before the connection goes back to the pool.
                try {
                    conn.rollback();
                } catch (SQLException ex) {
                }
                // add db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                // Uses >= where other methods use ==; with the counter stepping by one, both throw
                // on the final attempt.
                if (exc + 1 >= MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
                continue;
            } finally {
                disposeProcessEngineConnection(conn, null);
            }
            break;
        }
    }

    /**
     * A caller-supplied conn means the insert joins the caller's transaction: commit stays false,
     * and the connection is neither committed nor released here. With a null conn, a pooled one is
     * borrowed, the insert commits on its own, and the connection is released.
     */
    public static void createProcessContext(Connection conn, String pid, ModelIdentifier modelIdentifier, ProcessData stack)
                        throws ProcessException, ISRuntimeException {
        boolean commit = true;
        
           if (conn != null)
            commit = false;
        boolean needToCloseConn = false;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            needToCloseConn = true;
            try {
                // NOTE: a caller that passes a non-null conn must already have set it up for
                // its transaction
                if( conn == null) {
                    conn = connectToProcessEngine();
                }
                // A retry reuses the conn from the previous attempt, because it is only borrowed
                // while still null.
                insertProcessContext(conn, pid, modelIdentifier, stack, commit);
            } catch (SQLException e) {
                // add db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
                // keep the connection open for the retry
                needToCloseConn = false;
                continue;
            } finally {
                // Releases only a connection this method opened, and skips the release between
                // attempts so the retry can reuse it; the throw on the final attempt leaves
                // needToCloseConn true, so that connection is still released.
                if( commit && needToCloseConn)
                    disposeProcessEngineConnection(conn, null);
            }
            break;
        }
    }

    /**
     * Binds all 23 PS_ADD parameters and runs the insert, committing only when commit is true. The
     * status column starts at 1. A null stack stores NULL in every parent, subprocess and flag
     * column. Otherwise string and integer arrays are passed with ' ' as the separator argument,
     * and getProcessStack splits them back with the same separator.
     */
    private static void insertProcessContext(Connection conn, String pid, ModelIdentifier modelIdentifier, ProcessData stack, boolean commit)
        throws SQLException {
        PreparedStatement stmt = getStatementFromProcessEngine(conn, PS_ADD, "PS_ADD");
        stmt.setString(1, pid);
        stmt.setInt(2, 1);
        stmt.setString(3, modelIdentifier.getModelId());
        stmt.setString(4, modelIdentifier.getModelVersion());
        // Positions 12 to 14 are skipped in both branches on purpose, since they are bound after
        // the branch.
        if (stack == null) {
            stmt.setNull(5, Types.CHAR);
            stmt.setNull(6, Types.VARCHAR);
            stmt.setNull(7, Types.VARCHAR);
            stmt.setNull(8, Types.CHAR);
            stmt.setNull(9, Types.INTEGER);
            stmt.setNull(10, Types.VARCHAR);
            stmt.setNull(11, Types.VARCHAR);
            stmt.setNull(15, Types.INTEGER);
            stmt.setNull(16, Types.VARCHAR);
            stmt.setNull(17, Types.VARCHAR);
            stmt.setNull(18, Types.INTEGER);
            stmt.setNull(19, Types.INTEGER);
            stmt.setNull(20, Types.VARCHAR);
            stmt.setNull(21, Types.VARCHAR);
            stmt.setNull(22, Types.VARCHAR);
            stmt.setNull(23, Types.INTEGER);
        } else {
            ModelIdentifier parentModelIdentifier = stack.getParentModelId();
            String parentModelId = null, parentModelVersion = null;
            if (parentModelIdentifier != null) {
                parentModelId = parentModelIdentifier.getModelId();
                parentModelVersion = parentModelIdentifier.getModelVersion();
            }
            stmt.setString(5, StringUtils.stringArrayToString(stack.getParentInstanceStack(), ' '));
            stmt.setString(6, parentModelId);
            stmt.setString(7, parentModelVersion);
            stmt.setString(8, StringUtils.stringArrayToString(stack.getParentStepStack(), ' '));
            stmt.setInt(9, stack.getParentStepType());
            stmt.setString(10, StringUtils.stringArrayToString(stack.getRequiredDocs(), ' '));
            stmt.setNull(11, Types.VARCHAR); // CONTEXTSTACK is always stored as null
            stmt.setInt(15, stack.getSubprocessIndex());
            stmt.setString(16, StringUtils.integerArrayToString(stack.getSubprocessStepIterStack(), ' '));
            stmt.setString(17, StringUtils.integerArrayToString(stack.getSubprocessLoopIterStack(), ' '));
            
            // Booleans are stored as integer flags, 1 or 0, and read back in getProcessStack as
            // "== 1".
            int needsReply = stack.isNeedsReply() ? 1 : 0;
            stmt.setInt(18, needsReply);
            stmt.setInt(19, stack.getRetryCount());
            stmt.setString(20, stack.getRootInstance());
            stmt.setString(21, stack.getParentInstance());
            stmt.setString(22, stack.getParentStep());
            int isDebug = stack.isDebug() ? 1 : 0;
            stmt.setInt(23, isDebug);
        }
        // Parameters 12 to 14 are bound in both branches: this server's ID, the current time, and
        // the stack's create time (the current time when there is no stack).
        stmt.setString(12, serverId);
        stmt.setTimestamp(13, new Timestamp(System.currentTimeMillis()));
        stmt.setTimestamp(14, new Timestamp(stack == null ? System.currentTimeMillis() : stack.getCreateTime().getTime()));
        executeUpdate( conn, stmt, commit, PRT_PROCESS, 0 );
    }

    /**
     * Looks up an instance's model id and version, trimmed. A hit is also cached through
     * StorageMemory.addMidByPid. Null when no row exists.
     */
    public static ModelIdentifier getModelId(String pid)
        throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        ModelIdentifier modelIdentifier = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                stmt = getStatementFromProcessEngine(conn, PS_GETMID, "PS_GETMID");
                stmt.setString(1, pid);
                set = executeQuery(stmt, PRT_PROCESS);
                if (set.next()) {
                    modelIdentifier = new ModelIdentifier(set.getString(1).trim(), set.getString(2).trim());
                    StorageMemory.addMidByPid(pid, modelIdentifier);
                }
            } catch (SQLException e) {
                // add db status check
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
                continue;
            } finally {
                disposeProcessEngineConnection(conn, set);
            }
            break;
        }
        return modelIdentifier;
    }

    /**
     * Same lookup on the caller's connection: only the result set is closed, and the connection
     * stays open for the caller. A failed probe still evicts that connection from the pool.
     */
    public static ModelIdentifier getModelId(String pid, Connection conn)
        throws ProcessException, ISRuntimeException {
        PreparedStatement stmt = null;
        ResultSet set = null;
        ModelIdentifier modelIdentifier = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                stmt = getStatementFromProcessEngine(conn, PS_GETMID, "PS_GETMID");
                stmt.setString(1, pid);
                set = executeQuery(stmt, PRT_PROCESS);
                if (set.next()) {
                    modelIdentifier = new ModelIdentifier(set.getString(1).trim(), set.getString(2).trim());
                    StorageMemory.addMidByPid(pid, modelIdentifier);
                }
            } catch (SQLException e) {
               // adding db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
                continue;
            } finally {
                try {
                    if (set != null)
                        set.close();
                } catch (SQLException x) {
                }
            }
            break;
        }
        return modelIdentifier;
    }

    /**
     * Rebuilds the ProcessData saved by insertProcessContext or setProcessStack, or returns null
     * when the instance has no row. A ModelIdentifier for the parent is always built, even when
     * both parent columns are NULL.
     */
    public static ProcessData getProcessStack(String pid)
                            throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        ProcessData stack = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                stmt = getStatementFromProcessEngine(conn, PS_GETSTACK, "PS_GETSTACK");
                stmt.setString(1, pid);
                set = executeQuery(stmt, PRT_PROCESS);
                if (set.next()) {
                    String parentInstanceIdStack = set.getString(1);
                    String parentModelId = set.getString(2);
                    String parentModelVersion = set.getString(3);
                    String parentStepIdStack = set.getString(4);
                    int parentStepType = set.getInt(5);
                    String requiredDocs = set.getString(6);
                    // CREATETIME is read as a Timestamp and converted to a Date through its epoch
                    // milliseconds.
                    Date createTime = new Date(set.getTimestamp(8).getTime());
                    int subprocessIndex = set.getInt(9);
                    String subprocessStepIterStack = set.getString(10);
                    String subprocessLoopIterStack = set.getString(11);
                    int needsReply = set.getInt(12);
                    int retryCount = set.getInt(13);                    
                    String rootInstanceId= StringUtils.trim(set.getString(14));
                    int isDebug = set.getInt(15);
                    stack = new ProcessData(rootInstanceId, 
                            StringUtils.stringArrayFromString(parentInstanceIdStack, ' '), new ModelIdentifier(parentModelId,
                                    parentModelVersion), StringUtils.stringArrayFromString(parentStepIdStack, ' '),
                            parentStepType, StringUtils.stringArrayFromString(requiredDocs, ' '), subprocessIndex,
                            needsReply == 1, StringUtils.integerArrayFromString(subprocessStepIterStack, ' '), StringUtils
                                    .integerArrayFromString(subprocessLoopIterStack, ' '), retryCount, createTime, isDebug == 1);
                }
            } catch (SQLException e) {
               // add check for db status
                if (!checkProcessEngineDBStatus(conn)) { 
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                } 
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
                continue;
            } finally {
                disposeProcessEngineConnection(conn, set);
            }
            break;
        }
        return stack;
    }

    /**
     * Replaces the stored context of an existing instance and commits. A null stack clears every
     * stack column to NULL. Parameter positions follow PS_SETSTACK, not PS_ADD, so the two binding
     * blocks cannot be shared.
     */
    public static void setProcessStack(String pid, ProcessData stack)
                            throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                stmt = getStatementFromProcessEngine(conn, PS_SETSTACK, "PS_SETSTACK");
                if (stack == null) {
                    stmt.setNull(1, Types.CHAR);
                    stmt.setNull(2, Types.VARCHAR);
                    stmt.setNull(3, Types.VARCHAR);
                    stmt.setNull(4, Types.CHAR);
                    stmt.setNull(5, Types.INTEGER);
                    stmt.setNull(6, Types.VARCHAR);
                    stmt.setNull(7, Types.VARCHAR);
                    stmt.setNull(8, Types.INTEGER);
                    stmt.setNull(9, Types.VARCHAR);
                    stmt.setNull(10, Types.VARCHAR);
                    stmt.setNull(11, Types.INTEGER);
                    stmt.setNull(12, Types.VARCHAR);
                    stmt.setNull(13, Types.VARCHAR);
                    stmt.setNull(14, Types.VARCHAR);
                } else {
                    ModelIdentifier parentModelIdentifier = stack.getParentModelId();
                    String parentModelId = null, parentModelVersion = null;
                    if (parentModelIdentifier != null) {
                       parentModelId = parentModelIdentifier.getModelId();
                       parentModelVersion = parentModelIdentifier.getModelVersion();
                    }
                    int needsReply = stack.isNeedsReply() ? 1 : 0;
                    stmt.setString(1, StringUtils.stringArrayToString(stack.getParentInstanceStack(), ' '));
                    stmt.setString(2, parentModelId);
                    stmt.setString(3, parentModelVersion);
                    stmt.setString(4, StringUtils.stringArrayToString(stack.getParentStepStack(), ' '));
                    stmt.setInt(5, stack.getParentStepType());
                    stmt.setString(6, StringUtils.stringArrayToString(stack.getRequiredDocs(), ' '));
                    stmt.setNull(7, Types.VARCHAR);
                    stmt.setInt(8, stack.getSubprocessIndex());
                    stmt.setString(9, StringUtils.integerArrayToString(stack.getSubprocessStepIterStack(), ' '));
                    stmt.setString(10, StringUtils.integerArrayToString(stack.getSubprocessLoopIterStack(), ' '));
                    stmt.setInt(11, needsReply);
                    stmt.setString(12, stack.getRootInstance());
                    stmt.setString(13, stack.getParentInstance());
                    stmt.setString(14, stack.getParentStep());    
                }
                // The instance key is the last placeholder in the WHERE clause.
                stmt.setString(15, pid);
                executeUpdate( conn, stmt, true, PRT_PROCESS , 1);
            } catch (SQLException e) {
               // add db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
                continue;
            } finally {
                disposeProcessEngineConnection(conn, null);
            }
            break;
        }
    }

    /**
     * Ids of instances whose row names this instance and step as parent, trimmed, in the order the
     * database returns them.
     */
    public static List<String> getSubprocesses(String parentInstanceId, String parentStepId)
                            throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        List<String> subprocessIds = new ArrayList<String>();
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                stmt = getStatementFromProcessEngine(conn, PS_GET_SUBPROCESSES, "PS_GET_SUBPROCESSES");
                stmt.setString(1, parentInstanceId);
                stmt.setString(2, parentStepId);
                set = executeQuery(stmt, PRT_PROCESS);
                while (set.next()) {
                    subprocessIds.add(StringUtils.trim(set.getString(1)));
                }
            } catch (SQLException e) {
               // add db status check
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
                continue;
            } finally {
                disposeProcessEngineConnection(conn, set);
            }
            break;
        }
        return subprocessIds;
    }

    /**
     * Same connection rules as createProcessContext: a caller's conn joins its transaction and is
     * not released; a null conn is borrowed, committed and released here.
     */
    public static void addNewIter(Connection conn, String pid, int iter) 
                        throws ProcessException, ISRuntimeException {
        boolean commit = true;
        if (conn != null)
            commit = false;
        boolean needToCloseConn = false;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            needToCloseConn = true;
            try {
                // NOTE: a caller that passes a non-null conn must already have set it up for
                // its transaction
                if (conn == null) {
                    conn = connectToProcessEngine();
                }
                insertNewIter(conn, pid, iter, commit);
            } catch (SQLException e) {
                // add db status checking 
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
                // keep the connection open for the retry
                needToCloseConn = false;
                continue;
            } finally {
                if( commit && needToCloseConn)
                    disposeProcessEngineConnection(conn, null);
            }
            break;
        }
    }
    
    /**
     * Inserts one iteration row tagged with this server's id, committing only when asked.
     */
    private static void insertNewIter(Connection conn, String pid, int iter, boolean commit)
        throws SQLException {
        PreparedStatement stmt = getStatementFromProcessEngine(conn, IT_ADD, "IT_ADD");
        stmt.setString(1, pid);
        stmt.setInt(2, iter);
        stmt.setString(3, serverId);
        executeUpdate( conn, stmt, commit, "PRTInstanceIter", 0);
    }
    
    /**
     * Highest recorded iteration for pid, or 1 when none exists. The descending order plus the row
     * cap of 1 makes the first row the highest.
     */
    public static int getLastIter(String pid) throws ProcessException, 
                                ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        int iter = 1;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                stmt = getStatementFromProcessEngine(conn, IT_GET, "IT_GET");
                stmt.setMaxRows(1);
                stmt.setString(1, pid);
                set = executeQuery(stmt, "PRTInstanceIter");
                if (set.next()) {
                    iter = set.getInt(1);
                }
            } catch (SQLException e) {
               // add db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
                continue;
            } finally {
                disposeProcessEngineConnection(conn, set);
            }
            break;
        }
        return iter;
    }

    /**
     * Rewrites cross-reference rows from oldpid to the combined id that AuditLogging forms from
     * pid and iter, and commits.
     */
    public static void updateCorrelation(String pid, String oldpid, int iter)
        throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                stmt = getStatementFromProcessEngine(conn, XREF_UPD, "XREF_UPD");
                stmt.setString(1, AuditLogging.combineIds(pid, iter));
                stmt.setString(2, oldpid);
                executeUpdate( conn, stmt, true, "WmPRTXref", 1);
            } catch (SQLException e) {
                // add watt db status check
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
                continue;
            } finally {
                disposeProcessEngineConnection(conn, null);
            }
            break;
        }
    }

    /**
     * Returns the step's saved state, or a fresh StepState for the same pid and sid when no row
     * exists. A NULL JOINSTATE leaves the join state at the StepState default.
     */
    public static StepState getStepState(String pid, String sid) 
                        throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        StepState state = new StepState(pid, sid);
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                stmt = getStatementFromProcessEngine(conn, SS_SEL, "SS_SEL");
                stmt.setString(1, pid);
                stmt.setString(2, sid);
                set = executeQuery(stmt, PRT_STEP_STATE);
                if (set.next()) {
                    state.setTryCount(set.getInt(1));
                    state.setLoopCounter(set.getInt(2));
                    byte joinStateBytes[] = set.getBytes(3);
                    if (joinStateBytes != null) {
                       state.setJoinState((HashMap) IDataCodingUtil.wrappedBinDecode(joinStateBytes));
                    }
                }
            } catch (SQLException e) {
                // adding db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
                continue;
            } finally {
                disposeProcessEngineConnection(conn, set);
            }
            break;
        }
        return state;
    }

    
    /* Return tryCount, return -1 if doesn't exist */
    public static int getStepStateTryCount(String pid, String sid)
    throws ProcessException, ISRuntimeException {
        // Reads only NEXTSTEPITERATION, returning -1 when the step has no state row, which lets
        // callers tell a first run apart from a saved 0.
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        int tryCount = -1;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                stmt = getStatementFromProcessEngine(conn, SS_ITER_SEL, "SS_ITER_SEL");
                stmt.setString(1, pid);
                stmt.setString(2, sid);
                set = executeQuery(stmt, PRT_STEP_STATE);
                if (set.next()) {
                    tryCount = set.getInt(1);
                }
            } catch (SQLException e) {
               //add db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
                continue;
            } finally {
                disposeProcessEngineConnection(conn, set);
            }
            break;
        }
        return tryCount;
    }

    
    /*
     * Update the information for the step state.
     * Note: this routine assumes that the state object
     * has an instanceId and stepId set on it.  This must
     * be done before calling this method.
     */
    public static void saveStepState(StepState state)
        throws ProcessException, ISRuntimeException {
        // Upsert in two statements: the update runs first, and an insert follows only when the
        // update touched no row. The join state is encoded once before the loop, and an empty map
        // is stored as NULL. getJoinState must not return null, since isEmpty is called on it.
        Connection conn = null;
        PreparedStatement stmt = null;
        byte encodedJoinState[] = null;
        if (!state.getJoinState().isEmpty()) {
            encodedJoinState = IDataCodingUtil.wrappedBinEncode(state.getJoinState());
        }
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                // first call: UPDATE the step state
                stmt = getStatementFromProcessEngine(conn, SS_UPD, "SS_UPD");
                stmt.setInt(1, state.getTryCount());
                stmt.setInt(2, state.getLoopCounter());
                if (encodedJoinState != null) {
                    stmt.setBytes(3, encodedJoinState);
                } else {
                    stmt.setNull(3, Types.LONGVARBINARY);
                }
                stmt.setString(4, state.getInstanceId());
                stmt.setString(5, state.getStepId());
                // The update commits on its own before the insert is attempted.
                int res = executeUpdate( conn, stmt, true, PRT_STEP_STATE , 1);
                if (res == 0) {
                    // step state row does not exist (yet)...
                    // second call: INSERT a step state row
                    stmt = getStatementFromProcessEngine(conn, SS_INS, "SS_INS");
                    stmt.setString(1, state.getInstanceId());
                    stmt.setString(2, state.getStepId());
                    stmt.setInt(3, state.getTryCount());
                    stmt.setInt(4, state.getLoopCounter());
                    if (encodedJoinState != null) {
                        stmt.setBytes(5, encodedJoinState);
                    } else {
                        stmt.setNull(5, Types.LONGVARBINARY);
                    }
                    stmt.setString(6, serverId);
                    executeUpdate( conn, stmt, true, PRT_STEP_STATE , 0);
                }
            } catch (SQLException e) {
               // add db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(e);
                continue;
            } finally {
                disposeProcessEngineConnection(conn, null);
            }
            break;
        }
    }

    /**
     * Current track count of the instance, or -1 when it has no WMPRTSTORE row. A final failure
     * uses the EXC_IM_NOCONN key rather than EXC_STORAGE.
     */
    public static int getProcessThreadCount(String pid) throws ProcessException, ISRuntimeException {
        int count = -1;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                stmt = getStatementFromProcessEngine(conn, STORE_SEL, "STORE_SEL");
                stmt.setString(1, pid);
                set = executeQuery(stmt, WM_PRT_STORE);
                if (set.next())
                    count = set.getInt(1);
            } catch (SQLException e) {
              // add db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_IM_NOCONN);
                wrapDBException(e);
                continue;
            } finally {
                disposeProcessEngineConnection(conn, set);
            }
            break;
        }
        return count;
    }

    /**
     * Changes an instance's track count by delta and returns the new count. With insertOnly, a row
     * is inserted holding delta and the result stays -1. Same connection rules as
     * createProcessContext: a caller's conn is used without commit and never released. Example:
     * count 2, delta -1, not insertOnly returns 1.
     */
    public static int updateTrack(Connection conn, String pid, int delta, boolean insertOnly)
                            throws ProcessException, ISRuntimeException {
        int count = -1;
        boolean commit = true;
        if (conn != null) {
            commit = false;
        }
        boolean needToCloseConn = false;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            needToCloseConn = true;
            try {
                if (conn == null) {
                    conn = connectToProcessEngine();
                }
                if (insertOnly)
                    insertTrackCount(conn, pid, delta, commit);
                else
                    count = updateTrackCount(conn, pid, delta, commit);
            } catch (SQLException e) {
                // add prior db status check
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                // The SQL error is wrapped with the EXC_IM_UPD key and the pid only so the log
                // entry names the instance.
                wrapDBException(new ProcessException(e, PRTExceptionConstants.EXC_IM_UPD, pid));
                // keep the connection open for the retry
                needToCloseConn = false;
                continue;
            } finally {
                if (commit && needToCloseConn)
                    disposeProcessEngineConnection(conn, null);
            }
            break;
        }
        return count;
    }

    /**
     * Adds delta to the stored count and returns the new value. When no row exists yet, one is
     * created holding delta and delta is returned. With commit, auto-commit is turned off so the
     * update and the read or insert form one transaction, then committed and restored in finally.
     * A caller's transaction (commit false) is left open.
     */
    private static int updateTrackCount(Connection conn, String pid, int delta, boolean commit) throws SQLException {
        if (commit)
            conn.setAutoCommit(false);
        try {
            PreparedStatement stmt = getStatementFromProcessEngine(conn, STORE_UPD, "STORE_UPD");
            stmt.setInt(1, delta);
            stmt.setString(2, pid);
            int res = executeUpdate( conn, stmt, false, WM_PRT_STORE, 1);
            // No row matched, so this is the instance's first track count. Example: delta 1
            // creates a row with TRACKCOUNT 1 and returns 1.
            if (res == 0) {
                insertTrackCount(conn, pid, delta, commit);
                return delta;
            } else {
                stmt = getStatementFromProcessEngine(conn, STORE_SEL, "STORE_SEL");
                stmt.setString(1, pid);
                ResultSet set = executeQuery(stmt, WM_PRT_STORE);
                int count = -1;
                if (set.next())
                    count = set.getInt(1);
                return count;
            }
        } finally {
            if (commit) {
                conn.commit();
                conn.setAutoCommit(true);
            }
        }
    }
    
    /**
     * Creates the WMPRTSTORE row with delta as its starting count. A second insert for the same
     * pid is left to the database to accept or reject.
     */
    private static void insertTrackCount(Connection conn, String pid, int delta, boolean commit)  throws SQLException  {
        PreparedStatement stmt = getStatementFromProcessEngine(conn, STORE_INS, "STORE_INS");
        stmt.setString(1, pid);
        stmt.setInt(2, delta);
        executeUpdate( conn, stmt, commit, WM_PRT_STORE, 0);
    }
    
    /**
     * Removes every stored row of an instance, then its in-memory cache entries, and returns true.
     * It first blocks, polling once a second, while the StorageCleaner process lock is held, with
     * interrupts ignored. A SQL error with the database reachable is logged, followed by the
     * one-second pause, and returns false without a second attempt.
     */
    public static boolean deleteProcess(String pid) throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++) {
            try {
                conn = connectToProcessEngine();
                while (StorageProcLock.isLocked("StorageCleaner")) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                    }
                }
                // Runs in DEL_SQL order with a commit after each statement, so an error part-way
                // leaves the earlier deletes committed.
                for (int i=0; i < DEL_SQL.length; i++) {
                    stmt = getStatementFromProcessEngine(conn, DEL_SQL[i], "DEL_SQL" + Integer.toString(i));
                    stmt.setString(1, pid);
                    stmt.executeUpdate();
                    conn.commit();
                }
                StorageMemory.cacheCleanup(pid);
            } catch (SQLException e) {
               // add db status checking
                if (!checkProcessEngineDBStatus(conn)) {
                    removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                    throw new ISRuntimeException(
                            MessageUtil.getGeneralMsg(518));    
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                // The wrapper exception is built only to be logged by wrapDBException.
                wrapDBException(new ProcessException(e, PRTExceptionConstants.EXC_STORAGE));
                return false;
            } finally {
                disposeProcessEngineConnection(conn, null);
            }
            break;
        }
        return true;
    }
        
    /**
     * The three connect methods differ only in the pool alias; each can return null when the pool
     * hands back none.
     */
    public static Connection connectToProcessAudit() throws ISRuntimeException {
        return getConnectionFromPool(PROCESS_AUDIT_POOL);
    }
    
    public static Connection connectToProcessEngine()
        throws ISRuntimeException {
        return getConnectionFromPool(PROCESS_ENGINE_POOL);
    }
    
    public static Connection connectToISCoreAudit()throws ISRuntimeException {
        return getConnectionFromPool(IS_CORE_AUDIT_POOL);   
    }
    
    /**
     * Borrows a connection from the named pool and forces auto-commit on, so each borrower starts
     * in auto-commit mode however the previous user left it, for example after dequeueStepEvents
     * turned it off. Acquisition time is recorded only while performance collection is enabled. A
     * SQL error from the pool is rethrown unchecked.
     */
    protected static Connection getConnectionFromPool(String poolName) throws ISRuntimeException{
        Date startDB = null;
        Connection conn = null;
        try {
            if (com.wm.app.prt.performance.PerformanceCollector.isPerfCollectionEnabled())
                startDB = new Date();
            conn = com.wm.app.b2b.server.JDBCConnectionManager.getConnection(poolName);
            if (com.wm.app.prt.performance.PerformanceCollector.isPerfCollectionEnabled())
                com.wm.app.prt.performance.PerformanceCollector.addDatabaseConnectionTime(startDB, new Date());
            if (conn != null)
                conn.setAutoCommit(true);
        }catch(SQLException e){
           throw new ISRuntimeException (e); 
        }
        return conn;
    }
    
    /**
     * Despite its name it wraps nothing: it logs the exception under message 512 and pauses the
     * calling thread for one second, so that the next attempt does not run immediately. An
     * interrupt cuts the pause short and is ignored.
     */
    public static void wrapDBException(Exception exc) {
        MessageLogger.exceptionGeneral(512, exc);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException x) {
        }
    }
    
    /**
     * Wrapper function to call JDBCConnectionManager's removeConnection(..) method.
     * @param conn Connection to be removed from pool
     * @param poolName Alias name of the pool from which connection needs to be removed.
     */
    public static void removeConnectionFromPool(Connection conn, String poolName){
        try{
            com.wm.app.b2b.server.JDBCConnectionManager.removeConnection(poolName, conn);
        }catch(SQLException e){
            
        }
    }
    
    /**
     * Public wrappers that close the result set and return the connection to the matching pool;
     * either argument may be null.
     */
    public static void disposeProcessEngineConnection(Connection conn, ResultSet set) {
        disposeDBConnection(conn, set, PROCESS_ENGINE_POOL);       
    }
    
    public static void disposeProcessAuditConnection(Connection conn, ResultSet set) {
        disposeDBConnection(conn, set, PROCESS_AUDIT_POOL);
    }

    public static void disposeISCoreAuditConnection(Connection conn, ResultSet set) {
        disposeDBConnection(conn, set, IS_CORE_AUDIT_POOL);
    }
    
    /**
     * Closes the result set before releasing the connection. A null connection means only the
     * result set is closed, which the probe methods use to keep the caller's connection open.
     */
    private static void disposeDBConnection(Connection conn, ResultSet set, String poolName) {
        try {
            if (set != null) {
                set.close();
            }
            if (conn != null) {
                com.wm.app.b2b.server.JDBCConnectionManager.releaseConnection(poolName, conn);
            }
        } catch(SQLException e) {
            
        }
    }
   
    public static PreparedStatement getStatementFromProcessEngine(Connection conn, String sql, String handle) 
                                throws SQLException {
        return getStatement(conn, sql, handle, PROCESS_ENGINE_POOL);
    }
    
    public static PreparedStatement getStatementFromProcessAudit(Connection conn, String sql, String handle) 
                                throws SQLException {         
        return getStatement(conn, sql, handle, PROCESS_AUDIT_POOL);
    }
    
    public static PreparedStatement getStatementFromISCoreAudit(Connection conn, String sql, String handle) 
                                throws SQLException {         
        return getStatement(conn, sql, handle, IS_CORE_AUDIT_POOL);
    }
    
    /**
     * Statements are cached per pool, handle and connection, and callers in this class never close
     * them. Only the first call for a given handle on a connection prepares sql, and later calls
     * with the same handle get that statement whatever sql they pass. So each handle must stay
     * tied to one SQL text.
     */
    public static PreparedStatement getStatement(Connection conn, String sql, String handle, String poolName) 
        throws SQLException {
       
        PreparedStatement stmt = (PreparedStatement) com.wm.app.b2b.server.JDBCConnectionManager.getCacheStatement(poolName, handle,conn);
        if (stmt == null) {
                stmt = conn.prepareStatement(sql);  
                com.wm.app.b2b.server.JDBCConnectionManager.addCacheStatement(poolName,handle, conn, stmt);               
        }
        return stmt;
    }
   
    /**
     * Returns the first matching cross-reference as five strings: instance id, step id, step
     * iteration, external-step flag and audit status, with the text fields trimmed. Returns null
     * when none match. There is no probe or retry; any SQL error is thrown as a ProcessException
     * at once.
     */
    public static String[] getPidUUIDXRef(String uuid, ModelIdentifier modelIdentifier)
        throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        String res[] = null;
        try {
            conn = connectToProcessEngine();
            stmt = getStatementFromProcessEngine(conn, UUIDXREF_SEL, "UUIDXREF_SEL");
            stmt.setMaxRows(1);
            stmt.setString(1, uuid);
            stmt.setString(2, modelIdentifier.getModelId());
            stmt.setString(3, modelIdentifier.getModelVersion());
            set = executeQuery(stmt, "PRTUUIDPIDXREF");
            if (set.next()) {
               res = new String[5];
               res[0] = set.getString(1).trim();
               res[1] = set.getString(2).trim();
               res[2] = String.valueOf(set.getInt(3));
               res[3] = String.valueOf(set.getInt(4));
               res[4] = set.getString(5).trim();
            }
        } catch (SQLException e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE); 
        } finally {
            disposeProcessEngineConnection(conn, set);
        }
        return res;
    }
    
    /**
     * Inserts one UUID cross-reference and commits. The external-step flag is stored as 1 or 0,
     * and a null or empty audit status is stored as "I". A single attempt; an unreachable database
     * evicts the connection and throws ISRuntimeException.
     */
    public static void putPidUUIDXRef(String uuid, ModelIdentifier modelIdentifier, String pid,
                            String sid, int siter, boolean extstep, String auditstatus)
        throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = connectToProcessEngine();
            stmt = getStatementFromProcessEngine(conn, UUIDXREF_INS, "UUIDXREF_INS");
            stmt.setString(1, uuid);
            stmt.setString(2, modelIdentifier.getModelId());
            stmt.setString(3, modelIdentifier.getModelVersion());
            stmt.setString(4, pid);
            stmt.setString(5, sid);
            stmt.setInt(6, siter);
            if (extstep)
                stmt.setInt(7, 1);
            else
                stmt.setInt(7, 0);
            if (auditstatus == null || auditstatus.length() == 0)
                auditstatus = "I";
            stmt.setString(8, auditstatus);
            executeUpdate( conn, stmt, true, "PRTUUIDPIDXREF", 0);
        } catch (SQLException e) {
            // add db status checking
            if (!checkProcessEngineDBStatus(conn)) {
                removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                throw new ISRuntimeException(
                        MessageUtil.getGeneralMsg(518));    
            }
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        } finally {
            disposeProcessEngineConnection(conn, null);
        }
    }
    
    /**
     * Sets the audit status of the UUID's cross-references for that model version to 'C' and
     * commits. Matching no row is not an error.
     */
    public static void updatePidUUIDXref(String uuid, ModelIdentifier modelIdentifier) 
        throws ProcessException, ISRuntimeException {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = connectToProcessEngine();
            stmt = getStatementFromProcessEngine(conn, UUIDXREF_UPD, "UUIDXREF_UPD");
            stmt.setString(1, uuid);
            stmt.setString(2, modelIdentifier.getModelId());
            stmt.setString(3, modelIdentifier.getModelVersion());
            executeUpdate( conn, stmt, true, "PRTUUIDPIDXREF", 1);
        } catch (SQLException e) {
            // add db status checking
            if (!checkProcessEngineDBStatus(conn)) {
                removeConnectionFromPool(conn, PROCESS_ENGINE_POOL);
                throw new ISRuntimeException(
                        MessageUtil.getGeneralMsg(518));    
            }
            throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
        } finally {
            disposeProcessEngineConnection(conn, null);
        }
    }
    
    /**
     * Same check as checkProcessAuditDBStatus() but any Throwable, including a pool failure, reads
     * as false instead of propagating.
     */
    public static boolean isProcessAuditDBConfigured(){
        Connection conn = null;
        try{
            conn = connectToProcessAudit();
            if(conn == null ||  !checkProcessAuditDBStatus(conn) ){
                return false;
            }else{
                return true;
            }
        }
        catch(Throwable t){
            return false;
        }
        finally{
            disposeProcessAuditConnection(conn, null);
        }
    }
    
    /**
     * Borrows a ProcessAudit connection, probes it and releases it. Exceptions from borrowing are
     * passed to the caller.
     */
    public static boolean checkProcessAuditDBStatus(){
        Connection conn = null;
        try{
            conn = connectToProcessAudit();
            if(conn == null ||  !checkProcessAuditDBStatus(conn) ){
                return false;
            }else{
                return true;
            }
        }
        finally{
            disposeProcessAuditConnection(conn, null);
        }
    }
    
    // Probes the ProcessAudit database; reinitializes the pool if the probe fails.
    public static boolean checkProcessAuditDBStatus(Connection conn) {
        PreparedStatement stmt = null;
        ResultSet set = null;
        boolean status = false;
        try{
            stmt = getStatementFromProcessAudit(conn, CHECK_PROCESS_AUDIT_DB, "CHECK_PROCESS_AUDIT_DB");
            stmt.setMaxRows(1);
            set = executeQuery(stmt,"PRA_Process");
            status = true;    
        }catch(SQLException e){
            try {
                com.wm.app.b2b.server.JDBCConnectionManager.reinitPool(PROCESS_AUDIT_POOL);
                status = false;  
            } catch (SQLException e1) {
                status = false;
            }
        }finally{
            disposeProcessAuditConnection(null, set);
        }
        return status;
    }
    
    /**
     * ProcessEngine counterpart of checkProcessAuditDBStatus().
     */
    public static boolean checkProcessEngineDBStatus(){
        Connection conn = null;
        try{
            conn = connectToProcessEngine();
            if(conn == null ||  !checkProcessEngineDBStatus(conn) ){
                return false;
            }else{
                return true;
            }
        }finally{
            disposeProcessEngineConnection(conn, null);
        }
    }
    
    /**
     * ProcessEngine counterpart of the probe above, using the PRTTIMERENTRY query. A failure
     * reinitialises the ProcessEngine pool.
     */
    public static boolean checkProcessEngineDBStatus(Connection conn){
        PreparedStatement stmt = null;
        ResultSet set = null;
        boolean status = false;
        try{
            stmt = getStatementFromProcessEngine(conn, CHECK_PROCESS_ENGINE_DB, "CHECK_PROCESS_ENGINE_DB");
            stmt.setMaxRows(1);
            set = executeQuery(stmt, PRT_TIMER_ENTRY);
            status = true;    
        }catch(SQLException e){
            try {
                com.wm.app.b2b.server.JDBCConnectionManager.reinitPool(PROCESS_ENGINE_POOL);
                status = false;  
            } catch (SQLException ex) {
                status = false;
            }
        }finally{
            disposeProcessEngineConnection(null, set);
        }
        return status;
    }
    
    /**
     * Reads the installed ProcessEngine schema level. A failed query or no row gives 0 and leaves
     * HealthCheck unchanged. A non-empty level is parsed with Integer.parseInt, and a non-numeric
     * value throws NumberFormatException to the caller. Example: level "75" returns 75 and records
     * it in HealthCheck.
     */
    public static int getProcessEngineDBVersion(){
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        String level = "";
        int dbVersion = 0;
        try{
            conn = connectToProcessEngine();
            stmt = getStatementFromProcessEngine(conn, PROCESS_ENGINE_DB_VERSION, "PROCESS_ENGINE_DB_VERSION");
            set = executeQuery(stmt, INSTALLED_COMPONENT);
            
            if(set.next()){     
                level = set.getString(1);   
            } 
        }catch(SQLException e){
            // ignore e.. dont care
        }finally{
            disposeProcessEngineConnection(conn, set);
        }
        
        if(level != null && level.length() >0){
            dbVersion = Integer.parseInt(level);
            HealthCheck.setProcessEngineDBVersion(dbVersion);
        }
        return dbVersion;
    }
    
    /**
     * ProcessAudit counterpart of getProcessEngineDBVersion, with the same handling of failure,
     * empty level and parsing.
     */
    public static int getProcessAuditDBVersion(){
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet set = null;
        String level = "";
        int dbVersion = 0;
        try{
            conn = connectToProcessAudit();
            stmt = getStatementFromProcessAudit(conn, PROCESS_AUDIT_DB_VERSION, "PROCESS_AUDIT_DB_VERSION");
            set = executeQuery(stmt, INSTALLED_COMPONENT);
            if(set.next()){
                level = set.getString(1);
            }
        }catch(SQLException e){
            // ignore e as we are not worried about it.
        }finally{
            disposeProcessAuditConnection(conn, set);
        }
        if(level != null && level.length() >0){
            dbVersion = Integer.parseInt(level);
            HealthCheck.setProcessAuditDBVersion(dbVersion);
        }
        return dbVersion;
    }
       
    /**
     * Fixed at class load as server name, colon, port.
     */
    public static String getServerId() {
        return serverId;
    }
    
    /**
     * Runs the update, commits only when commit is true, and returns the affected row count.
     * Timing covers the execute and the commit together, and is reported for the table label and
     * operation code only while performance collection is enabled.
     */
    public static int executeUpdate(Connection conn, PreparedStatement stmt, boolean commit, String table, int operation)
            throws SQLException {
        Date startDB = null;
        if (com.wm.app.prt.performance.PerformanceCollector.isPerfCollectionEnabled())
            startDB = new Date();
        int retValue = stmt.executeUpdate();
        if (commit)
            conn.commit();
        if (com.wm.app.prt.performance.PerformanceCollector.isPerfCollectionEnabled())
            com.wm.app.prt.performance.PerformanceCollector.addDatabaseExecutionTime(table, operation, startDB, new Date());
        return retValue;
    }

    /**
     * Runs the query and reports its time under operation code 2; the caller owns the returned
     * ResultSet and must close it.
     */
    public static ResultSet executeQuery(PreparedStatement stmt, String table) throws SQLException {
        Date startDB = null;
        if (com.wm.app.prt.performance.PerformanceCollector.isPerfCollectionEnabled())
            startDB = new Date();
        ResultSet retValue = stmt.executeQuery();
        if (com.wm.app.prt.performance.PerformanceCollector.isPerfCollectionEnabled())
            com.wm.app.prt.performance.PerformanceCollector.addDatabaseExecutionTime(table, 2, startDB, new Date());
        return retValue;
    }

    /**
     * Returns the pool config for the given functional alias, or null if none is assigned.
     * @throws SQLException 
     */
    public static IJDBCConnPoolConfig getPoolConfig(String functionalAlias) throws SQLException {
        // Resolves a functional alias to the pool assigned to it. Returns null when the alias has
        // no function config or its pool alias is null or empty.
        IJDBCConnPoolAdmin poolAdmin = JDBCConnectionManager.getConnPoolAdmin();
        IJDBCFunctionConfig functionConfig = poolAdmin.getFunctionConfig(functionalAlias);
        if (functionConfig == null)
        {
            return null;
        }
        String poolAlias = functionConfig.getConnPoolAlias();
        if (!StringUtils.neitherNullNorEmpty(poolAlias))
        {
            return null;
        }
        return poolAdmin.getConnPoolConfig(poolAlias);
    }
    
    /**
     * Gets the driver config which is used for the JDBC Pool.
     * @param poolConfig the pool for which we want to get the driver config
     * @throws SQLException
     */
    public static IJDBCDriverConfig getDriverConfig(IJDBCConnPoolConfig poolConfig) throws SQLException {
        // A null poolConfig returns null; the pool admin is still fetched before that check.
        IJDBCConnPoolAdmin poolAdmin = JDBCConnectionManager.getConnPoolAdmin();
        
        if (poolConfig == null)
            return null;
        return poolAdmin.getDriverConfig(poolConfig.getDriverAlias());
    }
    /**
     * Empties WMPROCESSATREST in the ProcessAudit database and returns true. A SQL error with the
     * database reachable is logged, followed by the one-second pause, and returns false without a
     * second attempt; an unreachable database evicts the connection and throws ISRuntimeException.
     */
    public static boolean truncateProcessAtRest() throws ProcessException, ISRuntimeException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        for (int exc = 0; exc < MAX_DB_RETRIES; exc++)
        {
            try
            {
                conn = connectToProcessAudit();
                stmt = getStatementFromProcessAudit(conn, TRUNC_ATREST, "TRUNC_ATREST");
                stmt.executeUpdate();
                conn.commit();
            }
            catch (SQLException e)
            {
                if (!checkProcessAuditDBStatus(conn))
                {
                    removeConnectionFromPool(conn, PROCESS_AUDIT_POOL);
                    throw new ISRuntimeException(MessageUtil.getGeneralMsg(518));
                }
                if (exc + 1 == MAX_DB_RETRIES)
                    throw new ProcessException(e, PRTExceptionConstants.EXC_STORAGE);
                wrapDBException(new ProcessException(e, PRTExceptionConstants.EXC_STORAGE));
                return false;
            }
            finally
            {
                disposeProcessAuditConnection(conn, null);
            }
            break;
        }
        return true;
    }
}
