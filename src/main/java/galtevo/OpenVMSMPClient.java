/*
 * Drives a Telnet session to an MP console and runs one scripted task per PerformMPTask call:
 * login validation, reset and console preparation, fetching installable disks after a network or
 * virtual-media boot, answering installer prompts for an install or upgrade, or applying a license
 * command procedure. The calling thread reads bytes into a shared text buffer while a worker
 * thread (run) wakes about once a second. Once the buffer has stayed unchanged between checks, the
 * worker dispatches on taskMP to a handler that finds prompt text with CheckState, sends an answer
 * and drops the consumed text. Handlers advance through boolean flags until MPLogOut or
 * ResetAllFlags sets forceExit, which stops the worker; the worker then closes the socket, which
 * ends the reader. Each constructor fills only the fields its task family uses, so the constructor
 * must match the task.
 */
package galtevo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The socket, streams and log file are transient, so after deserialization they are null and
 * PerformMPTask has no stream to read.
 */
class OpenVMSMPClient implements Runnable, java.io.Serializable {
	/**
	 * 
	 */
	private static final long serialVersionUID = -2459375595044436969L;
	/**
	 * TryMPReset compares this with the integer part of the EFI FW version in sysrev output; a
	 * lower value ends the task with "Unsupported Hardware."
	 */
	final static int SUPPORTED_EFIFW_VERSION = 5; // minimum supported
													// EFI Firmware
	// OpenVMS needed for
	// successful install
	final static double myAdjust = 3.0; // adjust the progress
										// increment for vMedia
										// installation
	final static int IAC = 255; // Telnet IAC Command
	final static byte CR = (byte) 13; // ASCII Carriage Return
	final static byte LF = (byte) 10; // ASCII Line Feed
	final static byte EOF = (byte) 26; // ASCII End-of-File(CTRLZ
	final static int BUF_SIZE = 4096;
	/**
	 * Shared cap for lanboot retries and for service-name entries; after 8 tries each path gives
	 * up with an error.
	 */
	final static int MAX_ATTEMPT = 8;
	/**
	 * In milliseconds, like every inactivity timeout here; only the licensing constructor uses it,
	 * so that task fails after 60 s without console output.
	 */
	final static int DEFAULT_TIMEOUT = 60000;
	final static String LogoutSTR = "X";
	final static String ConsoleLogSTR = "CL";
	final static String ConsoleSTR = "CO";
	final static String CommandModeSTR = "CM";
	final static String ShellSTR = "s";
	final static String ConsoleClearSTR = "C";
	final static String EmptySTR = "";
	final static String sysrevSTR = "sysrev";
	/**
	 * Sent from command mode only after the firmware version check has passed.
	 */
	final static String resetSTR = "rs -nc";
	final static String ySTR = "Y";
	final static String yesSTR = "Yes";
	final static String noSTR = "No";
	final static String OneSTR = "1";
	final static String TwoSTR = "2";
	final static String ThreeSTR = "3";
	final static String FiveSTR = "5";
	final static String MinusFiveSTR = "-5";
	final static String USESTSTR = "6";
	final static String EightSTR = "8";
	final static String NineSTR = "9";
	final static String USTimeZoneSTR = "58";
	final static String ShowDiskDevSTR = "show dev d";
	final static String VMSLogoutSTR = "Logout";
	final static String EFIMapSTR = "map -Fs";
	final static String VMSInitializeSTR = "Initialize";
	final static String VMSPreserveSTR = "Preserve";
	final static String VMSFlagsSTR = "0,0";
	/**
	 * Sent verbatim at both SYSTEM password prompts; the one-argument SendStream writes it to the
	 * log as asterisks.
	 */
	final static String BladePWSTR = "<SYSTEM_PASSWORD>";
	final static String BootOrderShowSTR = "bcfg boot dump";
	/**
	 * UpdateBootOrder echoes this instead of moving an entry when the matching entry is already
	 * numbered 01.
	 */
	final static String BootOrderMsgSTR = "echo Boot Option Reordering is NOT necessary!";
	/**
	 * MPInstallLicense types the license command into this file, and ApplyLicense runs it with the
	 * @ prefix.
	 */
	final static String LicenseFile = "Provisioning_PAK.com";
	final static String ApplyLicense = "@" + LicenseFile;
	/**
	 * Sent when a handler needs fresh console output but recognises no prompt, and after the
	 * license result has been read.
	 */
	final static String DummyCmd = "exit 0";
	/**
	 * These codes equal the positions in MPtaskList, because PerformMPTask turns the task name
	 * into taskMP with indexOf; reordering either side breaks dispatch.
	 */
	final static int MP_LOGIN_VALIDATE = 0; // MP Tasks
	final static int MP_INITIALIZE = 1;
	final static int MP_GET_INSTALL_DEVLIST = 2;
	final static int MP_GET_INSTALL_DEVLIST_VMEDIA = 3;
	final static int MP_INSTALL_OPENVMS = 4;
	final static int MP_UPGRADE_OPENVMS = 5;
	final static int MP_INSTALL_LICENSE = 6;
	/**
	 * Initial value of both taskMP and VMSClientState; for VMSClientState it means credentials
	 * have not been sent yet.
	 */
	final static int MP_BEGIN = 0;
	/**
	 * STATE_MP is set once credentials are sent, so a second "MP login" prompt means they were
	 * rejected; STATE_CO is set once CO has been sent.
	 */
	final static int STATE_MP = 1; // MP states
	final static int STATE_CO = 2;
	final static int STATE_CL = 3;
	final static int STATE_CM = 4;
	// ********* data members ***************
	int byteRead;
	byte[] buf;
	/**
	 * Milliseconds of silence allowed before the worker gives up; isTimeout uses the vMedia value
	 * while vMediaOperation is true.
	 */
	private long INACTIVITY_MAX_TIMEOUT;
	private long INACTIVITY_MAX_TIMEOUT_VMEDIA;
	/**
	 * Counts the empty lines sent at Shell>; console_ready is set only after three of them.
	 */
	private int shellPrepareCnt;
	private boolean timeOut;
	/**
	 * Time in milliseconds of the last byte received or of the task start, set by isTimeout(true).
	 */
	private long inactivityTime;
	/**
	 * Hex index of the new boot entry found by PrepareBootUpdate; empty or "1" means
	 * UpdateBootOrder2 sends no move.
	 */
	private String addedBootEntryLocation;
	private boolean bootEntryParseComplete;
	private int EFIver;
	private boolean sysrev_issued;
	private boolean sysrevParseComplete;
	private boolean EFIFW_check_complete;
	private boolean License_check_complete;
	/**
	 * Written by the worker thread and polled by the thread inside PerformMPTask, so it must stay
	 * volatile.
	 */
	private volatile boolean workerDone;
	/**
	 * True from construction until ResetAllFlags runs; if it is still true when the worker ends,
	 * PerformMPTask reports a network interrupt.
	 */
	private boolean operationInterrupted;
	private boolean logFileOpen;
	private boolean vMediaOperation;
	/**
	 * Flips on every PerformWork pass, so the buffer stability check runs on every second pass
	 * only.
	 */
	private boolean TICK;
	private boolean DECNETPLUS; // Are we upgrading DECNETPLUS??
	private boolean updateBootOrderDone;
	private boolean portionDone100;
	/**
	 * Progress state: PerformWork adds incrementFactor to percentFloat each pass until it reaches
	 * percentFloatMax.
	 */
	private double percentFloat;
	private double incrementFactor;
	private double percentFloatMax;
	/**
	 * MP_BEGIN, STATE_MP or STATE_CO; tells login handlers whether credentials were already sent
	 * and PerformWork whether console entry is under way.
	 */
	private int VMSClientState;
	private int getDiskVolNameAttempt;
	private boolean forceExit;
	private boolean sub_timezone;
	private boolean vms_install_begin;
	private boolean dev_map_started;
	private boolean bootListParseComplete;
	private boolean bcfgBootDump;
	private boolean bcfgBootDump2;
	private boolean devlist_fetch_complete;
	private boolean devlist_parse_begin;
	private boolean devlist_parse_end;
	private boolean lanboot_started;
	private boolean vMediaBootStarted;
	private int lanboot_attempt_cnt;
	private int enter_servicename_attempt_cnt;
	private boolean statusMP;
	private boolean reset_complete;
	private boolean reset_issued;
	private boolean dbprofile_complete;
	private boolean task_complete;
	private boolean console_ready;
	private boolean unknownHostException;
	/**
	 * Empty means no error; ResetAllFlags derives statusMP from it, so any text placed here fails
	 * the task.
	 */
	private String errReason;
	/**
	 * Device names without the trailing colon, filled by FetchDevList and returned by GetDevList.
	 */
	private Vector<String> myDevList;
	/**
	 * Task names whose index is the task code; INSTALL_LICENSE is present only when the licensing
	 * constructor built the object.
	 */
	private Vector<String> MPtaskList;
	private transient Socket s;
	private transient InputStream sIn1;
	private transient OutputStream sOut1;
	private transient OpenVMSInputStream sIn;
	private transient OpenVMSOutputStream sOut;
	private boolean[] option;
	private boolean console_cleared;
	private String usernameMP;
	private String passwordMP;
	private String unameOpenVMSConsole;
	private String pwordOpenVMSConsole;
	private String LMFCommand;
	private String BootPServer;
	private String BootPIP;
	private String BootLoaderLocation;
	private String vMediaBootCmd;
	private String InstallDisk;
	private String serviceName;
	private String OpenVMSscsname;
	private String OpenVMSscsSystemId;
	private String MPIP;
	/**
	 * Console text received but not yet handled; the reader appends, the worker trims, and all
	 * access goes through the synchronized TouchClientBuffer.
	 */
	private String clientBuffer;
	/**
	 * Buffer snapshot from the last stability check, compared with the current buffer to detect
	 * that output has stopped.
	 */
	private String previousBuffer;
	private int taskMP;
	private boolean cancelled;
	private boolean failed;
	private boolean paused;
	/**
	 * Highest whole percentage reported so far; PerformWork only ever raises it.
	 */
	private int percentage;
	private transient FileOutputStream logFile;
	private String LogFileName;
	private String osName;
	/**
	 * Base name of the log file: the MP address without dots, an underscore, then the date.
	 */
	private String MPIPwoDOTS;

