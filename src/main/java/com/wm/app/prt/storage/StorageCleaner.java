package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.resources.logging.JL;
import com.wm.util.CronJob;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * This class cleans the process storage tables, periodically removing expired completed
 * and failed process instances together with their related data.  To be run as a cron task.
 *
 * Completed instance data is removed after watt.prt.processExpire seconds (default 60).
 * Failed instance data is removed after watt.prt.failedProcessExpire seconds (default 3600);
 * a value of zero or less disables the removal of failed instances.
 */
public class StorageCleaner implements Runnable {

    //-------------------------------------------------------------------------
    //                                META-DATA
    //-------------------------------------------------------------------------

    // completed instances
    private static final String [] DEL_COMPLETED_SQL =
    {
		"delete from PRTINSTANCEITER where " +
		"(INSTANCEID, LASTITERATION) in " +
		"(select SUBSTR(INSTANCEID,1,36), SUBSTR(INSTANCEID,38) from PRTPROCESS" +
		" where CURRENTTIME < ?" +
		" and (STATUS = 4 OR STATUS = 5))",
        "delete from WMPRTXREF where INSTANCEID in " +
        "(select INSTANCEID from PRTPROCESS" +
        " where CURRENTTIME < ?" +
        " and (STATUS = 4 OR STATUS = 5))",

        "delete from PRTSTEPSTATE where INSTANCEID in " +
        "(select INSTANCEID from PRTPROCESS" +
        " where CURRENTTIME < ?" +
        " and (STATUS = 4 OR STATUS = 5))",

        "delete from PRTSTEPSUSPENSION where INSTANCEID in " +
        "(select INSTANCEID from PRTPROCESS" +
        " where CURRENTTIME < ?" +
        " and (STATUS = 4 OR STATUS = 5))",

        "delete from PRTSTEPQUEUE where INSTANCEID in " +
        "(select INSTANCEID from PRTPROCESS" +
        " where CURRENTTIME < ?" +
        " and (STATUS = 4 OR STATUS = 5))",

		"delete from WMPRTSTORE where INSTANCEID in " +
		"(select INSTANCEID from PRTPROCESS" +
		" where CURRENTTIME < ?" +
		" and (STATUS = 4 OR STATUS = 5))",

		"delete from PRTTIMERENTRY where INSTANCEID in " +
		"(select INSTANCEID from PRTPROCESS" +
		" where CURRENTTIME < ?" +
		" and (STATUS = 4 OR STATUS = 5))",

		"delete from PRTUUIDPIDXREF where INSTANCEID in " +
		"(select INSTANCEID from PRTPROCESS" +
		" where CURRENTTIME < ?" +
		" and (STATUS = 4 OR STATUS = 5))",

		"delete from PRTPROCESS" +
        " where CURRENTTIME < ?" +
        " and (STATUS = 4 OR STATUS = 5)"
    };

    // failed instances
    private static final String [] DEL_FAILED_SQL =
    {
		"delete from PRTINSTANCEITER where " +
		"(INSTANCEID, LASTITERATION) in " +
		"(select SUBSTR(INSTANCEID,1,36), SUBSTR(INSTANCEID,38) from PRTPROCESS" +
		" where CURRENTTIME < ?" +
		" and STATUS = 3)",
        "delete from WMPRTXREF where INSTANCEID in " +
        "(select INSTANCEID from PRTPROCESS" +
        " where CURRENTTIME < ?" +
        " and STATUS = 3)",

        "delete from PRTSTEPSTATE where INSTANCEID in " +
        "(select INSTANCEID from PRTPROCESS" +
        " where CURRENTTIME < ?" +
        " and STATUS = 3)",

        "delete from PRTSTEPSUSPENSION where INSTANCEID in " +
        "(select INSTANCEID from PRTPROCESS" +
        " where CURRENTTIME < ?" +
        " and STATUS = 3)",

        "delete from PRTSTEPQUEUE where INSTANCEID in " +
        "(select INSTANCEID from PRTPROCESS" +
        " where CURRENTTIME < ?" +
        " and STATUS = 3)",

		"delete from WMPRTSTORE where INSTANCEID in " +
		"(select INSTANCEID from PRTPROCESS" +
		" where CURRENTTIME < ?" +
		" and STATUS = 3)",

		"delete from PRTTIMERENTRY where INSTANCEID in " +
		"(select INSTANCEID from PRTPROCESS" +
		" where CURRENTTIME < ?" +
		" and STATUS = 3)",

		"delete from PRTUUIDPIDXREF where INSTANCEID in " +
		"(select INSTANCEID from PRTPROCESS" +
		" where CURRENTTIME < ?" +
		" and STATUS = 3)",

		"delete from PRTPROCESS" +
        " where CURRENTTIME < ?" +
        " and STATUS = 3"
    };

