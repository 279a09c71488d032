package galtevo;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 *  This servlet handles Ajax task requests for fetching disks, installing
 *  OpenVMS and installing licenses.
 *
 *  The request passes a task Id which is used to start the corresponding
 *  task or to check its status and percent complete.
 *
 */

public class OpenVMSTaskServlet extends HttpServlet
	implements Servlet {

		static final long serialVersionUID = 1L;

		/**
		 *  The get is passed to the handleTaskRequest method without modification.
		 */
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			
			handleTaskRequest(request, response);
		}

		/**
		 *  The post is passed to the handleTaskRequest method without modification.
		 */
		@Override
		protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
			
			handleTaskRequest(request, response);
		}
		
		/**
		 *  Start a thread which will perform the requested job, using the settings
		 *  stored in the backing bean for the blade indexed by the task Id.
		 *
		 *  A task is only created and started if it is not already in the taskMap.
		 *
		 *  @return the status of the task, or 0 if no task could be found or created
		 */
		private int startTask(String reqId, String jobType, OpenVMSProvisioningBean MyBackingBean) {

			int status = 0;
			
			HashMap<String, Object> taskMap = MyBackingBean.getTaskMap();
			if (taskMap == null) {
				return status;
			}

			// The id is a four-character prefix plus the MP index, e.g. "IPPB3" gives 3. A shorter
			// id or a non-numeric tail throws.
			int myTaskIndex = Integer.parseInt(reqId.substring(4, reqId.length()));
			String timeout = MyBackingBean.getOperationTimeout();
			String mpip = MyBackingBean.getMPIP(myTaskIndex);
			String user = MyBackingBean.getMPUser(myTaskIndex);
			String pass = MyBackingBean.getMPPass(myTaskIndex);

			if (jobType.equals("FetchDisk")) {

				// A task already in the map is not started again; only its current status is
				// returned. The same holds for the other job types.
				DiskFetchTask myTask = (DiskFetchTask)taskMap.get(reqId);
				if (myTask == null) {
					// Without vMedia the disk is fetched through the infoserver settings; with
					// vMedia only MP access and the timeout are passed.
					if (MyBackingBean.isVMediaOperation() != true) {
						String infoIP = MyBackingBean.getInfoserverIP();
						String loaderLoc = MyBackingBean.getInfoserverLoaderLocation();
						String serviceName = MyBackingBean.getInfoserverServiceName();
						String infoName = MyBackingBean.getInfoServerName();
						myTask = new DiskFetchTask(reqId, 1000, mpip, user, pass, infoName, infoIP, serviceName, loaderLoc, timeout);	
					} else {
						myTask = new DiskFetchTask(reqId, 1000, mpip, user, pass, timeout);						
					}
					if (myTask == null)
						return status;
					taskMap.put(reqId, myTask);
					myTask.start();
				}
				status = myTask.getStatus();

			} else if (jobType.equals("OpenVMSInstall")) {

				OpenVMSInstallationTask myTask = (OpenVMSInstallationTask)taskMap.get(reqId);
				if (myTask == null) {
					String installDisk = MyBackingBean.getDiskName(myTaskIndex);
					String scsname = MyBackingBean.getSCSName(myTaskIndex);
					String scssystemid = MyBackingBean.getSCSSystemId(myTaskIndex);
					String operation = MyBackingBean.getOpenVMSOperation();
					// Passed as 1 or 0; 1 switches the task to vMedia mode and to the longer
					// default timeout.
					int vMediaOperation = MyBackingBean.isVMediaOperation()?1:0;
					myTask = new OpenVMSInstallationTask(reqId, 1000, mpip, user, pass, scsname, scssystemid, installDisk, operation, vMediaOperation, timeout);
					if (myTask == null)
						return status;
					taskMap.put(reqId, myTask);
					myTask.start();
				} 
				status = myTask.getStatus();
				
			} else if (jobType.equals("InstallLicense")) {

				ApplyPAKTask myTask = (ApplyPAKTask)taskMap.get(reqId);
				if (myTask == null) {
					String unameConsole = MyBackingBean.getUnameConsole();
					String pwordConsole = MyBackingBean.getPwordConsole();
					String commandPAK = MyBackingBean.getPakCommand();
					myTask = new ApplyPAKTask(reqId, 1000, mpip, user, pass, unameConsole, pwordConsole, commandPAK);
					if (myTask == null)
						return status;
					taskMap.put(reqId, myTask);
					myTask.start();
				} 
				status = myTask.getStatus();				
			}			
			return status;
		}

		/**
		 *
		 * @param whatTask indicates which operation is being cancelled: fetch
		 * disk, OpenVMS installation or license installation.
		 *
		 * Cancel all active threads that correspond to what the user wanted to
		 * cancel.
		 */
		private void cancelTasks(String whatTask, OpenVMSProvisioningBean MyBackingBean) {

			HashMap<String, Object> taskMap = MyBackingBean.getTaskMap();
			if (taskMap == null) {
				return;
			}

			int myMPCount = MyBackingBean.getMPCount();
			StringBuffer diskFetchTaskId = new StringBuffer("CDPB");
			StringBuffer installTaskId = new StringBuffer("IPPB");

			if (whatTask.equals("CID")) {
				for (int i = 0; i < myMPCount; i++) {
					DiskFetchTask myTask = null;
					// Ids are the prefix plus the MP index, the same form startTask parses.
					String indexStr = Integer.toString(i);
					diskFetchTaskId.append(indexStr);
					myTask = (DiskFetchTask)taskMap.get(diskFetchTaskId.toString());
					diskFetchTaskId.deleteCharAt(diskFetchTaskId.length()-1);
					// Only tasks still running (status 1) and under 100 percent are cancelled;
					// finished, failed or missing ones are left alone.
					if (myTask != null 
							&& myTask.getStatus() == 1 
							&& myTask.getPercentage() < 100) {
						myTask.cancel();
					}
				}
        
			} else if (whatTask.equals("OIP")) {
				for (int i = 0; i < myMPCount; i++) {
					OpenVMSInstallationTask myTask = null;
					String indexStr = Integer.toString(i);
					installTaskId.append(indexStr);
					myTask = (OpenVMSInstallationTask)taskMap.get(installTaskId.toString());
					installTaskId.deleteCharAt(installTaskId.length()-1);
					if (myTask != null 
							&& myTask.getStatus() == 1 
							&& myTask.getPercentage() < 100) {
						myTask.cancel();
					}
				}
				
			} else if (whatTask.equals("LIP")) {
				// The license task has the single id "LIPB0" and is cancelled whenever it is under
				// 100 percent, whatever its status.
				ApplyPAKTask myTask = (ApplyPAKTask)taskMap.get("LIPB0");
				if (myTask != null && myTask.getPercentage() < 100) {
					myTask.cancel();
				}
			}
		}


		/**
		 *  This servlet acts as the workhorse for the client side Ajax requests.
		 *
		 *  The request has 3 parameters: Operation, JobType and ReqId.
		 *
		 *  The parameters are used in the following way:
		 *    Operation takes on the value "Start" for starting a
		 *  new task corresponding to the ReqId which was passed.
		 *
		 *  The JobType parameter designates whether the job is a disk fetch job, an OpenVMS installation job,
		 *  or an InstallLicense job.
		 *
		 *    Operation "Status" is used to obtain the status of
		 *  the task specified by ReqId.
		 *
		 *  "Cancel" operation is used to cancel outstanding requests, and
		 *  "Cleanup" invalidates the session.
		 *
		 *  The result is returned as a JSON string to the caller.
		 *
		 * @param request the object of type <code>ServletRequest</code> which
		 *        represents the Ajax request from the client
		 * @param response the object of type <code>ServletResponse</code>
		 *        which represents the servlet's answer
		 * @throws IOException if an input or output error is detected when the
		 *         servlet handles the request
		 * @throws ServletException if the request could not be
		 *         handled
		 * @see javax.servlet.http.HttpServlet
		 * @see javax.servlet.ServletRequest
		 * @see javax.servlet.ServletResponse
		 */
		protected void handleTaskRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

			// Look for the backing bean in the session. If it isn't found, nothing is written.
			HttpSession hs = request.getSession();
			OpenVMSProvisioningBean MyBackingBean = (OpenVMSProvisioningBean) hs.getAttribute("com.hp.GalteVo.OpenVMSBackingBean");

			// Use response writer to output JSON response to caller

			response.setContentType("text/html;charset=UTF-8");
			PrintWriter out = response.getWriter();
			String jsonout = null;

			// Pick up input data passed in
			String operation = request.getParameter("Operation");
			String jobType = request.getParameter("JobType");
			String reqId = request.getParameter("ReqId");
			// A missing parameter ends the request with an empty body, as does a missing bean or
			// operation name below.
			if (operation == null || jobType == null || reqId == null)
				return;
			if (MyBackingBean == null)
				return;
			
			// The operation name is reported back in the status responses.
			String OpenVMSOperation = MyBackingBean.getOpenVMSOperation();
			if (OpenVMSOperation == null)
				return;

			StringBuffer textStr = new StringBuffer();

			int percent = 0;
			int taskStatus = -1;

			// Fire up a task to retrieve or install the
			// specified disk.
			if (operation.equals("Start")) {

				// Start always reports 0 percent; progress comes from later Status requests.
				percent = 0;
				// one session's tasks are started one at a time: they share its taskMap
				synchronized (MyBackingBean) {
					taskStatus = startTask(reqId, jobType, MyBackingBean);
				}
				// Status 0 means there is no task map or the JobType is unknown, so nothing was
				// started.
				if (taskStatus != 1) {
					if (taskStatus == -1) {
						textStr.append(" ( Operation failed...)");		
					} else if (taskStatus == 4) {
						textStr.append(" ( Operation cancelled...)");				
					} else if (taskStatus == 0) {
						textStr.append(" ( Thread is null...)");	
					}
				}
				jsonout = StatusJSONResponse(reqId, taskStatus, percent, textStr.toString(), OpenVMSOperation);

			// Status request.. pick up the status of the specified 
			// task from the map and issue to client.
			} else if (operation.equals("Status")) {
				HashMap<String, Object> taskMap = MyBackingBean.getTaskMap();
				if (taskMap == null) {
					return;
				}

				if (jobType.equals("FetchDisk")) {
					DiskFetchTask myTask = (DiskFetchTask)taskMap.get(reqId);
					// An unknown ReqId gets an empty body.
					if (myTask == null) {
						return;
					}
					percent = myTask.getPercentage();
					taskStatus = myTask.getStatus();
					if (taskStatus != 1) {
						textStr.append(" ( Failed: " + myTask.getFailureReason() + "...)");
					}
					// Only a running fetch at 100 percent carries the disk list; every other case
					// is sent in the plain status form.
					if (taskStatus == 1 && percent == 100) {
						textStr.append(" ( Complete...)");
						jsonout = StatusJSONResponseDiskFetch(reqId, taskStatus, percent, textStr.toString(), myTask.getDiskOptions());
					} else {
						jsonout = StatusJSONResponse(reqId, taskStatus, percent, textStr.toString(), OpenVMSOperation);
					}
				} else if (jobType.equals("OpenVMSInstall")) {
					OpenVMSInstallationTask myTask = (OpenVMSInstallationTask)taskMap.get(reqId);
					if (myTask == null) {
						return;
					}
					percent = myTask.getPercentage();
					taskStatus = myTask.getStatus();
					if (taskStatus != 1) {
						textStr.append(" ( Failed: " + myTask.getFailureReason() + "...)");
					} else if (taskStatus == 1 && percent == 100) {
						textStr.append(" ( Complete...)");
					}
					jsonout = StatusJSONResponse(reqId, taskStatus, percent, textStr.toString(), OpenVMSOperation);
				} else if (jobType.equals("InstallLicense")) {
					ApplyPAKTask myTask = (ApplyPAKTask)taskMap.get(reqId);
					if (myTask == null) {
						return;
					}
					percent = myTask.getPercentage();
					taskStatus = myTask.getStatus();
					if (taskStatus != 1) {
						textStr.append(" ( Failed: " + myTask.getFailureReason() + "...)");
					} else if (taskStatus == 1 && percent == 100) {
						textStr.append(" ( Complete...)");
					}
					jsonout = StatusJSONResponse(reqId, taskStatus, percent, textStr.toString(), OpenVMSOperation);
				}

				// User pushed cancel button from the progress page
			} else if (operation.equals("Cancel")) {
				if (MyBackingBean == null) {
					return;
				}
                cancelTasks(jobType, MyBackingBean);
				// Cancel always replies with this message, even when no task matched.
				jsonout = CancelJSONResponse("Operation Cancelled. You may close the browser.");
				out.print(jsonout);
				out.close();
				return;

			// Clean up the session if the user is through.
			} else if (operation.equals("Cleanup")) {
			  
			  // Cleanup sends an empty reply, closing the writer before the session and its bean
			  // are invalidated.
			  out.close();
			  hs.invalidate();
			  return;
			}

			out.print(jsonout);
			out.close();
			return;
		}

		/**
		 * Status, percent and list length are sent as JSON strings. An empty list gives "Disk": []
		 * with length "0".
		 */
		public String StatusJSONResponseDiskFetch(String reqId, int status, int percent, String msg, Vector<String> diskList) {

			StringBuffer sb = new StringBuffer();

			sb.append("{\"ReqId\": ");
			sb.append("\"" + jsonEscape(reqId) + "\",");
			sb.append("\"Status\": \"" + status + "\",");
			sb.append("\"Percent\": \"" + percent + "\",");
			sb.append("\"Text\": \"" + jsonEscape(msg) + "\",");
			sb.append("\"DiskListLength\": \"" + diskList.size() + "\",");
			sb.append("\"Disk\": [");
			for (int i = 0; i < diskList.size(); i++) {
				sb.append("\"" + jsonEscape(diskList.elementAt(i)));
				// Each disk's closing quote is followed by a comma, except after the last one.
				if (i == (diskList.size() - 1)) {
					sb.append("\"");
				} else {
					sb.append("\",");
				}
			}
			sb.append("]}");

			return sb.toString();
		}

		public String StatusJSONResponse(String reqId, int status, int percent, String msg, String operation) {

			StringBuffer sb = new StringBuffer();

			sb.append("{\"ReqId\": ");
			sb.append("\"" + jsonEscape(reqId) + "\",");
			sb.append("\"Status\": \"" + status + "\",");
			sb.append("\"Operation\": \"" + jsonEscape(operation) + "\",");
			sb.append("\"Percent\": \"" + percent + "\",");
			sb.append("\"Text\": \"" + jsonEscape(msg) + "\"}");

			return sb.toString();
		}

		public String CancelJSONResponse(String msg) {

			StringBuffer sb = new StringBuffer();

			sb.append("{\"Msg\": ");
			sb.append("\"" + jsonEscape(msg) + "\"}");

			return sb.toString();
		}

		/**
		 * Escapes a value for use inside a JSON string that is sent as an HTML response. A null
		 * value becomes the text null.
		 */
		static String jsonEscape(String value) {
			String s = String.valueOf(value);
			StringBuilder sb = new StringBuilder(s.length());
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\'' || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			return sb.toString();
		}
}