	/**
	 * Used for login validation, initialize and device-list tasks: sets both inactivity timeouts,
	 * opens the Telnet connection and the append-mode log file, and builds the task list without
	 * INSTALL_LICENSE.
	 */
	public OpenVMSMPClient(final String ip_MP, 
			 			   final String username, final String password, 
			 			   final long timeoutVal) {
		
		this.buf = new byte[BUF_SIZE];
		this.byteRead = 0;
		this.shellPrepareCnt = 0;
		this.getDiskVolNameAttempt = 0;
		this.EFIver = 0;
		this.VMSClientState = MP_BEGIN;
		this.bootEntryParseComplete = false;
		this.workerDone = false;
		this.DECNETPLUS = false;
		this.sysrevParseComplete = false;
		this.timeOut = false;
		this.sysrev_issued = false;
		this.EFIFW_check_complete = false;
		this.operationInterrupted = true;
		this.TICK = false;
		this.forceExit = false;
		this.sub_timezone = false;
		this.portionDone100 = false;
		this.vms_install_begin = false;
		this.devlist_fetch_complete = false;
		this.bootListParseComplete = false;
		this.bcfgBootDump = false;
		this.bcfgBootDump2 = false;
		this.updateBootOrderDone = false;
		this.reset_complete = false;
		this.reset_issued = false;
		this.devlist_parse_begin = false;
		this.vMediaOperation = false;
		this.devlist_parse_end = false;
		this.unknownHostException = false;
		this.vMediaBootStarted = false;
		this.dev_map_started = false;
		this.lanboot_started = false;
		this.reset_complete = false;
		this.dbprofile_complete = false;
		this.task_complete = false;
		this.console_cleared = false;
		this.console_ready = false;
		this.statusMP = false;
		this.taskMP = MP_BEGIN;
		this.inactivityTime = 0;
		this.enter_servicename_attempt_cnt = 0;
		this.lanboot_attempt_cnt = 0;
		this.percentFloat = 0.0;
		this.percentFloatMax = 0.0;
		this.incrementFactor = 0.0;
		this.INACTIVITY_MAX_TIMEOUT_VMEDIA = timeoutVal;
		this.INACTIVITY_MAX_TIMEOUT = timeoutVal;
		this.usernameMP = new String(username);
		this.passwordMP = new String(password);
		this.myDevList = new Vector<String>();
		this.MPtaskList = new Vector<String>();
		
		try {
			
			// Port 23 is Telnet; on failure the streams stay null, and forceExit and
			// unknownHostException are set so OpenVMSMPClientInitOK returns false.
			s = new Socket(ip_MP, 23);
			this.sOut1 = s.getOutputStream();
			this.sIn1 = s.getInputStream();
			this.sIn = new OpenVMSInputStream(sIn1, sOut1);
			this.sOut = new OpenVMSOutputStream(sOut1);
			
		} catch (Exception e) {
			forceExit = true;
			unknownHostException = true;
		}
		
		this.option = new boolean[256];
		this.option[1] = true;
		this.BootPServer = new String();
		this.BootPIP = new String();
		this.serviceName = new String();
		this.BootLoaderLocation = new String();
		this.InstallDisk = new String();
		this.MPIP = new String(ip_MP);
		this.clientBuffer = new String();
		this.vMediaBootCmd = new String();
		this.previousBuffer = new String();
		this.errReason = new String();
		this.addedBootEntryLocation = new String();

		this.osName = new String(System.getProperty("os.name"));
		this.MPIPwoDOTS = new String();
		// Drops the dots, so an address of four dotted groups becomes one run of digits in the log
		// name.
		StringTokenizer st = new StringTokenizer(this.MPIP, ".");
		while (st.hasMoreElements())
			this.MPIPwoDOTS += st.nextElement();

		final String rawDate = DateFormat.getDateInstance(
												DateFormat.MEDIUM, 
												new Locale("en", "US")).format(						
														new Date());

		String fmtDate = new String();
		
		// Delimiters are CR, space, LF and comma, so the US medium date joins into one blank-free
		// word; the same host on the same day yields the same log name.
		StringTokenizer st2 = new StringTokenizer(rawDate, "\r \n , ");
		while (st2.hasMoreTokens())
			fmtDate += (String) st2.nextElement();

		this.MPIPwoDOTS += "_" + fmtDate;

		// Windows logs go under the working directory; Linux and the one other OS name share a
		// fixed absolute directory; any other OS leaves LogFileName null, so opening it fails and
		// the catch below handles that.
		if (this.osName.indexOf("Windows") != -1) {
			this.LogFileName = new String(System.getProperty("user.dir"));
			this.LogFileName += "\\logs\\OpenVMS\\" + this.MPIPwoDOTS
								+ ".log";
		} else if (this.osName.indexOf("Linux") != -1)
			this.LogFileName = new String("/opt/hpwebadmin/logs/OpenVMS/" 
					+ this.MPIPwoDOTS+ ".log");
		else if (this.osName.indexOf("HP-UX") != -1)
			this.LogFileName = new String("/opt/hpwebadmin/logs/OpenVMS/" 
					+ this.MPIPwoDOTS + ".log");

		try {
			// Opened in append mode, so a second run against the same host on the same day adds to
			// the existing file.
			this.logFile = new FileOutputStream(this.LogFileName, true);
			this.logFileOpen = true;
		} catch (Exception e) { // no log folder, or no log file name for this OS
			// A log failure also marks initialization as failed, so a caller that checks
			// OpenVMSMPClientInitOK never starts a task without a log.
			this.forceExit = true;
			this.unknownHostException = true;
		}
		// Releases the socket if it was opened before the failure.
		if (this.unknownHostException)
			CloseConnection();

		// The order must match the MP_* task constants; the comments give the index of each entry.
		this.MPtaskList.add("LOGIN_VALIDATE"); //  0
		this.MPtaskList.add("MP_INITIALIZE"); //  1
		this.MPtaskList.add("GET_INSTALL_DEVLIST"); //  2
		this.MPtaskList.add("GET_INSTALL_DEVLIST_VMEDIA"); //  3
		this.MPtaskList.add("INSTALL_OPENVMS"); //  4
		this.MPtaskList.add("UPGRADE_OPENVMS"); //  5
	}

	// for installtion
	public OpenVMSMPClient(final String ip_MP, 
						   final String username,
						   final String password,
						   final String scsname, 
						   final String scsSystemId,
						   final String installDisk, 
						   final long timeOutVal) {
		
		// Install and upgrade constructor: keeps the SCS node name, system id and target disk used
		// to answer installer prompts. Only INACTIVITY_MAX_TIMEOUT is set here;
		// setvMediaOperation(true) copies it into the vMedia timeout.
		this.buf = new byte[BUF_SIZE];
		this.byteRead = 0;
		this.shellPrepareCnt = 0;
		this.getDiskVolNameAttempt = 0;
		this.VMSClientState = MP_BEGIN;
		this.percentFloat = 0.0;
		this.inactivityTime = 0;
		this.percentFloatMax = 0.0;
		this.incrementFactor = 0.0;
		this.enter_servicename_attempt_cnt = 0;
		this.EFIver = 0;
		this.lanboot_attempt_cnt = 0;
		this.TICK = false;
		this.timeOut = false;
		this.bootEntryParseComplete = false;
		this.workerDone = false;
		this.sysrevParseComplete = false;
		this.sysrev_issued = false;
		this.operationInterrupted = true;
		this.forceExit = false;
		this.sub_timezone = false;
		this.vMediaOperation = false;
		this.vms_install_begin = false;
		this.updateBootOrderDone = false;
		this.EFIFW_check_complete = false;
		this.portionDone100 = false;
		this.devlist_fetch_complete = false;
		this.bootListParseComplete = false;
		this.bcfgBootDump = false;
		this.bcfgBootDump2 = false;
		this.reset_complete = false;
		this.DECNETPLUS = false;
		this.reset_issued = false;
		this.devlist_parse_begin = false;
		this.devlist_parse_end = false;
		this.unknownHostException = false;
		this.vMediaBootStarted = false;
		this.dev_map_started = false;
		this.lanboot_started = false;
		this.reset_complete = false;
		this.dbprofile_complete = false;
		this.task_complete = false;
		this.console_cleared = false;
		this.console_ready = false;
		this.statusMP = false;
		this.taskMP = MP_BEGIN;
		this.INACTIVITY_MAX_TIMEOUT = timeOutVal;

		this.usernameMP = new String(username);
		this.passwordMP = new String(password);
		this.myDevList = new Vector<String>();
		this.MPtaskList = new Vector<String>();
		
		try {
			s = new Socket(ip_MP, 23);
			sOut1 = s.getOutputStream();
			sIn1 = s.getInputStream();
			sIn = new OpenVMSInputStream(sIn1, sOut1);
			sOut = new OpenVMSOutputStream(sOut1);
		} catch (Exception e) {
			forceExit = true;
			unknownHostException = true;
		}
		
		this.option = new boolean[256];
		this.option[1] = true;
		this.BootPServer = new String();
		this.BootPIP = new String();
		this.serviceName = new String();
		this.addedBootEntryLocation = new String();
		this.BootLoaderLocation = new String();
		this.OpenVMSscsname = new String(scsname);
		this.OpenVMSscsSystemId = new String(scsSystemId);
		this.InstallDisk = new String(installDisk);
		this.errReason = new String();
		this.MPIP = new String(ip_MP);
		this.clientBuffer = new String();
		this.previousBuffer = new String();
		this.vMediaBootCmd = new String();

		this.osName = new String(System.getProperty("os.name"));
		this.MPIPwoDOTS = new String();
		StringTokenizer st = new StringTokenizer(this.MPIP, ".");
		while (st.hasMoreElements())
			this.MPIPwoDOTS += st.nextElement();
		String rawDate = DateFormat.getDateInstance(DateFormat.MEDIUM,
				new Locale("en", "US")).format(new Date());
		String fmtDate = new String();
		StringTokenizer st2 = new StringTokenizer(rawDate, "\r \n , ");
		while (st2.hasMoreTokens())
			fmtDate += (String) st2.nextElement();
		this.MPIPwoDOTS += "_" + fmtDate;
		if (this.osName.indexOf("Windows") != -1) {
			this.LogFileName = new String(System.getProperty("user.dir"));
			this.LogFileName += "\\logs\\OpenVMS\\" + this.MPIPwoDOTS
					+ ".log";
		} else if (this.osName.indexOf("Linux") != -1)
			this.LogFileName = new String("/opt/hpwebadmin/logs/OpenVMS/"
					+ this.MPIPwoDOTS + ".log");
		else if (this.osName.indexOf("HP-UX") != -1)
			this.LogFileName = new String("/opt/hpwebadmin/logs/OpenVMS/"
					+ this.MPIPwoDOTS + ".log");

		try {
			this.logFile = new FileOutputStream(this.LogFileName, true);
			this.logFileOpen = true;
		} catch (Exception e) { // no log folder, or no log file name for this OS
			this.forceExit = true;
			this.unknownHostException = true;
		}
		if (this.unknownHostException)
			CloseConnection();

		this.MPtaskList.add("LOGIN_VALIDATE"); //  0
		this.MPtaskList.add("MP_INITIALIZE"); //  1
		this.MPtaskList.add("GET_INSTALL_DEVLIST"); //  2
		this.MPtaskList.add("GET_INSTALL_DEVLIST_VMEDIA"); //  3
		this.MPtaskList.add("INSTALL_OPENVMS"); //  4
		this.MPtaskList.add("UPGRADE_OPENVMS"); //  5
	}