    // "orphan" data not belonging to any remaining process instance
    private static final String [] DEL_ORPHAN_SQL =
    {
		"delete from PRTINSTANCEITER where " +
		"(INSTANCEID, LASTITERATION) not in " +
		"(select SUBSTR(INSTANCEID,1,36), SUBSTR(INSTANCEID,38) from PRTPROCESS)",
        "delete from WMPRTXREF where INSTANCEID not in " +
        "(select INSTANCEID from PRTPROCESS)",

        "delete from PRTSTEPSTATE where INSTANCEID not in " +
        "(select INSTANCEID from PRTPROCESS)",

        "delete from PRTSTEPSUSPENSION where INSTANCEID not in " +
        "(select INSTANCEID from PRTPROCESS)",

        "delete from PRTSTEPQUEUE where INSTANCEID not in " +
        "(select INSTANCEID from PRTPROCESS)",

		"delete from WMPRTSTORE where INSTANCEID not in " +
		"(select INSTANCEID from PRTPROCESS)",

		"delete from PRTTIMERENTRY where INSTANCEID not in " +
		"(select INSTANCEID from PRTPROCESS)",

		"delete from PRTUUIDPIDXREF where INSTANCEID not in " +
		"(select INSTANCEID from PRTPROCESS)"
    };

    /**
     * Each select repeats the where clause of the matching delete, so ids read with the same
     * cutoff are the ones the deletes remove.
     */
    private static final String SEL_COMPLETED_PID = "select INSTANCEID from PRTPROCESS"
    												 + " where CURRENTTIME < ?"
    												 + " and (STATUS = 4 OR STATUS = 5)";

    private static final String SEL_FAILED_PID = "select INSTANCEID from PRTPROCESS"
    												    + " where CURRENTTIME < ?"
                                                        + " and STATUS = 3";

    private static final String SEL_COMPLETED_CID = "select EXTERNALID from WMPRTXREF"
    											   + " where INSTANCEID in (select INSTANCEID from PRTPROCESS"
                                                   + " where CURRENTTIME < ?"
                                                   + " and (STATUS = 4 OR STATUS = 5))";

    private static final String SEL_FAILED_CID = "select EXTERNALID from WMPRTXREF"
					                           + " where INSTANCEID in (select INSTANCEID from PRTPROCESS"
					                           + " where CURRENTTIME < ?"
					                           + " and STATUS = 3)";






    //-------------------------------------------------------------------------
    //                                  FIELDS
    //-------------------------------------------------------------------------

    public static final String LOCK_ID = "StorageCleaner";

    private static final String STORED_PROC_NAME = "PESTORAGECLEANER";

    /**
     * The scheduled job and its runnable; set by init and cleared by stop.
     */
    private static StorageCleaner cleaner = null;
    private static CronJob cleanerTask;               // the cleaner cron job

    /**
     * Both values are in milliseconds. A failedProcessExpire of 0 means failed instances are never
     * selected or deleted.
     */
    private static long processExpire;        // how long to keep completed process instances
    private static long failedProcessExpire;  // how long to keep failed process instances

    /**
     * Decided once in init; a procedure created later is not used until init runs again.
     */
    private static boolean useStoredProc = false;  // use DB stored procedure if it exists




    //-------------------------------------------------------------------------
    //                                INITIALIZATION
    //-------------------------------------------------------------------------

