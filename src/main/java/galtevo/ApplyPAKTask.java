/*
 * Runs one license-install operation ("INSTALL_LICENSE") on a background thread through an
 * OpenVMSMPClient. The client holds the shared progress, paused, cancelled and failed flags, and
 * start() creates it on its first call. A caller constructs the task, calls start(), then polls
 * getPercentage, getStatus, isFailed and getFailureReason, and may call cancel(). run() either
 * sets progress to 100 or marks the client failed, then clears the thread field so that start()
 * can launch another run. Before the first start() there is no client, so the task reports 0
 * percent, failed, and status -1.
 */
package galtevo;

import java.io.Serializable;

public class ApplyPAKTask implements Runnable, Serializable {
	private static final long serialVersionUID = -4419596563530090840L;

    private String taskId;
    /**
     * Non-null while a run is in progress and set back to null at the end of run(). It is volatile
     * so the waiting loop in start() sees that write from the worker thread, and transient so it
     * is not serialized.
     */
    private transient volatile Thread thread;
    
    private OpenVMSMPClient MPClient;

	private String operation;
    private String MP_IP;
    private String uname;
    private String pword;
    private String unameConsole;
    private String pwordConsole;
    private String CommandPAK;
   
    
    private int interval = 1 * 1000; 

	private int sleepDelay = 800; // sleep delay
    
	/**
	 * @param taskId Provided ID of the task
	 */
	public ApplyPAKTask(String taskId, int interval, 
			String MP_IP, String uname, String pword,String unameConsole, String pwordConsole,String CommandPAK) {
		if ((taskId == null) || (MP_IP == null) || (uname == null) || (pword == null) || (unameConsole == null) ||
				(pwordConsole == null) ||  (CommandPAK == null)) 
			throw new NullPointerException();
        
		this.taskId = taskId;
        
        // A negative interval keeps the 1000 ms default; for example, -5 leaves interval at 1000.
        if (interval >= 0)
        	this.interval = interval;  

        operation = new String("INSTALL_LICENSE");
   
        // the MP client is created lazily in start()
        MPClient = null;
        
        this.MP_IP = MP_IP;
        this.uname = uname;
        this.pword = pword;
        this.unameConsole = unameConsole;
        this.pwordConsole = pwordConsole; 
        this.CommandPAK = CommandPAK; 
       
	}
	
	public boolean getTaskStatus () {
		if (MPClient == null)
			return false;
		else
			return MPClient.GetVMSMPClientStatus();
		
	}

	public String getTaskId() {
		return taskId;
	}

	public int getInterval() {
		return interval;
	}
	

	public int getPercentage() {
    	if (MPClient == null)
    		return 0;
       	return MPClient.getPercentage();
	}
	
    public boolean isFailed() {
    	if (MPClient == null)
    		return true;
    	return MPClient.isFailed();
	}
    
    public int getStatus() {
        // -1 = error, 4 = cancelled, 1 = started
        if (MPClient == null || MPClient.isFailed())
            return -1;
        if (MPClient.isCancelled())
            return 4;

        return 1;
    }
    

	public String getFailureReason() {
		String errReason = null;
		
        if (MPClient != null)
        	errReason = MPClient.GetFailureReason();
        return errReason;
       
	}
	

	
	public void cancel() {
		if (MPClient != null)
			MPClient.setCancelled(true);
	}
	
    /**
     * Synchronized, so two callers cannot both see a null thread and launch two workers. When a
     * paused or cancelled run is still alive, it waits up to 5 × (800 + 300) ms = 5.5 s for run()
     * to clear the thread field.
     */
    public synchronized void start() {
        if (MPClient == null)
        	MPClient = new OpenVMSMPClient(MP_IP, uname, pword,unameConsole,pwordConsole,CommandPAK);

        // reset pause and cancel flags, if operation was pause and cancel
        if (thread != null && (MPClient.isPaused() || MPClient.isCancelled())) {
            // wait a while to make sure thread has terminated
            for (int i = 0; i < 5; i++) {
                try {
                    Thread.sleep(this.sleepDelay + 300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (thread == null) {
                    break;
                }
            }
            if (thread != null) {
                System.err.println("Could not restart ApplyPAKTask "+ taskId+ ": task is taking too long to cancel");
            }
        }
        if (thread != null) {
        	//could not stop the old MP thread so return
            System.err.println("Could not start ApplyPAKTask "+ taskId+ ": task already in progress");
            return;
        }
        
        // Progress is reset only after a finished, cancelled or failed run; otherwise the client
        // keeps its current percentage.
        if (MPClient.getPercentage() >= 100 || MPClient.isCancelled()
        		|| MPClient.isFailed()) {
        	MPClient.setPercentage(0);
        }
        MPClient.setPaused(false);
        MPClient.setCancelled(false);
        MPClient.setFailed(false);
        thread = new Thread(this);
        thread.start();
        
    }
	
	@Override
	public void run() {
        
        if (MPClient.OpenVMSMPClientInitOK()) {
            // PerformMPTask returns a boolean
        	// indicating whether the operation succeeded or not
        	
        	if (MPClient.PerformMPTask(operation)) {
        		MPClient.setPercentage(100);
        	} else {
        		MPClient.setFailed(true);
        	}
        	
        } else {
            // MP client initialization failed
        	MPClient.setFailed(true);
        }
        
        // Clearing the field is what lets the next start() launch a new thread instead of
        // reporting "already in progress".
        this.thread = null;
	}
}