	// for lanboot
	public OpenVMSMPClient(final String ip_MP, 
						   final String username, 
						   final String password,
						   final String BootPName, 
						   final String bootpServIP, 
						   final String servName, 
						   final String loader_loc, 
						   final long timeOutVal) {

		// Network-boot constructor: keeps the boot server, its IP, the service name and the loader
		// directory for dbprofile, lanboot and FetchDevList.
		this.inactivityTime = 0;
		this.byteRead = 0;
		this.buf = new byte[BUF_SIZE];
		this.VMSClientState = MP_BEGIN;
		this.EFIver = 0;
		this.shellPrepareCnt = 0;
		this.lanboot_attempt_cnt = 0;
		this.enter_servicename_attempt_cnt = 0;
		this.getDiskVolNameAttempt = 0;
		this.percentFloat = 0.0;
		this.percentFloatMax = 0.0;
		this.workerDone = false;
		this.timeOut = false;
		this.incrementFactor = 0.0;
		this.TICK = false;
		this.forceExit = false;
		this.EFIFW_check_complete = false;
		this.operationInterrupted = true;
		this.DECNETPLUS = false;
		this.sub_timezone = false;
		this.vms_install_begin = false;
		this.vMediaOperation = false;
		this.bootEntryParseComplete = false;
		this.updateBootOrderDone = false;
		this.vMediaBootStarted = false;
		this.sysrevParseComplete = false;
		this.sysrev_issued = false;
		this.dev_map_started = false;
		this.lanboot_started = false;
		this.devlist_fetch_complete = false;
		this.bootListParseComplete = false;
		this.bcfgBootDump = false;
		this.bcfgBootDump2 = false;
		this.portionDone100 = false;
		this.devlist_parse_begin = false;
		this.devlist_parse_end = false;
		this.unknownHostException = false;
		this.reset_complete = false;
		this.reset_issued = false;
		this.dbprofile_complete = false;
		this.task_complete = false;
		this.console_ready = false;
		this.console_cleared = false;
		this.statusMP = false;
		this.INACTIVITY_MAX_TIMEOUT = timeOutVal;

		this.usernameMP = new String(username);
		this.passwordMP = new String(password);
		this.myDevList = new Vector<String>();
		this.MPtaskList = new Vector<String>();
		
		try {
			this.s = new Socket(ip_MP, 23);
			this.sOut1 = this.s.getOutputStream();
			this.sIn1 = this.s.getInputStream();
			this.sIn = new OpenVMSInputStream(this.sIn1, this.sOut1);
			this.sOut = new OpenVMSOutputStream(this.sOut1);
		} catch (Exception e) {
			this.forceExit = true;
			this.unknownHostException = true;
		}
		
		this.option = new boolean[256];
		this.option[1] = true;
		// Only the host part of the boot server name is kept; dbprofile and lanboot both use it
		// with -dn.
		this.BootPServer = new String(GetShortName(BootPName));
		this.BootPIP = new String(bootpServIP);
		this.serviceName = new String(servName);
		this.BootLoaderLocation = new String(loader_loc);
		this.errReason = new String();
		this.addedBootEntryLocation = new String();
		this.InstallDisk = new String();
		this.MPIP = new String(ip_MP);
		this.clientBuffer = new String();
		this.previousBuffer = new String();
		this.vMediaBootCmd = new String();
		this.taskMP = MP_BEGIN;

		this.osName = new String(System.getProperty("os.name"));
		this.MPIPwoDOTS = new String();
		StringTokenizer st = new StringTokenizer(this.MPIP, ".");
		while (st.hasMoreElements())
			this.MPIPwoDOTS += st.nextElement();
		String rawDate = DateFormat.getDateInstance(DateFormat.MEDIUM,
				new Locale("en", "US")).format(new Date());
		String fmtDate = new String();
		StringTokenizer st2 = new StringTokenizer(rawDate, "\r \n , ");
		while (st2.hasMoreTokens())
			fmtDate += (String) st2.nextElement();
		this.MPIPwoDOTS += "_" + fmtDate;
		if (this.osName.indexOf("Windows") != -1) {
			this.LogFileName = new String(System.getProperty("user.dir"));
			this.LogFileName += "\\logs\\OpenVMS\\" + this.MPIPwoDOTS
					+ ".log";
		} else if (this.osName.indexOf("Linux") != -1)
			this.LogFileName = new String("/opt/hpwebadmin/logs/OpenVMS/"
					+ this.MPIPwoDOTS + ".log");
		else if (this.osName.indexOf("HP-UX") != -1)
			this.LogFileName = new String("/opt/hpwebadmin/logs/OpenVMS/"
					+ this.MPIPwoDOTS + ".log");

		try {
			this.logFile = new FileOutputStream(this.LogFileName, true);
			this.logFileOpen = true;
		} catch (Exception e) { // no log folder, or no log file name for this OS
			this.forceExit = true;
			this.unknownHostException = true;
		}
		if (this.unknownHostException)
			CloseConnection();

		this.MPtaskList.add("LOGIN_VALIDATE"); //  0
		this.MPtaskList.add("MP_INITIALIZE"); //  1
		this.MPtaskList.add("GET_INSTALL_DEVLIST"); //  2
		this.MPtaskList.add("GET_INSTALL_DEVLIST_VMEDIA"); //  3
		this.MPtaskList.add("INSTALL_OPENVMS"); //  4
		this.MPtaskList.add("UPGRADE_OPENVMS"); //  5
	}

	// for Licensing
	public OpenVMSMPClient(final String ip_MP, 
			 			   final String username, final String password,
			 			   final String unameConsole, final String pwordConsole, final String LicenseCommand) {
		
		// Licensing constructor: keeps the console account and the license command, uses a fixed
		// 60 s timeout, and is the only constructor that registers INSTALL_LICENSE at index 6.
		this.inactivityTime = 0;
		this.byteRead = 0;
		this.buf = new byte[BUF_SIZE];
		this.VMSClientState = MP_BEGIN;
		this.EFIver = 0;
		this.shellPrepareCnt = 0;
		this.lanboot_attempt_cnt = 0;
		this.enter_servicename_attempt_cnt = 0;
		this.getDiskVolNameAttempt = 0;
		this.percentFloat = 0.0;
		this.percentFloatMax = 0.0;
		this.workerDone = false;
		this.timeOut = false;
		this.incrementFactor = 0.0;
		this.TICK = false;
		this.forceExit = false;
		this.License_check_complete = false;
		this.EFIFW_check_complete = false;
		this.operationInterrupted = true;
		this.DECNETPLUS = false;
		this.sub_timezone = false;
		this.vms_install_begin = false;
		this.vMediaOperation = false;
		this.bootEntryParseComplete = false;
		this.updateBootOrderDone = false;
		this.vMediaBootStarted = false;
		this.sysrevParseComplete = false;
		this.sysrev_issued = false;
		this.dev_map_started = false;
		this.lanboot_started = false;
		this.devlist_fetch_complete = false;
		this.bootListParseComplete = false;
		this.bcfgBootDump = false;
		this.bcfgBootDump2 = false;
		this.portionDone100 = false;
		this.devlist_parse_begin = false;
		this.devlist_parse_end = false;
		this.unknownHostException = false;
		this.reset_complete = false;
		this.reset_issued = false;
		this.dbprofile_complete = false;
		this.task_complete = false;
		this.console_ready = false;
		this.console_cleared = false;
		this.statusMP = false;
		this.INACTIVITY_MAX_TIMEOUT = DEFAULT_TIMEOUT * 1;
		this.usernameMP = new String(username);
		this.passwordMP = new String(password);
		// TryVMSConsole sends these together when the console shows its login banner and Username:
		// prompt.
		this.unameOpenVMSConsole = new String(unameConsole);
		this.pwordOpenVMSConsole = new String(pwordConsole);
		this.LMFCommand = new String(LicenseCommand);
		this.MPtaskList = new Vector<String>();
		
		try {
			this.s = new Socket(ip_MP, 23);
			this.sOut1 = this.s.getOutputStream();
			this.sIn1 = this.s.getInputStream();
			this.sIn = new OpenVMSInputStream(this.sIn1, this.sOut1);
			this.sOut = new OpenVMSOutputStream(this.sOut1);
		} catch (Exception e) {
			forceExit = true;
			unknownHostException = true;
		}
		
		this.option = new boolean[256];
		this.option[1] = true;
		this.errReason = new String();
		this.MPIP = new String(ip_MP);
		this.clientBuffer = new String();
		this.previousBuffer = new String();
		this.taskMP = MP_BEGIN;

		this.osName = new String(System.getProperty("os.name"));
		this.MPIPwoDOTS = new String();
		final StringTokenizer st = new StringTokenizer(this.MPIP, ".");
		while (st.hasMoreElements())
			this.MPIPwoDOTS += st.nextElement();
		final String rawDate = DateFormat.getDateInstance(DateFormat.MEDIUM,
				new Locale("en", "US")).format(new Date());
		String fmtDate = new String();
		final StringTokenizer st2 = new StringTokenizer(rawDate, "\r \n , ");
		
		while (st2.hasMoreTokens())
			fmtDate += (String) st2.nextElement();
		
		this.MPIPwoDOTS += "_" + fmtDate;
		if (this.osName.indexOf("Windows") != -1) {
			this.LogFileName = new String(System.getProperty("user.dir"));
			// The _License suffix keeps license runs in a separate file from install runs of the
			// same day.
			this.LogFileName += "\\logs\\OpenVMS\\" + this.MPIPwoDOTS
					+ "_License.log";
		} else if (this.osName.indexOf("Linux") != -1)
			this.LogFileName = new String("/opt/hpwebadmin/logs/OpenVMS/"
					+ this.MPIPwoDOTS + "_License.log");
		else if (this.osName.indexOf("HP-UX") != -1)
			this.LogFileName = new String("/opt/hpwebadmin/logs/OpenVMS/"
					+ this.MPIPwoDOTS + "_License.log");

		try {
			this.logFile = new FileOutputStream(this.LogFileName, true);
			this.logFileOpen = true;
		} catch (Exception e) { // no log folder, or no log file name for this OS
			this.forceExit = true;
			this.unknownHostException = true;
		}
		if (this.unknownHostException)
			CloseConnection();

		this.MPtaskList.add("LOGIN_VALIDATE"); //  0
		this.MPtaskList.add("MP_INITIALIZE"); //  1
		this.MPtaskList.add("GET_INSTALL_DEVLIST"); //  2
		this.MPtaskList.add("GET_INSTALL_DEVLIST_VMEDIA"); //  3
		this.MPtaskList.add("INSTALL_OPENVMS"); //  4
		this.MPtaskList.add("UPGRADE_OPENVMS"); //  5
		this.MPtaskList.add("INSTALL_LICENSE"); //  6
	}

	/**
	 * Sets a new floor, per-pass increment and ceiling that PerformWork climbs toward. Callers
	 * pass the larger of the current value and the floor, so progress never moves back. Example:
	 * updateProgress(37.0, 0.4343, 57.0) climbs 20 points in about 46 passes, or about 138 with
	 * vMedia.
	 */
	private void updateProgress(final double cur, final double incFactor,
			final double maxLimit) {
		this.percentFloat = cur;
		if (vMediaOperation)
			this.incrementFactor = incFactor / myAdjust;
		else
			this.incrementFactor = incFactor;
		this.percentFloatMax = maxLimit;
	}

	/**
	 * Returns the text before the first dot, so a.b.c gives a and a name without dots comes back
	 * whole; an empty or all-dot name makes nextToken throw NoSuchElementException.
	 */
	private String GetShortName(final String nameWithDomain) {
		final StringTokenizer st = new StringTokenizer(nameWithDomain,
				".");
		return st.nextToken();
	}

	/**
	 * False when either the socket or the log file could not be opened in the constructor.
	 */
	public boolean OpenVMSMPClientInitOK() {
		return !this.unknownHostException;
	}

	/**
	 * Sends text without a line end, for single-key menu choices such as C, Y and s; a socket
	 * error fails the task status but does not stop the worker.
	 */
	private void SendStreamWOCRLF(final String command) {

		LogText(command);
		try {
			this.sOut.write(command.getBytes());
			this.sOut.flush();
		} catch (IOException e) {
			this.statusMP = false;
			this.errReason = "Socket Error sStreamWOCR";
		}
	}

	/**
	 * Appends CRLF and logs the line first; the SYSTEM password constant is logged masked.
	 */
	private void SendStream(final String command) {

		final char[] tStr = { '\r', '\n' };
		String tempStr1 = new String(command);
		final String tempStr2 = new String(tStr);
		tempStr1 += tempStr2;
		// the SYSTEM account password must not reach the log file
		LogText(command.equals(BladePWSTR) ? "********" : tempStr1.toString());
		try {
			this.sOut.write(tempStr1.getBytes());
			this.sOut.flush();
		} catch (IOException e) {
			this.statusMP = false;
			this.errReason = "Socket Error sStream1cmd";
		}
	}

	/**
	 * Sends two lines in one flush and writes nothing to the log; the handlers use it for username
	 * and password pairs.
	 */
	private void SendStream(final String command1, final String command2) {
		final char[] tStr = { '\r', '\n' };
		String tempStr1 = new String(command1);
		String tempStr2 = new String(command2);
		final String tempStr3 = new String(tStr);
		tempStr1 += tempStr3;
		tempStr2 += tempStr3;
		try {
			this.sOut.write(tempStr1.getBytes());
			this.sOut.write(tempStr2.getBytes());
			this.sOut.flush();
		} catch (IOException e) {
			this.statusMP = false;
			this.errReason = "Socket Error sStream2cmd";
		}
	}

	/**
	 * Writes a single 0x2 byte; the handlers send it to leave the console, and then expect the MP
	 * main menu.
	 */
	private void PreviousMenu() {
		final byte[] previous_menu = { 0x2 };
		try {
			this.sOut.write(previous_menu);
			this.sOut.flush();
		} catch (IOException e) {
			this.statusMP = false;
			this.errReason = "Socket Error pMenu";
		}
	}