    public static void init(Properties props)  {
        long cleanInterval = 0l;

        // clean table interval
        String propValue = props.getProperty("watt.prt.cleanInterval", "600");
        try {
            // The property is in seconds, so "600" gives 600000 ms. Non-numeric text falls back to
            // the same default.
            cleanInterval = Long.parseLong(propValue) * 1000l;  // convert to milliseconds
        } catch (NumberFormatException e) {
            cleanInterval = Long.parseLong("600") * 1000l;      // default is 10 minutes
        }
        // Zero or negative disables the cleaner. Init returns before the expiry settings are read,
        // before the stored procedure is probed, and before a job is scheduled.
        if (cleanInterval <= 0) {
            JL.logGeneral(5, 520);
            return;
        }
        JL.logGeneral(5, 513,
                        new Object[] { Long.valueOf(cleanInterval / 1000l) } );


        // how long to keep completed process instances
        propValue = props.getProperty("watt.prt.processExpire", "60");
        try {
            processExpire = Long.parseLong(propValue) * 1000l;  // convert to milliseconds
        } catch (NumberFormatException e) {
            processExpire = Long.parseLong("60") * 1000l;      // will default to 1 minute
        }
        // Unlike the failed-instance setting, completed-instance expiry cannot be disabled; zero
        // or less is reset to 60 seconds.
        if (processExpire <= 0) {
            processExpire = Long.parseLong("60") * 1000l;      // will default to 1 minute
        }
        JL.logGeneral(5, 519,
                        new Object[] { Long.valueOf(processExpire / 1000l) } );


        // how long to keep failed process instances
        // NOTE: if disabled (zero or less), then failed instances WILL NOT be auto-cleaned.
        propValue = props.getProperty("watt.prt.failedProcessExpire", "3600");
        try {
            failedProcessExpire = Long.parseLong(propValue) * 1000l;  // convert to milliseconds
        } catch (NumberFormatException e) {
            failedProcessExpire = Long.parseLong("3600") * 1000l;      // will default to 1hr
        }
        if (failedProcessExpire <= 0) {
            // Zero is the disabled marker tested by every later "> 0" check.
            failedProcessExpire = 0;
            JL.logGeneral(5, 523);
        }
        else {
            JL.logGeneral(5, 522,
                        new Object[] { Long.valueOf(failedProcessExpire / 1000l) } );
        }

        // determine whether cleaner can use a stored procedure method
        if (storedProcedureExists(STORED_PROC_NAME)) {
            useStoredProc = true;
        }

        // schedule the cleaner cron task
        cleaner = new StorageCleaner();
        cleanerTask = new CronJob("PE Storage Cleaner",
                                    cleaner,
                                    0l,
                                    cleanInterval,
                                    Scheduler.getCron(),
                                    true);

        Scheduler.scheduleTask(cleanerTask);
    }


    public static void stop() {
        if (cleanerTask != null) {
            Scheduler.cancelTask(cleanerTask);
            // Clearing the references makes a second stop a no-op and lets a later init schedule a
            // fresh job.
            cleanerTask = null;
            cleaner = null;
        }
    }





    //-------------------------------------------------------------------------
    //                                PROCESSING
    //-------------------------------------------------------------------------

