/*
 * Runs one background loop that fires expired timers. initialiseInProcess binds a session to a
 * configured user and starts the loop once; schedule() lowers the shared wake-up time and wakes
 * the loop. Each pass fires expired in-memory entries, then expired database rows, then reads the
 * next expiry from storage. shutdown() clears the running flag and wakes the loop so it exits. Any
 * exception other than an interrupt restarts the same object on a new server thread.
 */
package com.wm.util.timer;

import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimerEntry;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class TimerThread extends Thread
{
    
    private boolean iamRunning = true;
    private boolean timerThreadAlive = false;
    private static TimerThread inProcessTimerThread=null;
    private static Session session;
    private static User user;
    /**
     * Static wake-up time in epoch milliseconds, shared through the monitor of the running
     * instance; Long.MAX_VALUE means no timer is pending.
     */
    private static long timeToWait = Long.MAX_VALUE;
    
    
    public static TimerThread getInProcess() {
        return inProcessTimerThread;
    }
    
    public synchronized static void initialiseInProcess(Properties p) {
        // Falls back to "Administrator" when the property is absent; session and user are replaced
        // on every call, even when the thread already exists.
        String unm = p.getProperty("watt.prt.reap.invokeas","Administrator");
        session = new Session("PE Timer Thread");
        user = UserManager.getUser(unm);
        session.setUser(user);

        // Only the first call, or the first after shutdown, creates and starts a thread.
        if (inProcessTimerThread == null) {
            inProcessTimerThread = new TimerThread();
             ThreadManager.runTarget(inProcessTimerThread);
        }
    }
    
    public static Session getSession() {
        return session;
    }
    
    public static User getUser(){
         return user;
    }
    
    public void shutdown() {
    	synchronized (this) {	
    		iamRunning=false;
	    	notifyAll();
	    	// Clearing the static reference lets a later initialiseInProcess start a fresh thread.
	    	inProcessTimerThread=null;
	    }	
    }
    
    public void run() {
        ResultSet set=null;
        Connection conn=null;
        
        try
        {
            while(iamRunning)
            {
            	// Mark the timerThread as being alive    		
        		timerThreadAlive=true;
        		
        		synchronized(this) {
        			// stall-wait until time to wait is set
        			if (timeToWait==Long.MAX_VALUE) wait();
        		}
        		if (!iamRunning) break;

    			long now = System.currentTimeMillis();
    			
    			synchronized(this){
    				// With timeToWait 10000 and now 9200 it waits 800 ms; an earlier schedule()
    				// cuts the wait short, and now is reread before popping.
    				long waitTime = timeToWait-now;
    				if(waitTime > 0) {
    					wait(waitTime);
    					now = System.currentTimeMillis();
    				}
    			}	
            	Timeout timeout = null;

            	// Pop expired in-memory timers first
    			List<TimerEntry> entries = StorageMemory.getExpiredTimerEntries(now);
    			for (TimerEntry entry: entries){
    				timeout=Timeout.getTimeout(entry);
    				if(timeout!=null)timeout.pop(); 
    			}
            	//Connect to database
            	conn = StorageJDBC.connectToProcessEngine();
   				// Database timers are selected against the same now as the in-memory ones.
   				set = StorageJDBC.getExpiredTimerEntries(conn,now);
		
    			while(true){
    			    TimerEntry entry = StorageJDBC.getNextEntry(set);
    			    if(entry == null) {
    					break;
    				}
    				timeout=Timeout.getTimeout(entry);
    				if(timeout!=null)timeout.pop();
    			}
     
            	StorageJDBC.disposeProcessEngineConnection(conn, set);
            	// Nulling both stops the finally block from disposing the same connection again.
            	conn = null; set = null;
    			
    			synchronized (this) {
    	            // Searches from now+1; a null result sends the next pass back to the untimed
    	            // wait.
    	            Date next = Storage.getNextExpiry(now+1);
    	            timeToWait = (next == null) ? Long.MAX_VALUE : next.getTime(); 
    	        }
            }
            timerThreadAlive=false;
        }catch (InterruptedException exc){
        	timerThreadAlive=false;
        	// An interrupt ends the loop for good, with no restart.
        	MessageLogger.exceptionGeneral(1311, exc);
        } catch (Exception e) {
            e.printStackTrace();
            //If we encounter anything other than an interrupted exception 
            //then the Timer Thread will be restarted
            restart();
        } finally {
        	StorageJDBC.disposeProcessEngineConnection(conn, set);
        }
    }
    
    /**
     * Resumes the loop on a new server thread, so the failed run() ends and releases its connection.
     */
    public void restart() {
    	synchronized (this) {	
        	iamRunning=true;
        	// Runs this same instance on a new thread, so the state it holds carries over.
        	ThreadManager.runTarget(this);
    	}
    }
    
    public String getTimerStatus() {    	
    	StringBuffer sb= new StringBuffer();
    	
    	synchronized(this){
    		if(timerThreadAlive){    			
    			sb.append("Timer Thread is running.<br>");
    			
    			List<TimerEntry> timers = StorageMemory.getAllTimerEntries();
    			
    			//Connect to database
    			Connection conn=StorageJDBC.connectToProcessEngine();
    			ResultSet set = StorageJDBC.getAllTimerEntries(conn);
    			
    			try{
    				if(set == null) throw new SQLException("the timer table could not be queried");
    				// In-memory entries are listed before database rows; the "no Timers" text
    				// appears only when both are empty.
    				if((set != null && set.isBeforeFirst()) || !timers.isEmpty()){
	    				Iterator<TimerEntry> iter=timers.iterator();
	    				while(iter.hasNext()){
	    					sb.append(iter.next().toString()+"<br>");
	    				}
	        			TimerEntry entry;
	        			while ((entry = StorageJDBC.getNextEntry(set)) != null){
	        				sb.append(entry.toString()+"<br>");
	        			}
    				}
    				else
    					sb.append("Currently tracking no Timers.<br>");
    			}catch(Exception e){
    				sb.append("Timers could not be read: "+e+"<br>");
    			}finally{
    				StorageJDBC.disposeProcessEngineConnection(conn, set);   			
    			}
    		}
    		else
    			sb.append("Timer Thread is dead!.<br>");
    	}	    
    	return sb.toString();
    }
    

    /**
     * Brings the next wake-up forward if the given expiry is earlier.
     */
    public synchronized void schedule(Date expires) 
    {
        // Only an earlier expiry lowers the wake-up time: with 10000 pending, 8000 replaces it and
        // wakes the loop, while 12000 is ignored and found later by getNextExpiry.
        if (expires.getTime()<timeToWait) {
            timeToWait = expires.getTime();
            notifyAll();
        }
    }
    
}