	private void SendF1() {
		final byte[] send_stream = { 0x3b, 0 };
		try {
			this.sOut.write(send_stream);
			this.sOut.flush();
		} catch (IOException e) {
			this.statusMP = false;
			this.errReason = "Socket Error bmpUsr";
		}
	}

	/**
	 * Used to skip the optional configuration prompt shown while booting to the shell.
	 */
	private void SendESC() {
		final byte[] send_stream = { 0x1b };
		try {
			this.sOut.write(send_stream);
			this.sOut.flush();
		} catch (IOException e) {
			this.statusMP = false;
			this.errReason = "Socket Error bmpUsr";
		}
	}

	/**
	 * Sends Ctrl-Z, which MPInstallLicense uses to end the text typed into the create command.
	 */
	private void SendEOF() {
		final byte[] send_stream = { EOF };
		try {
			this.sOut.write(send_stream);
			this.sOut.flush();
		} catch (IOException e) {
			this.statusMP = false;
			this.errReason = "Socket Error bmpUsr";
		}
	}

	/**
	 * Sends Ctrl-E followed by c and f, the sequence the read-only console notice asks for to get
	 * write access.
	 */
	private void SendCtrlECF() {
		final byte[] send_stream = { 5, 99, 102 };
		try {
			this.sOut.write(send_stream);
			this.sOut.flush();
		} catch (IOException e) {
			this.statusMP = false;
			this.errReason = "Socket Error bmpUsr";
		}
	}

	/**
	 * Must be called before PerformMPTask for a vMedia task; ResetAllFlags clears the flag when
	 * each task ends, so it has to be set again for the next task. Setting it copies the normal
	 * timeout into the vMedia timeout.
	 */
	public void setvMediaOperation(final boolean flag) {
		this.vMediaOperation = flag;
		if (flag)
			this.INACTIVITY_MAX_TIMEOUT_VMEDIA = this.INACTIVITY_MAX_TIMEOUT;
	}

	/**
	 * Ends the current task. statusMP becomes true only if errReason is empty, forceExit stops the
	 * worker loop, and operationInterrupted is cleared so PerformMPTask reports no network
	 * interrupt. Per-task flags go back to their starting values, while errReason, myDevList and
	 * progress are kept for the caller.
	 */
	private void ResetAllFlags() {
		if (this.errReason.equals(""))
			this.statusMP = true;
		else
			this.statusMP = false;
		TouchForceExit(true);
		this.TICK = false;
		this.timeOut = false;
		this.sub_timezone = false;
		this.inactivityTime = 0;
		this.shellPrepareCnt = 0;
		this.vMediaOperation = false;
		this.DECNETPLUS = false;
		this.vms_install_begin = false;
		this.EFIFW_check_complete = false;
		this.operationInterrupted = false;
		this.bootEntryParseComplete = false;
		this.updateBootOrderDone = false;
		this.License_check_complete = false;
		this.sysrev_issued = false;
		this.sysrevParseComplete = false;
		this.devlist_fetch_complete = false;
		this.bootListParseComplete = false;
		this.bcfgBootDump = false;
		this.bcfgBootDump2 = false;
		this.devlist_parse_begin = false;
		this.portionDone100 = false;
		this.devlist_parse_end = false;
		this.VMSClientState = MP_BEGIN;
		this.byteRead = 0;
		this.lanboot_attempt_cnt = 0;
		this.enter_servicename_attempt_cnt = 0;
		this.getDiskVolNameAttempt = 0;
		this.reset_complete = false;
		this.reset_issued = false;
		this.dbprofile_complete = false;
		this.task_complete = false;
		this.console_cleared = false;
		this.console_ready = false;
		this.lanboot_started = false;
		this.taskMP = MP_BEGIN;
	}

	/**
	 * Sends both credentials at once; STATE_MP marks that a later "MP login" prompt means
	 * rejection.
	 */
	private void TryMPLogin() {
		SendStream(usernameMP, passwordMP);
		this.VMSClientState = STATE_MP;
	}

	private void MPLogOut() {
		// MPLogOut() can be called from TryVMSConsole()
		// DO NOT call TryVMSConsole() from MPLogOut() as one results
		// in an infinite loop
		SendStream(LogoutSTR);
		// Resetting the flags here also sets forceExit, so every logout ends the task.
		ResetAllFlags();
	}

	/**
	 * Searches only the unconsumed buffer. PerformWork drops handled text after each handler run,
	 * so a match means the text arrived since the last action. Handlers test prompts in a fixed
	 * order, so when several appear together the first branch wins.
	 */
	private boolean CheckState(final String state_string) {

		final String subStr = new String(state_string);
		String myStr = new String();

		myStr = TouchClientBuffer(false, "");
		if (myStr.indexOf(subStr) != -1)
			return true;
		else
			return false;
	}

	private void TryConsoleLog() {
		SendStream(ConsoleLogSTR);
	}

	/**
	 * Brings the console to a usable EFI shell: the first call sends CO, and later calls answer
	 * whatever shows. PerformWork calls it every pass until console_ready is set.
	 */
	private void TryMPConsole() {
		if (this.VMSClientState != STATE_CO) {
			SendStream(ConsoleSTR);
			this.VMSClientState = STATE_CO;
		} else if (CheckState("[Read only - use Ctrl-Ecf for console write access.]")) {
			SendCtrlECF();
			SendStreamWOCRLF(ShellSTR);
		} else if (CheckState("Shell>")) {
			// With three empty lines already sent, the fourth Shell> sighting sets console_ready,
			// which takes PerformWork out of console-entry mode.
			if (this.shellPrepareCnt < 3) {
				SendStream(EmptySTR);
				this.shellPrepareCnt++;
			} else {
				this.console_ready = true;
				SendStream(EmptySTR);
			}
		} else if (CheckState("Boot Menu") 
				|| CheckState("EFI Boot Manager")
				|| CheckState("Boot entry selection will boot in")
				|| CheckState("EFI Shell [Built-in]"))
			SendStreamWOCRLF(ShellSTR);
		else if (CheckState("Press <ESC> to skip configuration and continue"))
			SendESC();
		else if (CheckState("Exit status code:"))
			SendStream(EmptySTR);
	}

	/**
	 * Logs into the running system console for the license task. On failure it sets errReason and
	 * leaves with PreviousMenu. The MP main menu that follows, seen while still in STATE_CO,
	 * triggers the logout that ends the task.
	 */
	private void TryVMSConsole() {
		if (this.VMSClientState != STATE_CO) {
			SendStream(ConsoleSTR);
			this.VMSClientState = STATE_CO;
		} else if (CheckState("MP MAIN MENU:")) {
			TouchForceExit(true);
			MPLogOut();
		} else if (CheckState("[Read only - use Ctrl-Ecf for console write access.]"))
			SendCtrlECF();
		else if (CheckState("[bumped user -  Admin]"))
			SendStream(EmptySTR);
		else if (CheckState("- - - Live Console - - -"))
			SendStream(EmptySTR);
		else if (CheckState(" Welcome to HP OpenVMS") 
				&& CheckState("Username:"))
			SendStream(this.unameOpenVMSConsole, this.pwordOpenVMSConsole);
		else if (CheckState("User authorization failure")) {
			this.errReason = "Invalid OpenVMS console username/password.";
			this.statusMP = false;
			PreviousMenu();
		} else if (CheckState("New password:")) {
			this.errReason = "OpenVMS console password has expired.";
			this.statusMP = false;
			PreviousMenu();
		} else if (CheckState("Shell>")) {
			this.errReason = "OpenVMS is not running.";
			this.statusMP = false;
			PreviousMenu();
		} else if (CheckState("Mount verification in progress")
				|| CheckState("Boot Menu") 
				|| CheckState("EFI Boot Manager") 
				|| CheckState("Boot entry selection will boot in") 
				|| CheckState("EFI Shell [Built-in]")) {
			this.errReason = "OpenVMS is not running.";
			this.statusMP = false;
			PreviousMenu();
		} else if (CheckState("Message number 00000000")) {
			this.console_ready = true;
			SendStream(EmptySTR);
		} else
			SendStream(DummyCmd);
	}

	/**
	 * Login validation: the first "MP login" gets the credentials, and a second one means
	 * rejection. Reaching the main menu logs out with errReason empty, so the task succeeds.
	 */
	private void MPLoginCheck() {
		if (CheckState("Sorry, the maximum number of active telnet sessions has been reached")) {
			this.errReason = "Cannot connect To MP.";
			ResetAllFlags();
		} else if (CheckState("MP login") && this.VMSClientState == MP_BEGIN)
			TryMPLogin();
		else if (CheckState("MP login") && this.VMSClientState == STATE_MP) {
			this.errReason = "Invalid MP uname/pword";
			ResetAllFlags();
		} else if (CheckState("MP MAIN MENU:"))
			MPLogOut();
	}

	/**
	 * Builds and sends the dbprofile command. BootLoaderLocation is joined straight to
	 * VMS_LOADER.EFI, so it must end with a path separator. The flag is set as soon as the command
	 * is sent, without waiting for a reply.
	 */
	private void CreateDBProfile() {
		String profileStr = new String();

		profileStr = "dbprofile -dn " + this.BootPServer + " -sip "
				+ this.BootPIP + " -dhcp" + " -b "
				+ this.BootLoaderLocation + "VMS_LOADER.EFI"
				+ " -od \"-fl 0,0\"";

		SendStream(profileStr);
		this.dbprofile_complete = true;
	}

	/**
	 * From the main menu it enters command mode, runs sysrev once, parses it on the next stable
	 * output, and then sends rs -nc. The next MP:CM after the reset leaves command mode and marks
	 * reset_complete.
	 */
	private void TryMPReset() {
		if (CheckState("MP MAIN MENU:"))
			SendStream(CommandModeSTR);
		else if (CheckState("MP:CM") && !this.reset_issued) {
			if (!this.sysrev_issued) {
				SendStream(sysrevSTR);
				this.sysrev_issued = true;
			} else if (this.sysrev_issued && !this.sysrevParseComplete) {
				String sysrev = new String();
				String line = new String();
				String key = new String();
				String EFIFWversion = new String();

				sysrev = TouchClientBuffer(false, "");
				// Reads the first line containing EFI FW and its first token with a dot; the
				// integer before the dot is the version, so a token like 4.9 gives 4, which is
				// below the minimum. A non-numeric part is ignored and EFIver keeps its earlier
				// value.
				final StringTokenizer paragraph = new StringTokenizer(sysrev, "\n");
				while (paragraph.hasMoreTokens()
						&& !this.sysrevParseComplete) {
					line = (String) paragraph.nextElement();
					if (line.indexOf("EFI FW") != -1) {
						final StringTokenizer st = new StringTokenizer(line);
						while (st.hasMoreElements()
								&& !this.sysrevParseComplete) {
							key = (String) st.nextElement();
							if (key.indexOf(".") != -1) {
								EFIFWversion = key.substring(0, key
										.indexOf("."));
								try {
									this.EFIver = Integer
											.parseInt(EFIFWversion);
								} catch (NumberFormatException e) {
								}
								if (this.EFIver >= SUPPORTED_EFIFW_VERSION) {
									this.EFIFW_check_complete = true;
									this.sysrevParseComplete = true;
								}
							}
						}
					}
				}

				// A version below the minimum marks the console, task and reset as done so the
				// handlers go straight to logout, and PreviousMenu returns to the main menu.
				if (this.EFIver < SUPPORTED_EFIFW_VERSION) {
					this.errReason = "Unsupported Hardware.";
					this.console_cleared = true;
					this.task_complete = true;
					this.reset_complete = true;
					PreviousMenu();
				}
			}

			// Progress after the reset: a network device list climbs from 4 to 37 at 0.4377 per
			// pass, about 75 passes; vMedia climbs from 1 to 16 at 0.22, about 68 passes.
			if (this.EFIFW_check_complete) {
				SendStream(resetSTR);
				this.reset_issued = true;
				if (this.taskMP == MP_GET_INSTALL_DEVLIST)
					updateProgress(4.0, 0.4377, 37.0);
				else if (this.taskMP == MP_GET_INSTALL_DEVLIST_VMEDIA)
					updateProgress(1.0, 0.2200, 16.0);
			}
		}
		// No need to parse Reset message, so go to either MP> or VMS>
		else if (CheckState("MP:CM") && this.reset_issued) {
			PreviousMenu();
			this.reset_complete = true;
		}
	}