    @Override
    public void run() {
		// One cutoff time, taken before the lock, is used by the id selects and the deletes, so
		// both see the same set of instances.
    	long now = System.currentTimeMillis();

    	// acquire the storage cleaner lock before doing any cleanup
		StorageProcLock lock = new StorageProcLock(LOCK_ID);
        Connection conn = StorageJDBC.connectToProcessEngine();

        try {
			// If the lock cannot be acquired, the connection is returned and the whole run is
			// skipped; the next scheduled run tries again.
			lock.acquire(conn);
		} catch (Exception e) {
	        StorageJDBC.disposeProcessEngineConnection(conn, null);
			JL.logGeneral(2, 521, new Object[] {e.getLocalizedMessage()});
			return;  // skip everything
		}

		try {
			// Ids must be read before cleanupTables, because afterwards the PRTPROCESS and
			// WMPRTXREF rows they come from are deleted.
			Set donePid = getCleanupPids(conn, now);
			Set doneCid = getCleanupCids(conn, now);

			boolean cleanupSuccess = cleanupTables(conn, now);

			// In-memory state is cleared only after a committed cleanup. After a rollback the rows
			// remain, so the next run selects the same ids again.
			if (cleanupSuccess) {
				Iterator iter = doneCid.iterator();
				while (iter.hasNext()) {
					String cid = (String)iter.next();
					CrossRef.removeSyncVar(cid);
				}

				// check if there are any corrId fields that correspond to a completed instance id
				StorageMemory.cleanupCorrIDs(donePid);

				// check if there are any in-memory decached pids that have expired
				StorageMemory.cleanupExpiredDecachedPids(processExpire);
			}
			// NOTE: if an error occurred during cleanup, then we'll do nothing here,
			// allowing the correlation ids to live in the process storage tables, so that
			// the next time around we can try again.

			long end = System.currentTimeMillis();
			JL.logGeneral(5, 517,
					new Object[] { Long.valueOf(end-now) });

		} catch (SQLException e) {
			// A failed select also skips cleanupTables and the in-memory cleanup.
			MessageLogger.exceptionGeneral(512, e);

		} finally {
	        // The connection is returned before the lock is released. A release failure is only
	        // logged.
	        StorageJDBC.disposeProcessEngineConnection(conn, null);

            // Release the lock.
            try {
            	lock.release();
            } catch (ISRuntimeException e) {
                // Just log it and move on.
                MessageLogger.exceptionGeneral(512, e);
            }
		}
    }




    private Set getCleanupPids(Connection conn, long now)
	throws SQLException
	{
    	Set returnSet = new HashSet();

    	PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn,
                                                                        SEL_COMPLETED_PID,
    	                                                                "SEL_COMPLETED_PID");
    	// completed instances
        stmt.setTimestamp(1, new Timestamp(now - processExpire));
        ResultSet set = StorageJDBC.executeQuery(stmt, "PRTProcess");
        while (set.next()) {
        	returnSet.add(set.getString(1));
        }
        set.close();

        // failed instances
        if (failedProcessExpire > 0) {
            stmt = StorageJDBC.getStatementFromProcessEngine(conn,
            												SEL_FAILED_PID,
            												"SEL_FAILED_PID");
            stmt.setTimestamp(1, new Timestamp(now - failedProcessExpire));
            set = StorageJDBC.executeQuery(stmt, "PRTProcess");
            while (set.next()) {
            	returnSet.add(set.getString(1));
            }
            set.close();
    	}

