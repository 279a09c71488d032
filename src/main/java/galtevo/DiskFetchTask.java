/*
 * Fetches a device list on a background thread through an OpenVMSMPClient and keeps the result for
 * callers to read. The constructor used decides the operation: the long form uses
 * "GET_INSTALL_DEVLIST" with boot settings, and the short form uses "GET_INSTALL_DEVLIST_VMEDIA".
 * start() then picks the matching client constructor from that operation. run() stores the list
 * from the client only when the operation succeeds, so getDiskOptions returns null until then. The
 * timeout is given in minutes and stored in milliseconds. Progress, pause, cancel and failure
 * state live in the client, and are polled the same way as in the other task classes.
 */
package galtevo;

import java.io.Serializable;
import java.util.Vector;

public class DiskFetchTask implements Runnable, Serializable {
	private static final long serialVersionUID = -3058466010831905482L;

    private String taskId;
    private transient volatile Thread thread;
    
    private OpenVMSMPClient MPClient;
    /**
     * Written by the worker thread in run() and read by callers through getDiskOptions; volatile
     * so callers see the new list.
     */
    private volatile Vector<String> myDiskList;

	private String operation;
    private String MP_IP;
    private String uname;
    private String pword;
    private String bootpName;
    private String bootpIp;
    private String serviceName;
    private String loader_loc;
    /**
     * Timeout in milliseconds, passed to the client constructor in start().
     */
    private long timeOut;
    
    
    private int interval = 1 * 1000; 

	private int sleepDelay = 800; // sleep delay
    
	/**
	 * @param taskId Provided ID of the task
	 * @param timeoutVal timeout in minutes
	 */
	public DiskFetchTask(String taskId, int interval, String MP_IP, 
			String uname, String pword,String bootpName, String bootpIp, String serviceName, 
						String loader_loc, String timeoutVal) {
		if ((taskId == null) || (MP_IP == null) || (uname == null) || (pword == null) || (bootpName == null) ||
			(bootpIp == null) ||  (serviceName == null) ||  (loader_loc == null) ||  (timeoutVal == null)) 
			throw new NullPointerException();
        
		this.taskId = taskId;
        
        if (interval >= 0)
        	this.interval = interval;  

        operation = new String("GET_INSTALL_DEVLIST");
   
        timeOut = 0;
        try {
        	// timeOut is a long, so the multiply is done in long arithmetic; for example, "3"
        	// gives 3 × 60000 = 180000 ms. Text that does not parse, such as "abc", falls back to
        	// 300000 ms.
        	timeOut = Integer.parseInt(timeoutVal);
        	timeOut *= 60000; // convert to ms
        } catch (NumberFormatException nfe) {
        	//default is 5 minutes
        	timeOut = 300000;
        }
        
        // the MP client is created lazily in start()
        MPClient = null;
        
        this.MP_IP = MP_IP;
        this.uname = uname;
        this.pword = pword;
        this.bootpName = bootpName;
        this.bootpIp = bootpIp;
        this.serviceName = serviceName;
        this.loader_loc = loader_loc; 
       
	}
	
	/**
	 * @param taskId Provided ID of the task
	 * @param timeoutVal timeout in minutes
	 */
	public DiskFetchTask(String taskId, int interval, String MP_IP, String uname, String pword, String timeoutVal) {
		if ((taskId == null) || (MP_IP == null) || (uname == null) || (pword == null) || (timeoutVal == null)) 
			throw new NullPointerException();
        
		this.taskId = taskId;
        
        if (interval >= 0)
        	this.interval = interval;  

        operation = new String("GET_INSTALL_DEVLIST_VMEDIA");
   
        timeOut = 0;
        try {
        	// Text that does not parse gives 600000 ms, which is 10 minutes.
        	timeOut = Integer.parseInt(timeoutVal);
        	timeOut *= 60000; // convert to ms
        } catch (NumberFormatException nfe) {
        	//default is 10 minutes
        	timeOut = 600000;
        }
        
        // the MP client is created lazily in start()
        MPClient = null;
        
        this.MP_IP = MP_IP;
        this.pword = pword;
        this.uname = uname;
	}
	
    
    /**
     * Null until a run succeeds. A later failed run does not overwrite it, so the last good list
     * stays readable.
     */
    public Vector<String> getDiskOptions() {
    	return myDiskList;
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
	

	/**
	 * Only sets the client's flag. start() treats a paused run like a cancelled one when waiting
	 * for the old thread to end.
	 */
	public void pause() {
		if (MPClient != null)
			MPClient.setPaused(true);
	}
	
	public void cancel() {
		if (MPClient != null)
			MPClient.setCancelled(true);
	}
	
    /**
     * Synchronized, so a second concurrent start() waits and then sees the thread field set by the
     * first. When a paused or cancelled run is still alive, it polls up to 5 times, 1100 ms apart,
     * for run() to clear the thread field.
     */
    public synchronized void start() {
        if (MPClient == null)
            if ( operation.equals("GET_INSTALL_DEVLIST") ) {
            	MPClient = new OpenVMSMPClient(MP_IP, uname, pword,
            									bootpName,bootpIp,serviceName,loader_loc,timeOut);
            } else {
            	MPClient = new OpenVMSMPClient(MP_IP, uname, pword, timeOut);
            }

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
                System.err.println("Could not restart DiskFetchTask "+ taskId+ ": task is taking too long to cancel");
            }
        }
        if (thread != null) {
        	//could not stop the old MP thread so return
            System.err.println("Could not start DiskFetchTask "+ taskId+ ": task already in progress");
            return;
        }
        
        // Progress goes back to 0 only after a completed, cancelled or failed run. All three flags
        // are then cleared so the new run starts from a neutral state.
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
                 // The list is taken from the client only after PerformMPTask reports success.
                 myDiskList = MPClient.GetDevList();
        	 } else {
        		MPClient.setFailed(true);
             }
        	
        } else {
            // MP client initialization failed
        	MPClient.setFailed(true);
        }
        
        // Clearing the field lets a later start() launch a new worker.
        this.thread = null;
	}
}