	/**
	 * Initialize task: login, firmware check and reset, console log clear, entry to the shell,
	 * then dbprofile. The final branch logs out once the console is cleared and the task is marked
	 * complete.
	 */
	private void MPInitialize() {
		if (CheckState("Sorry, the maximum number of active telnet sessions has been reached")) {
			this.errReason = "Cannot connect To MP.";
			this.operationInterrupted = false;
			ResetAllFlags();
		} else if (CheckState("MP login") && this.VMSClientState == MP_BEGIN)
			TryMPLogin();
		else if (CheckState("MP login") && this.VMSClientState == STATE_MP) {
			this.errReason = "Invalid MP uname/pword";
			this.operationInterrupted = false;
			ResetAllFlags();
		} else if (!this.reset_complete)
			TryMPReset();
		else if (CheckState("The Console Log is empty.") 
				&& !this.console_cleared) {
			this.console_cleared = true;
			TryMPConsole();
		} else if (CheckState("MP MAIN MENU:") 
				&& !this.console_cleared)
			TryConsoleLog();
		else if (CheckState("MP:CL") 
				&& !this.console_cleared) {
			SendStreamWOCRLF(ConsoleClearSTR);
			this.console_cleared = true;
		} else if (CheckState("Are you sure you want to clear the console log?"))
			SendStreamWOCRLF(ySTR);
		else if (CheckState("MP MAIN MENU:") 
				&& this.console_cleared 
				&& !this.task_complete
				|| this.VMSClientState == STATE_CO
				&& !this.console_ready)
			TryMPConsole();
		else if (CheckState("Shell>") 
				&& this.console_ready)
			CreateDBProfile();
		else if (CheckState("MP MAIN MENU:") 
				&& this.console_cleared 
				&& this.task_complete) // machine is now at EFI Shell>
			MPLogOut();
	}

	/**
	 * Each call counts one attempt, floors progress at 37 and caps it at 57. task_complete is set
	 * here so that a later return to the main menu leads to logout.
	 */
	private synchronized void LanBoot() {
		String lanboot_cmd = new String("lanboot -dn ");
		lanboot_cmd += this.BootPServer;
		SendStream(lanboot_cmd);
		this.lanboot_started = true;
		this.task_complete = true;
		this.lanboot_attempt_cnt++;
		updateProgress(this.percentFloat < 37.0 ? 37.0 : this.percentFloat, 0.4343, 57.0);
	}

	/**
	 * Returns the vector that FetchDevList fills; read it after PerformMPTask returns.
	 */
	public Vector<String> GetDevList() {
		return this.myDevList;
	}

	/**
	 * Two phases: walk the installer menus to a $$$ prompt, then run show dev d and collect disk
	 * names once the prompt returns.
	 */
	private void FetchDevList() {
		if (!this.devlist_parse_begin) {
			// Answers 3, then 2, then the service name, in the order the prompts appear; progress
			// then climbs from 57 toward 99.
			if (CheckState("Enter a function ID value:")) {
				SendStream(ThreeSTR);
				updateProgress(this.percentFloat < 57.0 ? 57.0 : this.percentFloat, 0.3000, 99.0);
			} else if (CheckState("Enter an Option ID value:"))
				SendStream(TwoSTR);
			else if (CheckState("Enter a Known Service Name:")
					&& this.enter_servicename_attempt_cnt < MAX_ATTEMPT) {
				// Waits one second before typing the service name; after MAX_ATTEMPT entries the
				// task ends with "Info service not found."
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				SendStream(this.serviceName);
				this.enter_servicename_attempt_cnt++;
			} else if (CheckState("Enter a Known Service Name:")
					&& this.enter_servicename_attempt_cnt >= MAX_ATTEMPT) {
				PreviousMenu();
				this.devlist_fetch_complete = true;
				this.task_complete = true;
				this.errReason = "Info service not found.";
				this.statusMP = false;
			} else if (CheckState("Exception Frame Display:")) {
				PreviousMenu();
				this.devlist_fetch_complete = true;
				this.task_complete = true;
				this.errReason = "Invalid Service.";
				this.statusMP = false;
			} else if (CheckState("Enter CHOICE or ? for help: (1/2/3/4/5/6/7/8/9/?)")) {
				if (this.taskMP == MP_GET_INSTALL_DEVLIST_VMEDIA)
					updateProgress(96.0, 0.1875, 99.0);
				SendStream(EightSTR);
			} else if (CheckState("$$$")) {
				SendStream(ShowDiskDevSTR);
				this.devlist_parse_begin = true;
			}
		} else {
			// Until the listing ends, InstallDisk holds a copy of the whole unconsumed buffer as
			// scratch space for the parse below.
			if (!this.devlist_parse_end) {
				String devList = new String();
				devList = TouchClientBuffer(false, "");
				this.InstallDisk = devList;
			}

			if (CheckState("$$$")) {
				SendStream(VMSLogoutSTR);
				this.devlist_parse_end = true;
				String tmpStr = new String();
				// Tokens with a colon become names, so DKA0: gives DKA0. Tokens containing DAD or
				// DNA are skipped, and tokens without a colon are ignored. InstallDisk is emptied
				// afterwards.
				final StringTokenizer st = new StringTokenizer(this.InstallDisk);
				while (st.hasMoreTokens()) {
					tmpStr = (String) st.nextElement();
					if (tmpStr.indexOf(":") != -1 
							&& tmpStr.indexOf("DAD") == -1 
							&& tmpStr.indexOf("DNA") == -1)
						this.myDevList.add(tmpStr.substring(0,
								tmpStr.indexOf(":")));	
				}

				this.InstallDisk = "";
			} else if (CheckState("Enter CHOICE or ? for help: (1/2/3/4/5/6/7/8/9/?)")) {
				PreviousMenu();
				this.devlist_fetch_complete = true;
				this.task_complete = true;
			}
		}
	}

	/**
	 * Network device-list task: login, firmware check and reset, console log clear, shell,
	 * dbprofile, lanboot, then FetchDevList, with retries and error exits along the way.
	 */
	private void MPGetInstallDevList() {
		if (CheckState("Sorry, the maximum number of active telnet sessions has been reached")) {
			this.errReason = "Cannot connect To MP.";
			this.operationInterrupted = false;
			ResetAllFlags();
		} else if (CheckState("MP login") && this.VMSClientState == MP_BEGIN)
			TryMPLogin();
		else if (CheckState("MP login") && this.VMSClientState == STATE_MP) {
			this.errReason = "Invalid MP uname/pword";
			this.operationInterrupted = false;
			ResetAllFlags();
		} else if (!this.reset_complete)
			TryMPReset();
		else if (CheckState("The Console Log is empty.") 
				&& !this.console_cleared) {
			this.console_cleared = true;
			TryMPConsole();
		} else if (CheckState("MP MAIN MENU:") 
				&& !this.console_cleared)
			TryConsoleLog();
		else if (CheckState("MP:CL") 
				&& !this.console_cleared) {
			SendStreamWOCRLF(ConsoleClearSTR);
			this.console_cleared = true;
		} else if (CheckState("Are you sure you want to clear the console log?"))
			SendStreamWOCRLF(ySTR);
		else if (CheckState("MP MAIN MENU:") 
				&& this.console_cleared 
				&& !this.task_complete
				|| this.VMSClientState == STATE_CO
				&& !this.console_ready)
			TryMPConsole();
		else if (CheckState("[Read only - use Ctrl-Ecf for console write access.]"))
			SendCtrlECF();
		else if (CheckState("bumped user"))
			SendStream(EmptySTR);
		else if (CheckState("Shell>") 
				&& this.console_ready
				&& !this.dbprofile_complete)
			CreateDBProfile();
		else if (CheckState("Shell>") 
				&& this.dbprofile_complete
				&& !this.lanboot_started)
			LanBoot();
		else if ((CheckState("PXE-E") 
				|| CheckState("Exit status code:") 
				|| CheckState("Unable to load primary bootstrap image IPB.EXE"))
				&& this.lanboot_attempt_cnt < MAX_ATTEMPT) {
			LanBoot();
		} else if ((CheckState("PXE-E") 
				|| CheckState("Exit status code:"))
				&& this.lanboot_attempt_cnt >= MAX_ATTEMPT) {
			PreviousMenu();
			this.errReason = "Lanboot error.";
			this.console_cleared = true;
			this.task_complete = true;
		} else if (this.lanboot_started
				&& !this.devlist_fetch_complete
				&& this.errReason.equals("")) { // lanboot started, time to fetch devlist
			FetchDevList();
		} else if (CheckState("MP MAIN MENU:") 
				&& this.console_cleared 
				&& this.task_complete) // machine is now at EFI Shell //
			MPLogOut();
	}

	/**
	 * The first Shell> sends map -Fs and starts progress from 16 toward 96 at 0.21978, about 364
	 * passes. The next Shell> scans the map output for a virtual CD and boots from it.
	 */
	private void vMediaBoot() {

		if (!this.dev_map_started && CheckState("Shell>")) {
			SendStream(EFIMapSTR);
			this.dev_map_started = true;
			updateProgress(16.0, 0.21978, 96.0);
		} else if (this.dev_map_started && CheckState("Shell>")) {

			boolean search_complete = false;
			int ISOcnt = 0;
			String devList = new String();
			String line = new String();
			String myToken = new String();
			String cdDevId = new String();

			devList = TouchClientBuffer(false, "");
			final StringTokenizer st = new StringTokenizer(devList, "\n");
			while (st.hasMoreTokens() && !search_complete) {
				line = (String) st.nextElement();
				// A second CDROM line stops the search and leads to the multiple-image error
				// below.
				if (line.indexOf("CDROM") != -1) {
					ISOcnt++;
					if (ISOcnt > 1)
						search_complete = true;
					final StringTokenizer st1 = new StringTokenizer(line);
					while (st1.hasMoreElements() && !search_complete) {
						myToken = (String) st1.nextElement();
						if (myToken.indexOf("fs") != -1) {
							// Splits on the characters f and s; a part that parses as hex becomes
							// the device id, so fs3 gives 3 and the command
							// fs3:\EFI\BOOT\BOOTIA64. The last such part wins.
							final StringTokenizer st2 = new StringTokenizer(myToken, "fs");
							while (st2.hasMoreElements()
									&& !search_complete) {
								cdDevId = (String) st2.nextElement();
								try {
									Integer.parseInt(cdDevId, 16);
									this.vMediaBootCmd = "fs"
											+ cdDevId
											+ ":\\EFI\\BOOT\\BOOTIA64";
								} catch (NumberFormatException e) {
								}
							}
						}
					}
				}
			}

			// More than one CD fails the task, no boot command fails it, and otherwise the command
			// is sent and FetchDevList takes over.
			if (ISOcnt > 1) {
				this.errReason = "Multiple ISO images found.";
				this.task_complete = true;
				PreviousMenu();
			} else if (this.vMediaBootCmd.equals("")) {
				this.errReason = "vMedia NOT found.";
				this.task_complete = true;
				PreviousMenu();
			} else {
				SendStream(this.vMediaBootCmd);
				this.vMediaBootStarted = true;
			}
		}
	}