    	return returnSet;
	}




    private Set getCleanupCids(Connection conn, long now)
    throws SQLException
    {
    	Set returnSet = new HashSet();

        // completed instances
        PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn,
                                                                        SEL_COMPLETED_CID,
                                                                        "SEL_COMPLETED_CID");
        stmt.setTimestamp(1, new Timestamp(now - processExpire));
        ResultSet set = StorageJDBC.executeQuery(stmt, "WmPRTXref");
        while (set.next()) {
        	returnSet.add(set.getString(1));
        }
        set.close();

        // failed instances
        if (failedProcessExpire > 0) {
            stmt = StorageJDBC.getStatementFromProcessEngine(conn,
                                                             SEL_FAILED_CID,
                                                             "SEL_FAILED_CID");
            stmt.setTimestamp(1, new Timestamp(now - failedProcessExpire));
            set = StorageJDBC.executeQuery(stmt, "WmPRTXref");
            while (set.next()) {
            	returnSet.add(set.getString(1));
            }
            set.close();
        }

        return returnSet;
    }




    private boolean cleanupTables(Connection conn, long now)
    {
        try {
            // Auto-commit is off so all deletes, or the procedure call, commit or roll back as one
            // unit.
            conn.setAutoCommit(false);  // prepare for cleanup

            if (useStoredProc) {
                JL.logGeneral(5, 514);
                CallableStatement proc =
                    conn.prepareCall("{ call " + STORED_PROC_NAME + "(?,?,?) }");

                proc.setTimestamp(1, new Timestamp(now - processExpire));

                if (failedProcessExpire > 0) {
                    proc.setTimestamp(2, new Timestamp(now - failedProcessExpire));
                } else {
                    // Null is passed when failed-instance removal is disabled (failedProcessExpire
                    // is 0).
                    proc.setNull(2, Types.TIMESTAMP);
                }

                proc.registerOutParameter(3, Types.INTEGER);  // status out parameter

                proc.execute();

                int status = proc.getInt(3);
                // A non-zero status is only logged; the work is still committed and the method
                // returns true. The orphan deletes below are not issued on this path.
                if (status != 0) {
                    MessageLogger.exceptionGeneral(514, new Exception(" status " + status));
                }
                proc.close();

            }
            else {
                JL.logGeneral(5, 515);

                // cleanup the completed process instances

                for (int i = 0 ; i < DEL_COMPLETED_SQL.length ; i++) {
                    // Statements run in array order: child tables first and PRTPROCESS last,
                    // because each child delete finds its rows through a subquery on PRTPROCESS.
                    // PRTINSTANCEITER rows are matched on characters 1 to 36 and 38 onward of
                    // PRTPROCESS.INSTANCEID, skipping character 37.
                    PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn,
                                                                                DEL_COMPLETED_SQL[i],
                                                                                "DEL_COMPLETED_SQL" + Integer.toString(i));
                    stmt.setTimestamp(1, new Timestamp(now - processExpire));
                    stmt.executeUpdate();
                }

                // if failed instance expiration is enabled, then also cleanup the failed process instances

                if (failedProcessExpire > 0) {
                    for (int i = 0 ; i < DEL_FAILED_SQL.length ; i++) {
                        PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn,
                                                                                DEL_FAILED_SQL[i],
                                                                                "DEL_FAILED_SQL" + Integer.toString(i));
                        stmt.setTimestamp(1, new Timestamp(now - failedProcessExpire));
                        stmt.executeUpdate();
                    }
                }

                // at this point: completed instances and failed instances that were "flagged"
                // for removal (if there were any) should be gone, however there could be
                // some additional tuples in the child tables that are related to these removed
                // instances, so we should clean up those orphan tuples now as well.

                for (int i = 0 ; i < DEL_ORPHAN_SQL.length ; i++) {
                    // Orphan deletes take no time parameter. Any child row whose instance id has
                    // no PRTPROCESS row is removed, whatever its age.
                    PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn,
                                                                                DEL_ORPHAN_SQL[i],
                                                                                "DEL_ORPHAN_SQL" + Integer.toString(i));
                    stmt.executeUpdate();
                }
            }

            conn.commit();
            return true;  // successful cleanup
        }
        catch (SQLException e) {
            MessageLogger.exceptionGeneral(512, e);

            try {
				// Rollback discards partial deletes. If the rollback itself fails, that is logged
				// and the method still returns false.
				conn.rollback();
			} catch (SQLException e2) {
				MessageLogger.exceptionGeneral(512, e2);
			}

			return false;  // problem cleaning tables
        }
    }




    /**
     * Check whether a stored procedure exists.
     *
     * @param storedProcName  the name of the stored procedure
     * @return true if there's a stored procedure with the given name defined, false if not
     */
    private static boolean storedProcedureExists(String storedProcName) {
        Connection conn = null;
        ResultSet set = null;

        try {
            conn = StorageJDBC.connectToProcessEngine();
            // No connection is treated as no procedure, so the plain SQL path is used.
            if (conn == null) {
                return false;
            }

            DatabaseMetaData metaData = conn.getMetaData();

            // Null catalog and schema search all of them; any returned row counts as the procedure
            // existing.
            set = metaData.getProcedures(null, null, storedProcName);

            if (set.next()) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException e) {
            MessageLogger.exceptionGeneral(512, e);
        } finally {
            // This also runs on the early returns, so the probe connection and result set are
            // always passed to dispose.
            StorageJDBC.disposeProcessEngineConnection(conn, set);
        }

        return false;
    }

}
