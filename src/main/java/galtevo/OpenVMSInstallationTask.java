/*
 * Runs one OpenVMS operation against a management processor on a background thread, leaving all
 * progress, pause, cancel and failure state to an OpenVMSMPClient that start() creates lazily.
 * Until start() runs, the client is null, so getStatus reports -1, isFailed reports true and
 * getPercentage reports 0. start() waits briefly for a paused or cancelled run's thread to clear,
 * resets the client's flags and launches run(). run() marks 100 percent on success or sets the
 * failed flag, then clears the thread so a later start() can proceed.
 */
package galtevo;

import java.io.Serializable;

public class OpenVMSInstallationTask implements Runnable, Serializable {

	private static final long serialVersionUID = -2943216627992015127L;
	private String Operation;
	private OpenVMSMPClient MPClient;
	private String taskId;
	/**
	 * Volatile so the polling loop in start() sees run() clear it; transient because a Thread
	 * cannot be serialized.
	 */
	private transient volatile Thread thread;
	private int interval = 1000;
	private int sleepDelay = 800;
	private String MP_IP;
	private String uname, pword, scsName, scsSystemId, diskName;
	private long timeOut;
	private int sourceType;
	
	public OpenVMSInstallationTask(String taskId, int interval, String MP_IP, String uname, String pword, String scsName, String scssystemid, String diskName, String operation, int sourceType, String timeOutVal) {
		if (taskId == null || MP_IP == null || uname == null || pword == null || scsName == null || scssystemid == null || diskName == null || timeOutVal == null)
			throw new NullPointerException();
 
		this.taskId = taskId;
		if (interval >= 0)
			this.interval = interval;
		
		timeOut = 0;
		try {
			// timeOutVal is in minutes and is turned into milliseconds, so "5" becomes 5 * 60 *
			// 1000 = 300000.
			timeOut = Integer.parseInt(timeOutVal);
			timeOut = timeOut * 60;
			timeOut *= 1000;
		} catch (NumberFormatException e) {
			// Fall back to a default timeout; vMedia sources get a longer one.
			if (sourceType == 1) {
				timeOut = 10 * 60 * 1000;   // 10 minutes
			} else {
				timeOut = 5 * 60 * 1000;    // 5 minutes
			}
		}

		MPClient = null;
				
		this.MP_IP = MP_IP;
		this.uname = uname;
		this.pword = pword;
		this.scsName = scsName;
		this.scsSystemId = scssystemid;
		this.diskName = diskName;
		this.Operation = operation;
		this.sourceType = sourceType;
	}
	
	public boolean getTaskStatus() {
		if (MPClient == null)
			return false;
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
	
	public String getFailureReason() {
		String errReason = null;
		
		if (MPClient != null) {
			errReason = MPClient.GetFailureReason();
		}
		
		return errReason;
	}
	
	public boolean isFailed() {
		if (MPClient == null)
			return true;
		return MPClient.isFailed();
	}
	
	/**
	 * The task status
	 * @return -1 if the task has not been started or has failed, 4 if it was cancelled, 1 otherwise
	 */
	public int getStatus() {
		// Failure is checked before cancellation, so a run that is both failed and cancelled
		// reports -1.
		if (MPClient == null || MPClient.isFailed())
			return -1;
		if (MPClient.isCancelled())
			return 4;
		return 1;
	}
	
	public void pause() {
		if (MPClient != null)
			MPClient.setPaused(true);
	}
	
	public void cancel() {
		if (MPClient != null)
			MPClient.setCancelled(true);
	}
	
	public synchronized void start() {
		if (MPClient == null) { 
			MPClient = new OpenVMSMPClient(MP_IP, uname, pword, scsName, scsSystemId, diskName, timeOut);
			if (sourceType == 1) {
				MPClient.setvMediaOperation(true);
			}
		}
		// Wait a while for a paused or cancelled run to finish before
		// restarting the task
		if (thread != null && (MPClient.isPaused() || MPClient.isCancelled())) {
			// Checks up to five times, 1100 ms apart, about 5.5 seconds in all.
			int ntries = 0;
			while (ntries < 5) {
				try {
					Thread.sleep(this.sleepDelay + 300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (thread == null)
					break;
				ntries++;
			}
			if (thread != null)
				System.err.println("Could not restart OpenVMSInstallationTask " + taskId + ": task is taking too long to cancel");
		}	
		
		// A thread still running after the wait makes start() return without resetting any flags.
		if (thread != null) {
			System.err.println("Could not start OpenVMSInstallationTask " + taskId + ": task already in progress");
			return;
		}
		// A paused run keeps its percentage; only finished, cancelled or failed runs restart from
		// 0.
		if (MPClient.getPercentage() >= 100 || MPClient.isCancelled() || MPClient.isFailed())
			MPClient.setPercentage(0);
		MPClient.setPaused(false);
		MPClient.setCancelled(false);
		MPClient.setFailed(false);
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		if (this.MPClient.OpenVMSMPClientInitOK()) {
			if (MPClient.PerformMPTask(Operation)) {
				MPClient.setPercentage(100);
			} else {
				MPClient.setFailed(true);
			}
		} else {
			MPClient.setFailed(true);
		}
		// Cleared last, after the result flags are set, so a status check never sees a stopped
		// thread with stale flags.
		thread = null;
	}
}