	/**
	 * Virtual-media device-list task: the same steps as the network version, except the console
	 * boots from the mapped CD instead of dbprofile and lanboot.
	 */
	private void MPGetInstallDevListvMedia() {

		if (CheckState("Sorry, the maximum number of active telnet sessions has been reached")) {
			this.errReason = "Cannot connect To MP.";
			this.operationInterrupted = false;
			ResetAllFlags();
		} else if (CheckState("MP login") && this.VMSClientState == MP_BEGIN)
			TryMPLogin();
		else if (CheckState("MP login") && this.VMSClientState == STATE_MP) {
			this.errReason = "Invalid MP uname/pword";
			this.operationInterrupted = false;
			ResetAllFlags();
		} else if (!this.reset_complete)
			TryMPReset();
		else if (CheckState("The Console Log is empty.") 
				&& !this.console_cleared) {
			this.console_cleared = true;
			TryMPConsole();
		} else if (CheckState("MP MAIN MENU:") 
				&& !this.console_cleared)
			TryConsoleLog();
		else if (CheckState("MP:CL") 
				&& !this.console_cleared) {
			SendStreamWOCRLF(ConsoleClearSTR);
			this.console_cleared = true;
		} else if (CheckState("Are you sure you want to clear the console log?"))
			SendStreamWOCRLF(ySTR);
		else if (CheckState("MP MAIN MENU:") 
				&& this.console_cleared 
				&& !this.task_complete
				|| this.VMSClientState == STATE_CO
				&& !this.console_ready)
			TryMPConsole();
		else if (CheckState("[Read only - use Ctrl-Ecf for console write access.]"))
			SendCtrlECF();
		else if (CheckState("bumped user"))
			SendStream(EmptySTR);
		else if (CheckState("Shell>") 
				&& this.console_ready
				&& !this.vMediaBootStarted)
			vMediaBoot();
		else if (this.vMediaBootStarted
				&& !this.devlist_fetch_complete
				&& this.errReason.equals("")) // vMedia boot started, time to fetch devlist
			FetchDevList();
		else if (CheckState("MP MAIN MENU:") 
				&& this.console_cleared 
				&& this.task_complete) // machine is now at EFI Shell //
			MPLogOut();
	}

	/**
	 * Each call returns the next candidate label: first the SCS name plus -sys, so NODE1 gives
	 * NODE1-sys; then BL followed by the MP address digits; then a random number from 0 to 9999.
	 * The counter also decides whether HandleInfoServInstall keeps an existing label.
	 */
	private String GetDiskVolumeName() {
		String volname = new String();
		if (this.getDiskVolNameAttempt == 0) {
			volname = this.OpenVMSscsname + "-sys";
			this.getDiskVolNameAttempt++;
		} else if (this.getDiskVolNameAttempt == 1) {
			volname = "BL";
			final StringTokenizer st = new StringTokenizer(this.MPIP, ".");
			while (st.hasMoreElements()) {
				volname += st.nextElement();
			}
			this.getDiskVolNameAttempt++;
			return volname;
		} else {
			final Random rand = new Random();
			volname += (int) (rand.nextDouble() * 10000);
		}

		return volname;
	}

	/**
	 * Returns B followed by a random number from 0 to 9999, such as B4821.
	 */
	private String GetScsNodeName() {
		String volname = new String();
		volname = "B";
		final Random rand = new Random();
		volname += (int) (rand.nextDouble() * 10000);
		return volname;
	}

	/**
	 * Returns the given system id when one was supplied. Otherwise it uses the absolute hash of
	 * the SCS name modulo 65535, with 1 changed to 2: the name AB hashes to 65*31+66 = 2081, which
	 * is returned as 2081.
	 */
	private String GetScsSystemID() {
		if (this.OpenVMSscsSystemId != null)
			return this.OpenVMSscsSystemId;
		int x = this.OpenVMSscsname.hashCode();
		x = (x < 0 ? (x * (-1)) : x) % 65535;
		if (x == 1)
			x = 2;
		return Integer.toString(x);
	}

	/**
	 * Answers install prompts; the first matching branch wins, so more specific prompts must stay
	 * above generic ones. portionDone100 switches the menu answer from 1 (start) to 9 once the
	 * install is done.
	 */
	private void HandleInfoServInstall() {
		if (!this.vms_install_begin)
			this.vms_install_begin = true;
		if (CheckState("Enter CHOICE or ? for help: (1/2/3/4/5/6/7/8/9/?)") && !this.portionDone100)
			SendStream(OneSTR);
		else if (CheckState("Do you want to INITIALIZE or to PRESERVE?"))
			SendStream(VMSInitializeSTR);
		else if (CheckState("Enter device name for target disk:"))
			SendStream(this.InstallDisk);
		else if (CheckState("Do you want to keep this label?")) {
			String preferedVolName = new String(this.OpenVMSscsname);
			preferedVolName += "-sys";
			if (CheckState(preferedVolName.toUpperCase())
					&& this.getDiskVolNameAttempt < 2)
				SendStream(yesSTR);
			else
				SendStream(noSTR);
		} else if (CheckState("Enter volume label for target system disk:"))
			SendStream(GetDiskVolumeName());
		else if (CheckState("Do you want to initialize with ODS-2 or ODS-5?"))
			SendStream(FiveSTR);
		else if (CheckState("Do you want to enable hard links? (Yes/No/?)"))
			SendStream(yesSTR);
		else if (CheckState("Is this OK?") 
				|| CheckState("Is this correct?"))
			SendStream(yesSTR);
		else if (CheckState("Do you want to create or validate boot options?"))
			SendStream(yesSTR);
		else if (CheckState("Enter the value for VMS_FLAGS"))
			SendStream(VMSFlagsSTR);
		else if (CheckState("Password for SYSTEM account:"))
			SendStream(BladePWSTR);
		else if (CheckState("Re-enter SYSTEM password for verification:"))
			SendStream(BladePWSTR);
		else if (CheckState("Will this system be a member of an OpenVMS Cluster?"))
			SendStream(noSTR);
		else if (CheckState("Enter SCSNODE:"))
			SendStream(this.OpenVMSscsname);
		else if (CheckState("Do you plan to use DECnet?"))
			SendStream(noSTR);
		else if (CheckState("Enter SCSSYSTEMID:"))
			SendStream(GetScsSystemID());
		else if (CheckState("desired time zone:") && !this.sub_timezone) {
			SendStream(USTimeZoneSTR);
			this.sub_timezone = true;
		} else if (CheckState("desired time zone:") && this.sub_timezone)
			SendStream(USESTSTR);
		else if (CheckState("Is this time zone currently on daylight saving time?"))
			SendStream(noSTR);
		else if (CheckState("Enter the Time Differential Factor"))
			SendStream(MinusFiveSTR);
		else if (CheckState("Do you want to register any Product Authorization Keys?"))
			SendStream(noSTR);
		else if (CheckState("install DECwindows Motif"))
			SendStream(yesSTR);
		else if (CheckState("install DECnet-Plus"))
			SendStream(noSTR);
		else if (CheckState("install DECnet Phase IV"))
			SendStream(noSTR);
		else if (CheckState("install HP TCP/IP Services"))
			SendStream(yesSTR);
		else if (CheckState("install WBEM Services"))
			SendStream(yesSTR);
		else if (CheckState("Do you always want detailed descriptions?"))
			SendStream(noSTR);
		else if (CheckState("Do you want the defaults for all options?"))
			SendStream(yesSTR);
		else if (CheckState("Do you want to review the options?"))
			SendStream(noSTR);
		else if (CheckState("Portion done: 0%"))
			updateProgress(this.percentFloat < 20.0 ? 20.0 : this.percentFloat, 0.0672, 36.0);
		else if (CheckState("...10%"))
			updateProgress(this.percentFloat < 36.0 ? 36.0 : this.percentFloat, 0.0625, 42.0);
		else if (CheckState("...20%"))
			updateProgress(this.percentFloat < 42.0 ? 42.0 : this.percentFloat, 0.0731, 45.0);
		else if (CheckState("...30%"))
			updateProgress(this.percentFloat < 45.0 ? 45.0 : this.percentFloat, 0.0588, 48.0);
		else if (CheckState("...40%"))
			updateProgress(this.percentFloat < 48.0 ? 48.0 : this.percentFloat, 0.0714, 52.0);
		else if (CheckState("...50%"))
			updateProgress(this.percentFloat < 52.0 ? 52.0 : this.percentFloat, 0.0769, 55.0);
		else if (CheckState("...60%"))
			updateProgress(this.percentFloat < 55.0 ? 55.0 : this.percentFloat, 0.0650, 71.0);
		else if (CheckState("...70%"))
			updateProgress(this.percentFloat < 71.0 ? 71.0 : this.percentFloat, 0.0674, 77.0);
		else if (CheckState("...80%"))
			updateProgress(this.percentFloat < 77.0 ? 77.0 : this.percentFloat, 0.0701, 85.0);
		else if (CheckState("...90%"))
			updateProgress(this.percentFloat < 85.0 ? 85.0 : this.percentFloat, 0.0646, 98.0);
		else if (CheckState("Portion done: 100%") || CheckState("...100%")) {
			// Reaching 100% sets portionDone100, which sends the remaining prompts down the
			// post-install branches.
			updateProgress(this.percentFloat < 98.0 ? 98.0 : this.percentFloat, 0.0400, 99.0);
			this.portionDone100 = true;
			SendStream(EmptySTR);
		} else if (CheckState("Press RETURN to continue:") 
				&& this.portionDone100
				|| CheckState("Press Return to continue...") 
				&& !this.portionDone100)
			SendStream(EmptySTR);
		else if (CheckState("Press Return to continue...")
				&& this.portionDone100) {
			// The Return prompt after completion still shows the boot option text, so the new
			// entry is captured before continuing.
			PrepareBootUpdate();
			SendStream(EmptySTR);
		} else if (CheckState("Enter CHOICE or ? for help: (1/2/3/4/5/6/7/8/9/?)")
				&& this.portionDone100)
			SendStream(NineSTR);
		else if (CheckState("****   Hit any key to cold reboot   ****")
				&& this.portionDone100) {
			// Also resets the console state, so MPInstallOpenVMS enters the console again after
			// the reset that follows.
			PreviousMenu(); // kill the OpenVMS Installation procedure
			this.task_complete = true;
			this.vms_install_begin = false;
			this.VMSClientState = MP_BEGIN;
			this.console_ready = false;
			this.shellPrepareCnt = 0;
		}
	}

	/**
	 * When the output says the boot option is named OpenVMS, nothing is moved. Otherwise the first
	 * token of the first line containing "OpenVMS on" is read as a decimal index and stored in
	 * hex: 10 gives a, 3 gives 3, and non-numeric text gives 0.
	 */
	private void PrepareBootUpdate() {
		if (!CheckState("The Boot Option is called OpenVMS")) {
			String textBlock = new String();
			String line = new String();
			textBlock = TouchClientBuffer(false, "");
			final StringTokenizer paragraph = new StringTokenizer(textBlock, "\n");
			while (paragraph.hasMoreTokens()
					&& !this.bootEntryParseComplete) {
				line = (String) paragraph.nextElement();
				if (line.indexOf("OpenVMS on") != -1) {
					final StringTokenizer st = new StringTokenizer(line);
					this.addedBootEntryLocation = (String) st.nextElement();
					LogText("Current boot entry location ( in decimal digit ) is <"
							+ this.addedBootEntryLocation + ">");
					int index = 0;
					try {
						index = Integer.parseInt(this.addedBootEntryLocation);
					} catch (NumberFormatException e) {
					}
					this.addedBootEntryLocation = Integer
							.toHexString(index);
					this.bootEntryParseComplete = true;
				}
			}
		} else
			this.addedBootEntryLocation = new String("");
	}

