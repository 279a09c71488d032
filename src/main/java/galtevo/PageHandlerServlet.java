package galtevo;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class PageHandlerServlet extends HttpServlet implements Servlet {

	static final long serialVersionUID = 1;

	/**
	 * Rows 0 to 11 of pageNavTable are the menu pages that start a flow. Adding or removing rows
	 * above index 12 means changing this count.
	 */
	private final int firstPageLastIndex = 12;
	/*
	 * An array of page pairs. The first field is where the caller is. The
	 * second field is where the caller wants to go.
	 */
	private final String[][] pageNavTable = {
		{ "MyStartInstall", "MPLogin" },
		{ "MyStartUpgrade", "MPLogin" },
		{ "GalteVoInstall", "MPLogin" },
		{ "GalteVoUpgrade", "MPLogin" },
		{ "MyStartInstallvMedia", "MPLogin" },
		{ "MyStartUpgradevMedia", "MPLogin" },
		{ "OpenVMSvMediaBladeInstall", "MPLogin" },
		{ "OpenVMSvMediaBladeUpgrade", "MPLogin" },
		{ "OpenVMSInstallLicense", "OpenVMSLicenseLogin" },
		{ "MyStartInstallLicense", "OpenVMSLicenseLogin" },
		{ "OpenVMSConfigureTcpip", "OpenVMSTcpipLogin" },
		{ "MyStartConfigureTcpip", "OpenVMSTcpipLogin" }, 
		{ "MPLogin", "ChooseInstallDisk"}, // second page
		{ "MPLoginvMedia", "ChooseInstallDisk" }, // second page, vMedia
		{ "OpenVMSLicenseLogin", "LicenseInstallProgress" }, // second page of license ops
		{ "ChooseInstallDisk", "OpenVMSInstallProgress" }
	};

	/**
	 * Handle a GET request.
	 * 
	 * @param request
	 *            The HttpServletRequest argument.
	 * @param response
	 *            The HttpServletResponse argument.
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		// GET and POST are handled the same way.
		handlePage(request, response);
	}

	/**
	 * Handle a POST request.
	 * 
	 * @param request
	 *            The HttpServletRequest argument.
	 * @param response
	 *            The HttpServletResponse argument.
	 */
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		handlePage(request, response);
	}

	/**
	 * Find the next page, based on where the caller is.
	 */
	private String getNextPageTitle(OpenVMSProvisioningBean MyBackingBean) {

		String curPage = MyBackingBean.getCurrentPage();
		for (int i = 0; i < pageNavTable.length; i++) {
			if (curPage.equals(pageNavTable[i][0]))
				return pageNavTable[i][1];
		}
		// Returning null makes handlePage send no redirect and an empty body.
		return null;
	}

	/**
	 * Store data in the provisioning bean. 
	 * First we must figure out who called us, and then what needs to be stored. 
	 * Remember that these are all through the session. 
	 * Then, set the current state so we know who will be calling when we are done.
	 */

	
	private boolean storeDataInProvisioningBean(HttpServletRequest request) {

		boolean firstPage = false;
		// Get the caller. 
		HttpSession hs = request.getSession();
		if(hs == null) return false;
		OpenVMSProvisioningBean MyBackingBean = (OpenVMSProvisioningBean)hs.getAttribute("com.hp.GalteVo.OpenVMSBackingBean");
			
		// The caller's page title is read from the session, not from the request.
		String callerJSPTitle = (String)hs.getAttribute("com.hp.GalteVo.CurrentPage"); // caller sets
							  
		if(callerJSPTitle == null) return false;
							  
		// Check for the first page from the menu pages.
		for(int i = 0; i < firstPageLastIndex; i++) {
			if(callerJSPTitle.equals(pageNavTable[i][0])) {
				firstPage = true;
				break;
			}
		}
		
		if (firstPage) {
			
			// This is from the menu pages. 
			
			if(MyBackingBean == null) {
				// This may be the first time we are creating the backing bean. 
                MyBackingBean = new OpenVMSProvisioningBean();
				// Only a menu page creates the bean. Every later branch uses MyBackingBean without
				// a null check, so it relies on a menu page having run earlier in the same
				// session.
				MyBackingBean.setMyBlurbIndex(0);
				hs.setAttribute("com.hp.GalteVo.OpenVMSBackingBean", MyBackingBean);

			}
			
			// store:
			// Operation:
			String operation = (String)hs.getAttribute("com.hp.GalteVo.Operation");
			// A failure here returns before setCurrentPage, but a newly created bean is already
			// stored in the session.
			if(operation == null) return false;
			// An unrecognised operation keeps the previous operation and does not fail.
			if(operation.equals("Install"))
				MyBackingBean.setOpenVMSOperation("INSTALL_OPENVMS");
			else if(operation.equals("Upgrade"))
				MyBackingBean.setOpenVMSOperation("UPGRADE_OPENVMS");
			else if(operation.equals("License")) {
				MyBackingBean.setOpenVMSOperation("INSTALL_LICENSE");
				MyBackingBean.clearPakBuf();
			}
			else if(operation.equals("Tcpip")) { 
				OpenVMSTcpipConfig tcpipConfig = new OpenVMSTcpipConfig();
				// generate the tcpip restore command for the backup conf user. 
				System.out.println(tcpipConfig.getRestoreTcpConfCommand().toString());
				MyBackingBean.setOpenVMSOperation("CONFIG_TCPIP");
			}
			     
			// Then vMedia: or physical:
			String mediaType = (String)hs.getAttribute("com.hp.GalteVo.Media");
			if(mediaType == null) return false;
			// Any media value other than "vMedia" counts as physical.
			if(mediaType.equals("vMedia"))
				MyBackingBean.setVMediaOperation(true);
			else
				MyBackingBean.setVMediaOperation(false);
			
			// MP count: 
			String count = (String)hs.getAttribute("com.hp.GalteVo.MPCount");
			if(count == null) return false;
			// A non-numeric count makes parseInt throw NumberFormatException, which this method
			// does not catch.
			int myCount = Integer.parseInt(count);
			MyBackingBean.setMPCount(myCount);
			// Then each of the MP name/IP pairs: 
			StringBuffer mpNameBuf = new StringBuffer("com.hp.GalteVo.MPName");
			StringBuffer mpIPBuf = new StringBuffer("com.hp.GalteVo.MPIP");
			String mpname, mpip;
			// One buffer is reused for every key. For example, i=3 reads "com.hp.GalteVo.MPName3",
			// and the trailing digit is then removed.
			for(int i = 0; i < myCount; i++) {
				String indexStr = Integer.toString(i);
				mpNameBuf.append(indexStr);
				mpIPBuf.append(indexStr);
				// retrieve the MP name
				mpname = (String)hs.getAttribute(mpNameBuf.toString());
				if(mpname == null) return false;
				// retrieve the IP address
				mpip = (String)hs.getAttribute(mpIPBuf.toString());
				if(mpip == null) return false;
				// store them
				MyBackingBean.setMPName(mpname, i);
				MyBackingBean.setMPIP(mpip, i);
				// reset for next time
				mpNameBuf.deleteCharAt(mpNameBuf.length() - 1);
				mpIPBuf.deleteCharAt(mpIPBuf.length() - 1);
			}
			
		} // end of first page

		else if(callerJSPTitle.equals("MPLogin")) {
			
			// We have the second page to fetch. 
			StringBuffer unameBuf = new StringBuffer("unameMPLogin");
			StringBuffer pwordBuf = new StringBuffer("pwordMPLogin");
			// The MP count was stored when the menu page was handled.
			int myMPCount = MyBackingBean.getMPCount();
			for(int i = 0; i < myMPCount; i++) {
				String indexStr = Integer.toString(i);
				unameBuf.append(indexStr);
				pwordBuf.append(indexStr);
				// Get MP username
				String uname = request.getParameter(unameBuf.toString());
				if(uname == null) return false;
				// Set username
				MyBackingBean.setMPUser(uname, i);
				// Get MP password. 
				String pword = request.getParameter(pwordBuf.toString());
				if(pword == null) return false;
				// Set the password. 
				MyBackingBean.setMPPass(pword, i);
				// Reset for next time.
				unameBuf.deleteCharAt(unameBuf.length() - 1);
				pwordBuf.deleteCharAt(pwordBuf.length() - 1);
				
			}
			
			// Are we physical?
			if(!MyBackingBean.isVMediaOperation()) {
				// Extract the bootp stuff. 
				
				// bootp server IP
				String InfoIP = request.getParameter("bootpIP");
				if(InfoIP == null) return false;
				MyBackingBean.setInfoserverIP(InfoIP);
								
				// bootp service name
				String InfoServiceName = request.getParameter("bootpServiceName");
				if(InfoServiceName == null) return false;
				MyBackingBean.setInfoserverServiceName(InfoServiceName);
								
				// bootp server loader location
				String loaderLoc = request.getParameter("loaderLocation");
				if(loaderLoc == null) return false;
				MyBackingBean.setInfoserverLoaderLocation(loaderLoc);
				
			}
			
			// Both physical and vMedia need a timeout operation. 
			String myTimeout = request.getParameter("Timeout");
			if(myTimeout == null) return false;
			MyBackingBean.setOperationTimeout(myTimeout);
					
		} // end of second page of physical / vMedia provisioning
		
		
		else if(callerJSPTitle.equals("ChooseInstallDisk")) {
			// We have the third page to fetch. 
			StringBuffer scsBuf = null;
			StringBuffer scsSysIdBuf = null;
			HashMap<String, Object> taskMap = MyBackingBean.getTaskMap();
			String myOperation = MyBackingBean.getOpenVMSOperation();
			// The SCS buffers exist only for installs and are used only under the same check
			// below.
			if(myOperation.equals("INSTALL_OPENVMS")) {
				// get the SCS info. 
				scsBuf = new StringBuffer("scsName");
				scsSysIdBuf = new StringBuffer("scsSystemId");
			}
			StringBuffer reqId = new StringBuffer("CDPB");
			StringBuffer diskBuf = new StringBuffer("Disk");
			int myMPCount = MyBackingBean.getMPCount();
			DiskFetchTask myTask = null;
			String indexStr, diskname, scsname, scssysid;
			for(int i = 0; i < myMPCount; i++) {
				indexStr = Integer.toString(i);
				reqId.append(indexStr);
				myTask = (DiskFetchTask)(taskMap.get(reqId.toString()));
				if(myTask == null) return false;
				// reqId is reset straight after the lookup, so it stays clean when this MP's disk
				// is skipped.
				reqId.deleteCharAt(reqId.length() - 1);
				// Only a task with status 1 has its disk, and its SCS fields when installing, read
				// from this request.
				if(myTask.getStatus() == 1) {
					// Only if status is OK do we need to check disk. 
					diskBuf.append(indexStr);
					diskname = request.getParameter(diskBuf.toString());
					diskBuf.deleteCharAt(diskBuf.length() - 1);
					if(diskname == null) return false;
					MyBackingBean.setDiskName(diskname, i);
					
					if(myOperation.equals("INSTALL_OPENVMS")) {
						// get SCS name
						scsBuf.append(indexStr);
						scsname = request.getParameter(scsBuf.toString());
						scsBuf.deleteCharAt(scsBuf.length() - 1);
						if(scsname == null) return false;
						MyBackingBean.setSCSName(scsname, i);
						// get SCS system id
						scsSysIdBuf.append(indexStr);
						scssysid = request.getParameter(scsSysIdBuf.toString());
						scsSysIdBuf.deleteCharAt(scsSysIdBuf.length() - 1);
						if(scssysid == null) return false;
						MyBackingBean.setSCSSystemId(scssysid, i);
					}
				}		
			}
		} // end of ChooseInstallDisk
		else if(callerJSPTitle.equals("OpenVMSLicenseLogin")) {
			// These parameters are not null-checked, so a missing one is stored as null. Only MP
			// slot 0 is set.
			String uname = request.getParameter("unameMPLogin");
			String pword = request.getParameter("pwordMPLogin");
			String unameConsole = request.getParameter("unameConsoleLogin");
			String pwordConsole = request.getParameter("pwordConsoleLogin");
			MyBackingBean.setMPUser(uname, 0);
			MyBackingBean.setMPPass(pword, 0);
			MyBackingBean.setUnameConsole(unameConsole);
			MyBackingBean.setPwordConsole(pwordConsole);
		} 
		else if(callerJSPTitle.equals("OpenVMSTcpipLogin")) {
			
			String uname = request.getParameter("unameMPLogin");
			String pword = request.getParameter("pwordMPLogin");
			String unameConsole = request.getParameter("unameConsoleLogin");
			String pwordConsole = request.getParameter("pwordConsoleLogin");
			MyBackingBean.setMPUser(uname, 0);
			MyBackingBean.setMPPass(pword, 0);
			MyBackingBean.setUnameConsole(unameConsole);
			MyBackingBean.setPwordConsole(pwordConsole);
			
		}
		else {
			
			return false; // Unknown caller
		}
			
		// Set the caller. 
		MyBackingBean.setCurrentPage(callerJSPTitle);
		return true;
	}

	/**
	 * Handle a page request.
	 * 
	 * @param request
	 *            The HttpServletRequest argument.
	 * @param response
	 *            The HttpServletResponse argument.
	 */
	protected void handlePage(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		// On failure the response is left empty, with only the content type set.
		if(!storeDataInProvisioningBean(request)) return;
		// The bean is fetched again because storeDataInProvisioningBean may have just created it.
		// For example, with the caller "MPLogin" this leads to "jsp/ChooseInstallDisk.jsp".
		String nextJSPPage = getNextPageTitle((OpenVMSProvisioningBean)request.getSession().getAttribute("com.hp.GalteVo.OpenVMSBackingBean")); 
		if(nextJSPPage == null) return;
		// create next page name
		StringBuffer nextPage = new StringBuffer();
		nextPage.append("jsp/");
		nextPage.append(nextJSPPage);
		nextPage.append(".jsp");

		// Make use of encodeRedirectURL if need to pass Cookie
		String urlWithSessionID = response.encodeRedirectURL(nextPage.toString());
		
		try {
			// sendRedirect throws IllegalStateException if the response is already committed. The
			// catch then writes an error paragraph instead.
			response.sendRedirect(urlWithSessionID);
		} catch (Exception e) {
			out.println("<p>Error redirecting to " + nextPage + "</p>");
		}
	} // end of handlePage

} // end of PageHandlerServlet class
