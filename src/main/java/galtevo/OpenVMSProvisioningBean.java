/*
 * Holds the per-session state of a provisioning flow: a version label, the current page and
 * operation, infoserver settings, a timeout, and eight blade slots. Each slot has a management
 * processor name, address, user and password, plus an SCS name, SCS system id and disk name. The
 * indexed accessors check only the upper bound, so a read past the last slot returns null and a
 * write there is dropped. pakBuf collects CRLF-terminated command lines until clearPakBuf empties
 * it. taskMap and pakBuf are handed out as the live objects, so every caller shares them.
 */
package galtevo;

import java.util.HashMap;

public class OpenVMSProvisioningBean {
	/**
	 * Upper bound used by every indexed accessor; each per-slot array is created with exactly
	 * eight entries, so slots 0 to 7 are usable.
	 */
	final private int MAX_BLADES = 8;
	private String OpenVMSProvisioningVersion = "Provisioning 2.1d";
	private String CurrentPage = "";
	/**
	 * Set and read on its own; nothing here ties it to how many slots hold values or caps it at
	 * MAX_BLADES.
	 */
	private int MPCount = 0;
	private int myBlurbIndex = 0;
	private String OpenVMSOperation = "";
	private boolean initComplete = false;
	private boolean vMediaOperation = false;
	private String InfoserverIP = "";
	private String InfoServerName = "";
	/**
	 * Held as text rather than a number, and setOperationTimeout stores whatever string it is
	 * given without checking it.
	 */
	private String OperationTimeout = "5";   // in minutes
	private String InfoserverServiceName = "BLADESYS";
	private String InfoserverLoaderLocation = "TCPIP$TFTP_ROOT:[BLADE]";
	/**
	 * The seven per-slot arrays share one index through their accessors, and their entries start
	 * as empty strings rather than null.
	 */
	private String[] MPName = new String[] { "", "", "", "", "", "", "", "" };
	private String[] MPIP = new String[] { "", "", "", "", "", "", "", "" };
	private String[] MPUser = new String[] { "", "", "", "", "", "", "", "" };
	private String[] MPPass = new String[] { "", "", "", "", "", "", "", "" };
	private String[] SCSName = new String[] { "", "", "", "", "", "", "", "" };
	private String[] SCSSystemId = new String[] { "", "", "", "", "", "", "", "" };;
	private String[] DiskName = new String[] { "", "", "", "", "", "", "", "" };;
	/**
	 * There is no setter, so getTaskMap returns this same instance and all callers read and write
	 * one shared map.
	 */
	private HashMap<String, Object> taskMap = new HashMap<String, Object>();
	// Console username and password used to log in to OpenVMS on
	// an already discovered system.
	private String unameConsole = "";
	private String pwordConsole = "";
	/**
	 * Built up line by line through fillPakBuf; getPakBuf exposes the same object rather than a
	 * snapshot.
	 */
	private StringBuffer pakBuf = new StringBuffer();
	private String pakCommand = new String();

	public String getPakCommand() {
		return pakCommand;
	}

	public void setPakCommand(String pakCommand) {
		this.pakCommand = pakCommand; 
	}

	public StringBuffer getPakBuf() {
		return pakBuf;
	}

	/**
	 * Adds the command and then a CRLF, so fillPakBuf("A") followed by fillPakBuf("B") leaves
	 * "A\r\nB\r\nB"-free text "A\r\nB\r\n".
	 */
	public void fillPakBuf(String command) {
		pakBuf.append(command);
		pakBuf.append("\r\n");
	}

	/**
	 * Empties the buffer in place, so a reference obtained earlier from getPakBuf also sees it
	 * cleared.
	 */
	public void clearPakBuf() {
		pakBuf.delete(0, pakBuf.length());
	}

	public String getOpenVMSProvisioningVersion() {
		return OpenVMSProvisioningVersion;
	}

	public void setOpenVMSProvisioningVersion(String openVMSProvisioningVersion) {
		OpenVMSProvisioningVersion = openVMSProvisioningVersion;
	}

	public String getInfoserverIP() {
		return InfoserverIP;
	}

	public void setInfoserverIP(String infoserverIP) {
		InfoserverIP = infoserverIP;
	}
	
	public String getInfoserverServiceName() {
		return InfoserverServiceName;
	}