	/**
	 * Answers upgrade prompts, preserving the disk and its label. Every abort case sets
	 * task_complete, reset_complete and updateBootOrderDone, so MPInstallOpenVMS logs out without
	 * a reset or boot reordering.
	 */
	private void HandleInfoServUpgrade() {
		if (!this.vms_install_begin)
			this.vms_install_begin = true;
		if (CheckState("Enter CHOICE or ? for help: (1/2/3/4/5/6/7/8/9/?)") && !this.portionDone100)
			SendStream(OneSTR);
		else if (CheckState("Do you want to INITIALIZE or to PRESERVE?"))
			SendStream(VMSPreserveSTR);
		else if (CheckState("Enter device name for target disk:"))
			SendStream(this.InstallDisk);
		else if (CheckState("Do you want to keep this label?"))
			SendStream(yesSTR);
		else if (CheckState("Do you want to convert the target system disk to ODS-5"))
			SendStream(noSTR);
		else if (CheckState("Do you want to enable hard links? (Yes/No/?)"))
			SendStream(yesSTR);
		else if (CheckState("OpenVMS I64 was NOT found")
				|| CheckState("OpenVMS I64 was not found")) {
			PreviousMenu();
			this.errReason = "OpenVMS installation not found.";
			this.task_complete = true;
			this.reset_complete = true;
			this.vms_install_begin = false;
			this.updateBootOrderDone = true;
		} else if (CheckState("Do you want to create or validate boot options?"))
			SendStream(yesSTR);
		else if (CheckState("Enter the value for VMS_FLAGS"))
			SendStream(VMSFlagsSTR);
		else if (CheckState("Will this system be a member of an OpenVMS Cluster?"))
			SendStream(yesSTR);
		else if (CheckState("OpenVMS operating system is already installed")) {
			PreviousMenu();
			this.errReason = "Nothing to upgrade.";
			this.task_complete = true;
			this.reset_complete = true;
			this.vms_install_begin = false;
			this.updateBootOrderDone = true;
		} else if (CheckState("Mount verification in progress")) {
			PreviousMenu();
			this.errReason = "Mount verification in progress. Please start over.";
			this.task_complete = true;
			this.reset_complete = true;
			this.vms_install_begin = false;
			this.updateBootOrderDone = true;
		} else if (CheckState("Installation has been aborted")) {
			PreviousMenu();
			this.errReason = "Disk was not dismounted properly.";
			this.task_complete = true;
			this.reset_complete = true;
			this.vms_install_begin = false;
			this.updateBootOrderDone = true;
		} else if (CheckState("Do you want to install DECnet-Plus")) {
			if (this.DECNETPLUS)
				SendStream(yesSTR);
			else
				SendStream(noSTR);
		} else if (CheckState("Do you always want detailed descriptions?")) {
			// DECnet-Plus found installed earlier in the output makes the later DECnet-Plus prompt
			// get Yes.
			if (CheckState("DECnet-Plus for OpenVMS I64 is installed on your system"))
				this.DECNETPLUS = true;
			SendStream(noSTR);
		} else if (CheckState("Do you want the defaults for all options?"))
			SendStream(yesSTR);
		else if (CheckState("Do you want to review the options?"))
			SendStream(noSTR);
		else if (CheckState("Is this OK?") 
				|| CheckState("Is this correct?")
				|| CheckState("Do you want to continue?"))
			SendStream(yesSTR);
		else if (CheckState("Portion done: 0%"))
			updateProgress(this.percentFloat < 20.0 ? 20.0 : this.percentFloat, 0.1071, 38.0);
		else if (CheckState("...10%"))
			updateProgress(this.percentFloat < 38.0 ? 38.0 : this.percentFloat, 0.1042, 43.0);
		else if (CheckState("...20%"))
			updateProgress(this.percentFloat < 43.0 ? 43.0 : this.percentFloat, 0.1059, 52.0);
		else if (CheckState("...30%"))
			updateProgress(this.percentFloat < 52.0 ? 52.0 : this.percentFloat, 0.0870, 54.0);
		else if (CheckState("...40%"))
			updateProgress(this.percentFloat < 54.0 ? 54.0 : this.percentFloat, 0.0967, 57.0);
		else if (CheckState("...50%"))
			updateProgress(this.percentFloat < 57.0 ? 57.0 : this.percentFloat, 0.1064, 62.0);
		else if (CheckState("...60%"))
			updateProgress(this.percentFloat < 62.0 ? 62.0 : this.percentFloat, 0.0976, 66.0);
		else if (CheckState("...70%"))
			updateProgress(this.percentFloat < 66.0 ? 66.0 : this.percentFloat, 0.1154, 69.0);
		else if (CheckState("...80%"))
			updateProgress(this.percentFloat < 69.0 ? 69.0 : this.percentFloat, 0.0870, 71.0);
		else if (CheckState("...90%"))
			updateProgress(this.percentFloat < 71.0 ? 71.0 : this.percentFloat, 0.1068, 96.0);
		else if (CheckState("Portion done: 100%") || CheckState("...100%")) {
			updateProgress(this.percentFloat < 96.0 ? 96.0 : this.percentFloat, 0.0800, 99.0);
			this.portionDone100 = true;
			// If the Return prompt arrived with the 100% marker, the boot entry is captured before
			// the Enter is sent.
			if (CheckState("Press Return to continue..."))
				PrepareBootUpdate();
			SendStream(EmptySTR);
		} else if ((CheckState("Press RETURN to continue:") 
				|| CheckState("Press Return to continue..."))
				&& this.portionDone100){
			SendStream(EmptySTR);
		} else if (CheckState("Press Return to continue...")
				&& !this.portionDone100) {
			SendStream(EmptySTR);
		} else if (CheckState("Enter CHOICE or ? for help: (1/2/3/4/5/6/7/8/9/?)")
				&& this.portionDone100)
			SendStream(NineSTR);
		else if (CheckState("****   Hit any key to cold reboot   ****")
				&& this.portionDone100) {
			PreviousMenu(); // kill the OpenVMS Installation procedure
			this.task_complete = true;
			this.vms_install_begin = false;
			this.VMSClientState = MP_BEGIN;
			this.console_ready = false;
			this.shellPrepareCnt = 0;
		}
	}

	/**
	 * Takes four stable outputs: dump the boot list, move the captured entry to position 1, dump
	 * again, then leave. Clearing the reset flags makes MPInstallOpenVMS reset the system once
	 * more.
	 */
	private void UpdateBootOrder2() {
		if (!this.bcfgBootDump) {
			SendStream(BootOrderShowSTR);
			this.bcfgBootDump = true;
		} else if (!this.bootListParseComplete) {
			// An empty location or 1 means no move is needed, so only an empty line is sent.
			if (!this.addedBootEntryLocation.equals("")
					&& !this.addedBootEntryLocation.equals("1")) {
				LogText("Try: bcfg boot mv "
						+ this.addedBootEntryLocation + " 1");
				String bcfgCmd = new String("bcfg boot mv "
						+ this.addedBootEntryLocation + " 1");
				SendStream(bcfgCmd);
			} else
				SendStream(EmptySTR);
			this.bootListParseComplete = true;
		} else if (!this.bcfgBootDump2) {
			SendStream(BootOrderShowSTR);
			this.bcfgBootDump2 = true;
		} else {
			PreviousMenu();
			this.updateBootOrderDone = true;
			this.reset_complete = false;
			this.reset_issued = false;
		}
	}

	/**
	 * Finds the dump line containing InstallDisk and takes the text before its first dot as the
	 * entry number, so 03 gives bcfg boot mv 03 1 and 01 gives the echo. If no line matches, the
	 * parse runs again on the next pass.
	 */
	private void UpdateBootOrder() {

		if (!this.bcfgBootDump) {
			SendStream(BootOrderShowSTR);
			this.bcfgBootDump = true;
		} else if (!this.bootListParseComplete) {
			String bootList = new String();
			String line = new String();
			String bootNum = new String();
			String bcfgCmd = new String("bcfg boot mv ");

			bootList = TouchClientBuffer(false, "");
			final StringTokenizer paragraph = new StringTokenizer(bootList, "\n");
			while (paragraph.hasMoreTokens()) {
				line = (String) paragraph.nextElement();
				if (line.indexOf(this.InstallDisk) != -1) {
					final StringTokenizer st = new StringTokenizer(line, ".");
					bootNum = (String) st.nextElement();
					bcfgCmd += bootNum;
					bcfgCmd += " 1";
					if (!bootNum.equals("01"))
						SendStream(bcfgCmd);
					else
						SendStream(BootOrderMsgSTR);
					this.bootListParseComplete = true;
					break;
				}
			}
		} else if (this.bootListParseComplete) {
			PreviousMenu();
			this.updateBootOrderDone = true;
			this.reset_complete = false;
			this.reset_issued = false;
		}
	}

	/**
	 * Install and upgrade task: log in, enter the console and answer the installer. After the
	 * installer ends, reset, reorder boot entries at Shell>, reset again and log out.
	 */
	private void MPInstallOpenVMS() {
		if (CheckState("Sorry, the maximum number of active telnet sessions has been reached")) {
			this.errReason = "Cannot connect To MP.";
			this.operationInterrupted = false;
			ResetAllFlags();
		} else if (CheckState("MP login") && this.VMSClientState == MP_BEGIN)
			TryMPLogin();
		else if (CheckState("MP login") && this.VMSClientState == STATE_MP) {
			this.errReason = "Invalid MP uname/pword";
			this.operationInterrupted = false;
			ResetAllFlags();
		} else if ((CheckState("MP:CM") || CheckState("MP MAIN MENU:")) 
				&& !this.reset_complete
				&& this.task_complete) {
			if (!this.updateBootOrderDone) {
				this.VMSClientState = MP_BEGIN;
				this.console_ready = false;
				this.shellPrepareCnt = 0;
			}
			TryMPReset();
		} else if (CheckState("[Read only - use Ctrl-Ecf for console write access.]"))
			SendCtrlECF();
		else if (CheckState("bumped user"))
			SendStream(EmptySTR);
		else if (CheckState("Shell>") && !this.updateBootOrderDone)
			UpdateBootOrder2();
		else if (CheckState("Enter CHOICE or ? for help: (1/2/3/4/5/6/7/8/9/?)") 
				|| this.vms_install_begin) {
			if (this.taskMP == MP_INSTALL_OPENVMS)
				HandleInfoServInstall();
			else
				HandleInfoServUpgrade();
		} else if (CheckState("MP MAIN MENU:") 
				&& !this.task_complete
				|| this.reset_complete
				&& !this.updateBootOrderDone) {
			TryMPConsole();
			if (!this.reset_complete)
				this.console_ready = true; // to avoid shellPrepareCnt
		} else if (CheckState("MP MAIN MENU:") 
				&& this.reset_complete
				&& this.task_complete)
			MPLogOut();
	}

	/**
	 * License task: log in, enter the VMS console, type and run the license procedure, read the
	 * result, then log out.
	 */
	private void MPInstallLicense() {
		if (CheckState("Sorry, the maximum number of active telnet sessions has been reached")) {
			this.errReason = "Cannot connect To MP.";
			this.operationInterrupted = false;
			ResetAllFlags();
		} else if (CheckState("MP login") && this.VMSClientState == MP_BEGIN)
			TryMPLogin();
		else if (CheckState("MP login") && this.VMSClientState == STATE_MP) {
			this.errReason = "Invalid MP uname/pword";
			this.operationInterrupted = false;
			ResetAllFlags();
		} else if (CheckState("MP MAIN MENU:") && !this.task_complete)
			TryVMSConsole();
		else if (CheckState("MP MAIN MENU:") && this.task_complete)
			MPLogOut();
		else if (!this.License_check_complete) {
			// All four writes go out in one pass without waiting for prompts: create the file,
			// type the command, end it with Ctrl-Z, then run it.
			SendStream("create " + LicenseFile);
			SendStream(this.LMFCommand);
			SendEOF();
			SendStream(ApplyLicense);
			this.License_check_complete = true;		
		} else if (this.License_check_complete && !this.task_complete) {
			// The first matching error line sets the reason; the text after the first comma and a
			// space is kept, so "%LICENSE-F-X, bad key" gives "bad key".
			if (CheckState("%LICENSE-")) {
				final StringBuffer PAKResult = new StringBuffer();
				PAKResult.append(TouchClientBuffer(false, ""));
				final StringTokenizer paragraph = new StringTokenizer(PAKResult
						.toString(), "\r\n");
				while (paragraph.hasMoreTokens()) {
					final String line = (String) paragraph.nextElement();
					if (line.indexOf("%LICENSE-F") != -1) {
						this.errReason = line.substring(line.indexOf(",") + 2);
						break;
					} else if (line.indexOf("-RMS-E-") != -1) {
						this.errReason = line.substring(line.indexOf(",") + 2);
						break;
					} else if (line.indexOf("%DCL-W-IVVERB") != -1) {
						this.errReason = "Unrecognized DCL command verb in license command procedure.";
						break;
					}
				}
			} else
				this.errReason = "Invalid PAK License Command Procedure.";

			// DummyCmd produces output for the next pass, which leaves the console; the main menu
			// that follows leads to logout.
			this.task_complete = true;
			SendStream(DummyCmd);

		} else if (this.task_complete)
			PreviousMenu();
	}

