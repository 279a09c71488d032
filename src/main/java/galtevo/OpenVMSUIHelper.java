/*
 * Serves JSON replies for a provisioning web UI, sending every GET and POST through one dispatcher
 * that picks a reply builder by substring of the ReqType parameter. Each reply works from the
 * provisioning bean stored in the HTTP session, so a session must already hold that bean before
 * any request produces output. The MP lists, login settings and install progress are built by hand
 * in a StringBuffer from bean state, while the IP, SCS system id and PAK validators check client
 * input. PAK text arrives in fragments that the bean buffers until a final request triggers
 * validation, which then stores and resets that buffer.
 */
package galtevo;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class OpenVMSUIHelper extends HttpServlet implements Servlet {

	static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	protected void processRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		HttpSession hs = request.getSession();
		// getSession() creates a session if none exists, but without the bean stored under this
		// key the method returns before any content type or body is written.
		OpenVMSProvisioningBean MyBackingBean = (OpenVMSProvisioningBean) hs
				.getAttribute("com.hp.GalteVo.OpenVMSBackingBean");
		if (MyBackingBean == null) {
			return;
		}

		response.setContentType("text/html;charset=UTF-8");
		PrintWriter out = response.getWriter();

		String reqId = request.getParameter("ReqType");
		String jsonout = null;

		// The tests run in this order and use indexOf, so a ReqType containing several keys is
		// handled by the first one matched here.
		if (reqId.indexOf("MPLogin") != -1) {
			jsonout = MPLoginJSONResponse(MyBackingBean);
		} else if (reqId.indexOf("ChooseInstallDisk") != -1) {
			// ChooseInstallDisk and License share the same reply: the operation, the MP count and
			// the MP names.
			jsonout = MPInfoJSONResponse(MyBackingBean);
		} else if (reqId.indexOf("OpenVMSInstallProgress") != -1) {
			jsonout = OpenVMSInstallProgressJSONResponse(MyBackingBean);
		} else if (reqId.indexOf("License") != -1) {
			jsonout = MPInfoJSONResponse(MyBackingBean);
		} else if (reqId.indexOf("ValidateBootPIP") != -1) {
			String ip = request.getParameter("IP");
			jsonout = ValidateIPJSONResponse(ip, MyBackingBean);
		} else if (reqId.indexOf("ValidateSCSSystemId") != -1) {
			// Up to eight ids arrive as scsSystemId0 to scsSystemId7; absent parameters stay as
			// empty strings, which the validator skips.
			String scsSystemId[] = { "", "", "", "", "", "", "", "" };
			for (int i = 0; i < 8; i++) {
				String scssystemid = request.getParameter("scsSystemId" + i);
				if (scssystemid != null) {
					scsSystemId[i] = scssystemid;
				}
			}
			jsonout = ValidateSCSSystemIdJSONResponse(scsSystemId);

		} else if (reqId.indexOf("ValidatePAKCommand") != -1) {
			String pakSubCommand = request.getParameter("PAKCommand");
			String pakCommandEnd = request.getParameter("PAKCommandEnd");
			// The fragment is appended before the end flag is checked, so the last fragment is
			// part of the text that gets validated.
			MyBackingBean.fillPakBuf(pakSubCommand);
			if (pakCommandEnd.equals("true")) {
				jsonout = ValidatePAKJSONResponse(MyBackingBean.getPakBuf()
						.toString(), MyBackingBean);
			} else {
				jsonout = AcknowledgePAKJSONResponse();
			}
		}
		out.print(jsonout);
		out.close();
	}

	/**
	 * Produces, for example with two MPs, {"Operation": "...","MPCount": "2","MP": [{"Name":
	 * "a"},{"Name": "b"}],"ProvisioningVersion": "..."}; a count of zero gives an empty MP array.
	 */
	public String MPInfoJSONResponse(OpenVMSProvisioningBean MyBackingBean) {
		StringBuffer sb = new StringBuffer();

		int myCount = MyBackingBean.getMPCount();

		sb.append("{\"Operation\": ");
		sb.append("\"");
		sb.append(MyBackingBean.getOpenVMSOperation());
		sb.append("\",");

		sb.append("\"MPCount\": \"");
		sb.append(myCount);
		sb.append("\",");

		sb.append("\"MP\": [");
		for (int i = 0; i < myCount; i++) {
			// The comma goes before every entry but the first, so index 0 opens the array without
			// a leading separator.
			if (i > 0) {
				sb.append(",{");
			} else {
				sb.append("{");
			}

			sb.append("\"Name\": \"");
			sb.append(MyBackingBean.getMPName(i));
			sb.append("\"");

			sb.append("}");
		}

		sb.append("],");
		sb.append("\"ProvisioningVersion\": \"");
		sb.append(MyBackingBean.getOpenVMSProvisioningVersion());
		sb.append("\"}");
		return sb.toString();
	}

	/**
	 * Lists only the MPs whose disk fetch task is finished, and reports that number as MPCount
	 * instead of the bean's total MP count.
	 */
	public String OpenVMSInstallProgressJSONResponse(OpenVMSProvisioningBean MyBackingBean) {

		StringBuffer sb = new StringBuffer();
		HashMap<String, Object> taskMap = MyBackingBean.getTaskMap();
		int myCount = MyBackingBean.getMPCount();
		// Task keys are this prefix followed by the MP index: for index 3 the lookup key is CDPB3,
		// and removing the last character takes the buffer back to CDPB for the next index.
		StringBuffer cdpb = new StringBuffer("CDPB");
		int myActualMPCount = 0;

		// Count the MPs whose disk fetch task has completed
		for (int i = 0; i < myCount; i++) {
			cdpb.append(i);

			DiskFetchTask myTask = (DiskFetchTask) taskMap.get(cdpb.toString());

			if (myTask == null) {
				cdpb.deleteCharAt(cdpb.length() - 1);
				continue;
			} else {
				// A task counts as finished only when its status is 1 and its percentage is 100;
				// missing or unfinished tasks are left out.
				if (myTask.getStatus() == 1
						&& myTask.getPercentage() == 100) {
					myActualMPCount = myActualMPCount + 1;
					cdpb.deleteCharAt(cdpb.length() - 1);
					continue;
				} else {
					cdpb.deleteCharAt(cdpb.length() - 1);
				}

			}
		}

		sb.append("{\"Operation\": ");
		sb.append("\"");
		sb.append(MyBackingBean.getOpenVMSOperation());
		sb.append("\",");
		sb.append("\"MPCount\": \"");
		sb.append(myActualMPCount);
		sb.append("\",");

		sb.append("\"MP\": [");
		// Skipped indices mean that i > 0 cannot tell whether a comma is needed, so this flag
		// tracks whether any entry has been written yet.
		boolean firstEntry = true;
		for (int i = 0; i < myCount; i++) {
			cdpb.append(i);

			DiskFetchTask myTask = (DiskFetchTask) taskMap.get(cdpb.toString());

			if (myTask == null) {
				cdpb.deleteCharAt(cdpb.length() - 1);
				continue;
			} else {
				if (myTask.getStatus() == 1
						&& myTask.getPercentage() == 100) {
					cdpb.deleteCharAt(cdpb.length() - 1);
				} else {
					cdpb.deleteCharAt(cdpb.length() - 1);
					continue;
				}

			}
			if (firstEntry == true) {
				sb.append("{");
			} else {
				sb.append(",{");
			}
			sb.append("\"Name\": \"");
			sb.append(MyBackingBean.getMPName(i));
			sb.append("\"");
			sb.append("}");
			firstEntry = false;
		}

		sb.append("],");
		sb.append("\"ProvisioningVersion\": \"");
		sb.append(MyBackingBean.getOpenVMSProvisioningVersion());
		sb.append("\"}");
		return sb.toString();
	}

	public String MPLoginJSONResponse(OpenVMSProvisioningBean MyBackingBean) {

		StringBuffer sb = new StringBuffer();
		int myTimeoutVal = 0;

		// The media choice decides both the timeout factor and which media fields are added to the
		// reply.
		boolean vMedia = MyBackingBean.isVMediaOperation();
		int myCount = MyBackingBean.getMPCount();

		sb.append("{\"Operation\": ");
		sb.append("\"");
		sb.append(MyBackingBean.getOpenVMSOperation());
		sb.append("\",");

		sb.append("\"MPCount\": \"");
		sb.append(myCount);
		sb.append("\",");

		sb.append("\"MP\": [");
		for (int i = 0; i < myCount; i++) {
			if (i > 0) {
				sb.append(",{");
			} else {
				sb.append("{");
			}

			sb.append("\"Name\": \"");
			sb.append(MyBackingBean.getMPName(i));
			sb.append("\",");
			sb.append("\"IP\": \"");
			sb.append(MyBackingBean.getMPIP(i));
			sb.append("\"");

			sb.append("}");
		}

		sb.append("],");

		String myTimeout = MyBackingBean.getOperationTimeout();

		try {
			if (vMedia) {
				// vMedia doubles the configured timeout, so "30" gives 60; a value that does not
				// parse falls back to 5, and that fallback is not doubled.
				myTimeoutVal = Integer.parseInt(myTimeout) * 2;
			} else {
				myTimeoutVal = Integer.parseInt(myTimeout);
			}
		} catch (NumberFormatException e) {
			myTimeoutVal = 5;
		}

		sb.append("\"Timeout\": \"");
		sb.append(myTimeoutVal);
		sb.append("\",");

		if (!vMedia) {
			// Only the non-vMedia path adds the service name and loader location, which the client
			// needs to boot from the network source.
			sb.append("\"Media\": \"InfoServer\",");
			sb.append("\"InfoService\": \"");
			sb.append(MyBackingBean.getInfoserverServiceName());
			sb.append("\",");
			sb.append("\"LoaderLocation\": \"");
			sb.append(MyBackingBean.getInfoserverLoaderLocation());
			sb.append("\",");
		} else {
			sb.append("\"Media\": \"vMedia\",");
		}

		sb.append("\"ProvisioningVersion\": \"");
		sb.append(MyBackingBean.getOpenVMSProvisioningVersion());
		sb.append("\"}");
		return sb.toString();
	}

	/**
	 * The result is true when the address resolves to a non-empty host name; getHostName may
	 * return the address text itself when no reverse name exists. As a side effect the resolved
	 * name is stored in the bean when a bean is given.
	 */
	public boolean verifyIP(String ip, OpenVMSProvisioningBean MyBackingBean) {
		String hostName = new String();
		try {
			InetAddress inetAddress = InetAddress.getByName(ip);
			hostName = inetAddress.getHostName();
		} catch (UnknownHostException ex) {
			return false;
		}

		if (hostName.equals(""))
			return false;
		else {
			if (MyBackingBean != null)
				MyBackingBean.setInfoServerName(hostName);
		}

		return true;
	}

	public String ValidateIPJSONResponse(String ip, OpenVMSProvisioningBean MyBackingBean) {
		boolean status = false;

		status = verifyIP(ip, MyBackingBean);
		StringBuffer sb = new StringBuffer();
		sb.append("{\"Status\": ");
		sb.append("\"");
		sb.append(status);
		sb.append("\"}");

		return sb.toString();
	}

	/**
	 * StringTokenizer's default delimiters are whitespace, so every space, tab and line break is
	 * dropped: "$ license register" minus its "$" becomes "licenseregister".
	 */
	private String myTrimString(String strToTrim) {
		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer(strToTrim);
		while (st.hasMoreElements()) {
			sb.append((String) st.nextElement());
		}

		return sb.toString();
	}

	/**
	 * Only tokens that start with "/" are checked; each must be at least three characters long and
	 * its first three characters, upper-cased, must match an accepted prefix, so "/issuer=X"
	 * passes as "/IS" and "/X" fails.
	 */
	private boolean verifyLicenseQualifier(String qualLine) {
		StringTokenizer st = new StringTokenizer(qualLine);
		while (st.hasMoreTokens()) {
			String licenseQualifier = (String) st.nextElement();
			if (licenseQualifier.startsWith("/")) {
				if (licenseQualifier.length() < 3)
					return false;
				String qualSubStr = licenseQualifier.substring(0, 3)
						.toUpperCase();
				if (qualSubStr.equals("/IS") || qualSubStr.equals("/AC")
						|| qualSubStr.equals("/AU") || qualSubStr.equals("/AV")
						|| qualSubStr.equals("/DA") || qualSubStr.equals("/HA")
						|| qualSubStr.equals("/RE") || qualSubStr.equals("/TO")
						|| qualSubStr.equals("/VE") || qualSubStr.equals("/PR")
						|| qualSubStr.equals("/UN") || qualSubStr.equals("/CH")
						|| qualSubStr.equals("/OP") || qualSubStr.equals("/TE"))
					continue;
				else
					return false;
			}
		}
		return true;
	}

	private String verifyPAK(String PAK, OpenVMSProvisioningBean MyBackingBean) {
		StringBuffer mySb = new StringBuffer();
		// Splitting on CR and LF treats each line of the procedure separately, and blank lines
		// produce no tokens.
		StringTokenizer paragraph = new StringTokenizer(PAK, "\r\n");
		boolean PAKCommandValid = true;
		while (paragraph.hasMoreTokens() == true) {
			String line = (String) paragraph.nextElement();
			if (line != null) {
				// Lines starting with "$" are commands: after whitespace is stripped they must be
				// a "!" comment, exactly SETNOON, or begin with LICENSE, so "$ SET NOON" passes
				// and "$ SET" fails because it is shorter than seven characters.
				if (line.startsWith("$")) {
					String trimmedStr = myTrimString(line.substring(1));
					if (!trimmedStr.startsWith("!")) {
						if (trimmedStr.length() >= 7) {
							if (!trimmedStr.equalsIgnoreCase("setnoon")
									&& !(trimmedStr.substring(0, 7))
											.equalsIgnoreCase("license")) {
								PAKCommandValid = false;
								mySb.append(line);
								mySb.append(" does not seem to be a valid line in PAK command procedure !!!");

							} else {
								PAKCommandValid = true;
							}
						} else {
							PAKCommandValid = false;
							mySb.append(line);
							mySb.append(" does not seem to be a valid line in PAK command procedure !!!");
						}
					} else {
						PAKCommandValid = true;
					}
				} else {
					// Lines without "$", such as continuation lines, are judged only by their
					// slash qualifiers.
					PAKCommandValid = verifyLicenseQualifier(line);
					if (!PAKCommandValid) {
						mySb.append(line);
						mySb.append(" does not seem to be a valid line in PAK command procedure !!!");
					}
				}
			}
			// Processing stops at the first bad line, so the message names only that line, and a
			// true flag after the loop means every line passed; an empty PAK also gives "OK".
			if (PAKCommandValid == false) {
				break;
			}
		}
		if (PAKCommandValid)
			mySb.append("OK");
		// The buffered text is stored as the PAK command and the buffer is cleared whether or not
		// validation succeeded.
		MyBackingBean.setPakCommand(MyBackingBean.getPakBuf().toString());
		MyBackingBean.clearPakBuf();
		return mySb.toString();
	}

	public String ValidatePAKJSONResponse(String PAK, OpenVMSProvisioningBean MyBackingBean) {
		boolean status = false;

		String statusStr = verifyPAK(PAK, MyBackingBean);
		if (statusStr.equals("OK"))
			status = true;
		else {
			status = false;
		}
		StringBuffer sb = new StringBuffer();
		sb.append("{\"Status\": ");
		sb.append("\"");
		sb.append(status);
		// On success the reply is just the status; on failure it adds errMsg, escaped so the line
		// text cannot break the JSON string.
		if (status)
			sb.append("\"}");
		else {
			sb.append("\",");
			sb.append("\"errMsg\": ");
			sb.append("\"");
			sb.append(OpenVMSTaskServlet.jsonEscape(statusStr));
			sb.append("\"}");
		}

		return sb.toString();
	}

	/**
	 * Sent for every PAK fragment except the last, so the client knows to send the next part.
	 */
	public String AcknowledgePAKJSONResponse() {

		StringBuffer sb = new StringBuffer();
		sb.append("{\"Status\": ");
		sb.append("\"");
		sb.append("OK");
		sb.append("\"}");

		return sb.toString();
	}

	public String ValidateSCSSystemIdJSONResponse(String scsSystemId[]) {
		boolean status = true;
		StringBuffer errMsg = new StringBuffer();

		for (int i = 0; i < 8; i++) {
			// Empty or null entries are allowed and skipped; each filled entry must parse as an
			// int from 1 to 65535, so "70000" fails the range test and "abc" fails parsing.
			if (scsSystemId[i] != null && !scsSystemId[i].equals("")) {
				int id = -1;
				try {
					id = Integer.parseInt(scsSystemId[i]);
					if ((id < 1) || (id > 65535)) {
						errMsg.append("Invalid SCS System Id: ");
						errMsg.append(scsSystemId[i]);
						errMsg.append(" is not between 1 and 65535.");
						status = false;
						// Only the first invalid id is reported, because checking stops there.
						break;
					}
				} catch (NumberFormatException e) {
					errMsg.append("Invalid SCS System Id: ");
					errMsg.append(scsSystemId[i]);
					errMsg.append(" is not valid number between 1 and 65535.");
					status = false;
					break;
				}
			}
		}

		StringBuffer sb = new StringBuffer();
		sb.append("{\"Status\": ");
		sb.append("\"");
		sb.append(status);
		if (status)
			sb.append("\"}");
		else {
			sb.append("\",");
			sb.append("\"errMsg\": ");
			sb.append("\"");
			sb.append(OpenVMSTaskServlet.jsonEscape(errMsg.toString()));
			sb.append("\"}");
		}

		return sb.toString();
	}

}