	public void setInfoserverServiceName(String infoserverServiceName) {
		InfoserverServiceName = infoserverServiceName;
	}

	public String getInfoserverLoaderLocation() {
		return InfoserverLoaderLocation;
	}

	public void setInfoserverLoaderLocation(String infoserverLoaderLocation) {
		InfoserverLoaderLocation = infoserverLoaderLocation;
	}
	
	/**
	 * An index of 8 or more yields null instead of an array exception; for example, getMPName(8)
	 * returns null.
	 */
	public String getMPName(int i) {
		if (i < MAX_BLADES)
			return MPName[i];
		else
			return null;
	}

	/**
	 * A slot index of 8 or more is ignored without any error, and the array stays unchanged.
	 */
	public void setMPName(String name, int i) {
		if (i < MAX_BLADES)
			MPName[i] = name;
	}
	
	public String getMPIP(int i) {
		if (i < MAX_BLADES)
			return MPIP[i];
		else
			return null;
	}

	public void setMPIP(String mpip, int i) {
		if (i < MAX_BLADES)
			MPIP[i] = mpip;
	}

	public String getMPUser(int i) {
		if (i < MAX_BLADES)
			return MPUser[i];
		else
			return null;
	}

	public void setMPUser(String user, int i) {
		if (i < MAX_BLADES)
			MPUser[i] = user;
	}

	public String getMPPass(int i) {
		if (i < MAX_BLADES)
			return MPPass[i];
		else
			return null;		
	}

	public void setMPPass(String pass, int i) {
		if (i < MAX_BLADES)
			MPPass[i] = pass;
	}

	public String getOpenVMSOperation() {
		return OpenVMSOperation;
	}

	public void setOpenVMSOperation(String openVMSOperation) {
		OpenVMSOperation = openVMSOperation;
	}

	
	public boolean isInitComplete() {
		return initComplete;
	}

	public void setInitComplete(boolean initComplete) {
		this.initComplete = initComplete;
	}
	
	public int getMPCount() {
		return MPCount;
	}

	public void setMPCount(int count) {
		MPCount = count;
	}	

	public String getOperationTimeout() {
		return OperationTimeout;
	}

	public void setOperationTimeout(String operationTimeout) {
		OperationTimeout = operationTimeout;
	}

	public String getSCSName(int i) {
		if (i < MAX_BLADES)
			return SCSName[i];
		else
			return null;		
	}

	public void setSCSName(String scsName, int i) {
		if (i < MAX_BLADES)
			SCSName[i] = scsName;
	}

	public String getSCSSystemId(int i) {
		if (i < MAX_BLADES)
			return SCSSystemId[i];
		else
			return null;		
	}

	public void setSCSSystemId(String scsSystemId, int i) {
		if (i < MAX_BLADES)
			SCSSystemId[i] = scsSystemId;
	}

	public String getDiskName(int i) {
		if (i < MAX_BLADES)
			return DiskName[i];
		else
			return null;		
	}

	public void setDiskName(String diskName, int i) {
		if (i < MAX_BLADES)
			DiskName[i] = diskName;
	}

	public String getCurrentPage() {
		return CurrentPage;
	}

	public void setCurrentPage(String currentPage) {
		CurrentPage = currentPage;
	}

	public HashMap<String, Object> getTaskMap() {
		return taskMap;
	}

	public String getInfoServerName() {
		return InfoServerName;
	}

	public void setInfoServerName(String infoServerName) {
		InfoServerName = infoServerName;
	}

	public boolean isVMediaOperation() {
		return vMediaOperation;
	}

	public void setVMediaOperation(boolean mediaOperation) {
		this.vMediaOperation = mediaOperation;
	}

	public int getMyBlurbIndex() {
		return myBlurbIndex;
	}

	public void setMyBlurbIndex(int myBlurbIndex) {
		this.myBlurbIndex = myBlurbIndex;
	}

	public String getUnameConsole() {
		return unameConsole;
	}

	public void setUnameConsole(String unameConsole) {
		this.unameConsole = unameConsole;
	}

	public String getPwordConsole() {
		return pwordConsole;
	}

	public void setPwordConsole(String pwordConsole) {
		this.pwordConsole = pwordConsole;
	}
}