	/**
	 * Install and upgrade share one handler that chooses by taskMP; an unknown task code (-1) only
	 * marks the status as failed.
	 */
	private void InteractWithMP() {
		switch (this.taskMP) {
		case MP_LOGIN_VALIDATE:
			MPLoginCheck();
			break;
		case MP_INITIALIZE:
			MPInitialize();
			break;
		case MP_GET_INSTALL_DEVLIST:
			MPGetInstallDevList();
			break;
		case MP_GET_INSTALL_DEVLIST_VMEDIA:
			MPGetInstallDevListvMedia();
			break;
		case MP_INSTALL_OPENVMS:
			MPInstallOpenVMS();
			break;
		case MP_UPGRADE_OPENVMS:
			MPInstallOpenVMS();
			break;
		case MP_INSTALL_LICENSE:
			MPInstallLicense();
			break;
		default:
			this.statusMP = false;
			break;
		}
	}

	/**
	 * With reset, removes substr.length() characters from the front. This works because the reader
	 * only appends, so an earlier snapshot is still the prefix: with the buffer at abcdef and
	 * snapshot abcd, ef remains. Otherwise a non-empty substr is appended, and the buffer is
	 * returned either way.
	 */
	private synchronized String TouchClientBuffer(final boolean reset, final String substr) {
		if (reset)
			this.clientBuffer = this.clientBuffer.substring(substr.length());
		else if (!substr.equals(""))
			this.clientBuffer += substr;
		return this.clientBuffer;
	}

	/**
	 * Can only set the flag, never clear it; with false it just reads.
	 */
	private synchronized boolean TouchForceExit(final boolean set) {
		if (set)
			this.forceExit = true;
		return this.forceExit;
	}

	/**
	 * With update the timer restarts. Otherwise it reports whether the silence exceeds the limit:
	 * with 60000 and the last byte 61000 ms ago, it returns true.
	 */
	private synchronized boolean isTimeout(final boolean update) {
		boolean status = false;
		final long curr = new Date().getTime();
		if (update)
			this.inactivityTime = curr;
		else if (!this.vMediaOperation)
			status = (curr - this.inactivityTime) > this.INACTIVITY_MAX_TIMEOUT ? true
					: false;
		else
			status = (curr - this.inactivityTime) > this.INACTIVITY_MAX_TIMEOUT_VMEDIA ? true
					: false;
		return status;
	}

	private void PerformWork() { // executed every second
		String myBuff = new String();
		try {
			myBuff = TouchClientBuffer(false, "");
			// During console entry the handler runs on every pass without waiting for output to
			// settle, and the buffer is logged and dropped each time.
			if (!this.console_ready
					&& this.VMSClientState == STATE_CO) {
				if (this.taskMP == MP_INSTALL_LICENSE)
					TryVMSConsole();
				else
					TryMPConsole();
				if (!LogText(myBuff)) {
					this.errReason = "Log file I/O failed.";
					this.statusMP = false;
					TouchForceExit(true);
				}
				myBuff = TouchClientBuffer(true, myBuff);
				this.previousBuffer = "";
			} else {
				// The buffer is compared only on TICK passes, about two seconds apart, so output
				// must stay unchanged that long before a handler answers it.
				if (this.TICK) {
					if (this.previousBuffer.equals(myBuff)
							&& !myBuff.equals("")) { // no change of console output
						InteractWithMP();
						if (!LogText(myBuff)) {
							this.errReason = "Log file I/O failed.";
							this.statusMP = false;
							TouchForceExit(true);
						}
						myBuff = TouchClientBuffer(true, myBuff);
						this.previousBuffer = "";
					} else
						this.previousBuffer = myBuff;
				}
				this.TICK = !this.TICK;
			}

			Thread.sleep(1000);
		} catch (InterruptedException e) {
			this.errReason = "Operation interrupted.";
			this.statusMP = false;
			TouchForceExit(true);
		}
		// Progress rises on every pass, including passes without interaction; the reported
		// percentage only increases, so 36.9 leaves 36 in place until the value reaches 37.
		this.percentFloat += (this.percentFloat < this.percentFloatMax) ? this.incrementFactor
				: 0.0;
		if (getPercentage() < (int) this.percentFloat) {
			setPercentage((int) this.percentFloat);
		}
	}

	/**
	 * Worker loop: polls for timeout and cancellation, otherwise runs PerformWork, until forceExit
	 * is set; then it closes the log and the socket.
	 */
	@Override
	public void run() {
		try {
			while (!TouchForceExit(false)) {
				// Once a timeout is seen it stays set for the rest of the task.
				if (!this.timeOut)
					this.timeOut = isTimeout(false);
				// On cancel or timeout it logs out if the main menu shows, otherwise backs out one
				// menu per second until a logout ends the loop.
				if (isCancelled() || this.timeOut) {
					if (this.timeOut)
						this.errReason = "System Not Responding.";
					if (CheckState("MP MAIN MENU:"))
						MPLogOut();
					else
						PreviousMenu();
					Thread.sleep(1000);
				} else
					PerformWork();
			}
		} catch (Exception e) {
			this.errReason = "Operation interrupted.";
			this.statusMP = false;
			TouchForceExit(true);
		}
		if (this.logFileOpen) {
			try {
				this.logFile.close();
				this.logFileOpen = false;
			} catch (Exception e) {
				this.errReason = "Log file I/O failed.";
				this.statusMP = false;
			}
		}
		// Set before the socket is closed so the reader treats the resulting IOException as a
		// normal end.
		this.workerDone = true;
		// the reader of PerformMPTask waits on the socket until it closes
		CloseConnection();
	}

	/**
	 * Close errors are ignored; callable when the socket was never opened.
	 */
	private void CloseConnection() {
		try {
			if (this.s != null)
				this.s.close();
			if (this.logFileOpen) {
				this.logFile.close();
				this.logFileOpen = false;
			}
		} catch (IOException e) {
		}
	}

	@SuppressWarnings("unused")
	private void ResetBuf() {
		for (int i = 0; i < BUF_SIZE; i++)
			this.buf[i] = (byte) 255;
	}

	/**
	 * Writes "@@@@@@   ", the Date text, two spaces, the message and CRLF, flushing each line. It
	 * returns true when the log is closed or the text is empty, and false only when the write
	 * fails.
	 */
	private boolean LogText(final String str) {

		final String tempStr = new String(str);
		if (!this.logFileOpen)
			return true;
		if (tempStr.equals(""))
			return true;
		String logStr;
		try {
			logStr = new String();
			final char tStr[] = { 0x0d, 0x0a };
			final String newLine = new String(tStr);
			logStr = "@@@@@@   ";
			logStr += new Date().toString();
			logStr += "  " + str;
			this.logFile.write(logStr.getBytes());
			this.logFile.write(newLine.getBytes());
			this.logFile.flush();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Blocks the caller until the task ends: the calling thread becomes the socket reader while a
	 * new worker thread runs the task. The return value is the final status, also stored in
	 * failed.
	 */
	public boolean PerformMPTask(final String task) {
		// Stays false unless ResetAllFlags later finds errReason empty.
		this.statusMP = false;
		String tmpStr = new String();
		// Starts the inactivity timer at the task start.
		isTimeout(true);
		if (!LogText("###################    " + task)) {
			this.errReason = "Log file I/O failed.";
			setFailed(!this.statusMP);
			if (this.logFileOpen) {
				try {
					this.logFile.close();
					this.logFileOpen = false;
				} catch (Exception e) {
				}
			}
			return this.statusMP;
		}

		// An unknown name gives -1, which InteractWithMP treats as failure.
		this.taskMP = this.MPtaskList.indexOf(task);
		// THIS section computes progress increment for DVD/vMedia installation
		if (this.taskMP == MP_GET_INSTALL_DEVLIST) {
			this.incrementFactor = 0.5;
			this.percentFloatMax = 4.0;
		} else if (this.taskMP == MP_GET_INSTALL_DEVLIST_VMEDIA) {
			this.incrementFactor = 0.25;
			this.percentFloatMax = 1.0;
		} else if (this.taskMP == MP_INSTALL_OPENVMS) {
			if (this.vMediaOperation)
				this.incrementFactor = 0.0660 / myAdjust;
			else
				this.incrementFactor = 0.0660;
			this.percentFloatMax = 20.0;
		} else if (this.taskMP == MP_UPGRADE_OPENVMS) {
			if (this.vMediaOperation)
				this.incrementFactor = 0.1075 / myAdjust;
			else
				this.incrementFactor = 0.1075;
			this.percentFloatMax = 20.0;
		} else if (this.taskMP == MP_INSTALL_LICENSE) {
			this.incrementFactor = 1.666;
			this.percentFloatMax = 100.0;
		}

		// The worker starts only after taskMP and the progress state are set.
		final Thread t = new Thread(this);
		t.start();

		while (!TouchForceExit(false)) {
			try {
				// Bytes of 128 and above are dropped; every byte, kept or not, restarts the
				// inactivity timer.
				while ((this.byteRead = this.sIn.read()) != -1) {
					tmpStr = "";
					if (this.byteRead < 128)
						tmpStr += (char) this.byteRead;
					TouchClientBuffer(false, tmpStr);
					isTimeout(true);
				}
			} catch (IOException e) {
				// An IOException after the worker finished comes from the worker closing the
				// socket and is not an error.
				if (!this.workerDone) { // else the worker closed the socket
					this.errReason = "Operation Interrupted.";
					this.statusMP = false;
					TouchForceExit(true);
				}
			}
			// Waits for the worker so the result flags are final before they are read.
			try {
				while (!this.workerDone)
					Thread.sleep(2000);
			} catch (Exception e) {
				System.out.println("sleep exception" + e);
			}
			// A worker that stopped without reaching ResetAllFlags means the session ended
			// unexpectedly.
			if (this.operationInterrupted) {
				this.errReason = "Network Interrupt Occured.";
				this.statusMP = false;
				TouchForceExit(true);
			}
		}
		setFailed(!this.statusMP);
		if (this.logFileOpen) {
			try {
				this.logFile.close();
				this.logFileOpen = false;
			} catch (Exception e) {
				this.errReason = "Log file I/O failed.";
				this.statusMP = false;
			}
		}
		return this.statusMP;
	}

	/**
	 * Synchronized because the worker thread writes progress while other threads read it.
	 */
	public synchronized int getPercentage() {
		return this.percentage;
	}

	public synchronized void setPercentage(final int percentage) {
		this.percentage = percentage;
	}

	public synchronized boolean isFailed() {
		return this.failed;
	}

	public synchronized void setFailed(final boolean failed) {
		this.failed = failed;
	}

	public synchronized void setPaused(final boolean paused) {
		this.paused = paused;
	}

	public synchronized boolean isPaused() {
		return paused;
	}

	public synchronized boolean isCancelled() {
		return cancelled;
	}

	/**
	 * The worker sees the flag within about a second and starts backing out; errReason is set so
	 * the task ends as failed.
	 */
	public synchronized void setCancelled(final boolean cancelled) {
		this.cancelled = cancelled;
		if (cancelled) {
			this.errReason = "Operation cancelled...";
		}
	}

	public synchronized boolean GetVMSMPClientStatus() {
		return this.statusMP;
	}

	public synchronized String GetFailureReason() {
		return this.errReason;
	}
}
