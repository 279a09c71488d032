/*
 * Serves one text line chosen from a fixed array, wrapped in a small JSON-style string. GET and
 * POST both go to handleRequest. handleRequest reads the session's OpenVMSProvisioningBean,
 * creates the shared Random on first use, and answers only when the ReqType parameter contains
 * "OpenVMSBlurb". blurbJSONResponse picks the index. The first call for a session with a bean
 * always gets entry 0 and records that in the bean through setMyBlurbIndex(1). Later calls draw at
 * random from the remaining entries, and requests without a bean draw from the whole array. The
 * chosen text is placed in the "bladesFact" field of the response.
 */
package galtevo;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class OpenVMSBlurbServlet
 */
public class OpenVMSBlurbServlet extends HttpServlet implements Servlet {
	static final long serialVersionUID = 1L;

	/**
	 * Shared by all requests to this servlet instance. handleRequest sets it on the first request,
	 * before it calls blurbJSONResponse.
	 */
	private Random random = null;
	
	//define a set of blurbs for the intro page
	private String[] blurbText = {
			"It should be little wonder that OpenVMS is the operating environment preferred by thousands of businesses and government agencies that insist on fail-safe security measures: successful hacking is virtually unheard of.", 
		"The OpenVMS operating environment carries a well deserved reputation for managing large volumes of information instantly, reliably, and securely-and it will exceed your expectations every day, year after year.",
		"OpenVMS supports thousands of major hospitals, some of the world's largest manufacturers, major futures and derivatives exchanges, electronic gaming enterprises, and financial services firms-where business continuity is mandatory.",
		"OpenVMS remains the environment of choice for the billing systems of major telecommunications providers, which require scaling to millions of users.",
		"OpenVMS is deployed in many of the world's government operations; where security, data integrity, and availability simply cannot be compromised.",	
		"The combination of OpenVMS and HP Integrity servers offers your business an adaptive infrastructure that can dynamically respond to your business needs.",
		"Integrity servers give you flexible capacity to adjust in real time for all workloads, secured availability to support and protect your continuous business operations, and simplified management to increase productivity and resource utilization.",
		"OpenVMS provides a broad range of features: high availability, virtually impenetrable security, scalability to millions of users, and rich virtualization attributes.",
		"OpenVMS on Integrity servers delivers simplicity, agility, and value-the benefits of what HP calls an Adaptive Enterprise-along with a consistently high return on your IT investment.",
		"OpenVMS delivers up to 100% system-wide application and data availability.",	
		"OpenVMS in disaster-tolerant configurations on HP Integrity servers can prevent even the briefest system interruptions.",
		"Clustering-which HP OpenVMS pioneered-enables interruption-free maintenance and upgrades, even when you add new servers to the cluster.",
		"Applications on OpenVMS clusters are known to run for years without any applications interruption whatsoever; even through scheduled maintenance and upgrades.",
		"Building the most stringent security features into OpenVMS has always been a priority-but that won't interfere with your authorized users, including mobile employees, suppliers, partners, and customers. OpenVMS continues to boast the best Computer Emergency Response Team (CERT) advisory score of any general-purpose commercial operating system today, and it meets the strict, mandatory technical security requirements under the Health Insurance Portability and Accountability Act (HIPAA), as well as U.S. Federal C2 standards.",
		"With the leading virtualization solutions and utility pricing options of OpenVMS on HP Integrity servers, you experience greater operational efficiencies with lower operating costs-because you pay only for what you need.",
		"For years, OpenVMS has delivered dynamic virtualization components-including clustering, hard partitioning, soft partitioning, and workload management-to improve CPU utilization, assist IT consolidation, reduce operational complexity, and lower management overhead. In addition to Pay per use, these virtualization enhancements include Instant Capacity (iCAP) and Temporary Instant Capacity (TiCAP).",
		"The Virtual Server Environment (VSE) for Integrity servers delivers the necessary resources to your most critical applications during peak times by creating virtual servers that automatically re-size based on pre-assigned service-level agreements.",
		"Your existing applications and data will be utilized even more quickly and efficiently because of the comprehensive support of Web services that OpenVMS provides.",
		"Simplified management tools for OpenVMS and HP Integrity servers allow you to implement commands and utilities across any part of your system to keep it running smoothly.",
		"With HP OpenVMS on HP Integrity servers and HP Integrity Essentials Global Workload Manager (gWLM), you can dynamically monitor and provision your installed CPUs to satisfy workload demands-and even the most exacting service-level agreements (SLAs).",
		"Enhanced virtualization management available with OpenVMS mean that you don't need to purchase additional CPUs for times of peak use. That, in turn, decreases data center space, power and cooling expenses, and hardware maintenance.",
		"OpenVMS is integrated into both HP Systems Insight Manager (HP SIM) and HP OpenView management software, providing your administrators with extensive knowledge of the entire computing environment.",
		"HP OpenVMS Foundation Operating Environment (FOE): an Internet-ready, feature-rich offering with leading price/performance.",
		"HP OpenVMS Enterprise Operating Environment (EOE): enhanced manageability functions, single-system availability, and performance.",
		"HP OpenVMS Mission Critical Operating Environment (MCOE): the highest levels of multi-system availability and workload management.",
		"HP Integrity servers and AlphaServer systems easily co-exist in the same environment because OpenVMS fully supports both hardware platforms in mixed-architecture clusters.",
		"Integrated with the OpenVMS environment, HP StorageWorks-the industry-leading portfolio of network storage solutions-further supports your adaptive infrastructure reliably, flexibly, and completely.",
		"More than 1,000 applications are currently available on OpenVMS on HP Integrity servers-and the numbers are continuously growing.",
		"HP offers a full range of streamlined and comprehensive training courses, including OpenVMS Boot Camp, the HP Certified Professional Program, and the OpenVMS training curriculum.",
		"Many of the world's most successful businesses in the most competitive industries trust and depend on OpenVMS and HP Integrity servers every day-and so can you.",
		"With its combination of price/performance leadership, low TCO, scalability, high availability, and rock-solid security, OpenVMS is hard to beat. After all, that's what OpenVMS and Integrity servers have built their reputation on: exceeding your expectations.",
		"For more information about how HP OpenVMS on Integrity servers can enable your Adaptive Enterprise, please contact your local HP sales representative or authorized HP partner, or visit our Web site at: www.hp.com/go/openvms",
		"The HP c-Class BladeSystem was designed from the ground up to deliver the future of scalable infrastructure design today; a clean slate design and significant leap forward.",
		"The HP BladeSystem c-Class portfolio takes advantage of the best technologies across HP and brings them together to fundamentally improve how customers buy, manage and use their computing resources.",
		"The HP c-Class BladeSystem is much more than a simple tweak of an existing offering, which is what IBM offers.",
		"HP BladeSystem c-Class infrastructure offers flexibility and scalability, requires no compromise.",
		"HP BladeSystem c-Class is revolutionary; a breakthrough in blade architecture to meet the requirements of the next-generation datacenter.",
		"Did you know HP BladeSystem c7000 Enclosure Mid-plane Bandwidth is 5 Tb/s?",
		"HP BladeSystem goes beyond just Blade servers, by integrating server, storage, networking and power management into a single solution that can be managed as a unified environment.",	
		"With Onboard Administrator enclosure management, iLO server management and HP Insight Control you can manage your servers and enclosures locally and remotely and take complete control regardless of the state of the server operating system.",
		"HP Insight Control (aka HP System Insight Manager) gives you the power to automate standard processes freeing up your valuable IT resource to deliver business improvements rather than IT maintenance.",
		"Going beyond just virtual servers, HP BladeSystem allows you to virtualize your network, your storage and your power infrastructure so that resources can be dynamically allocated based on server workloads.",
		"HP Insight Control gives you the power to migrate from an old server to a new HP BladeSystem server, move a virtual machine from one physical server to another or deploy a new operating system in minutes rather than hours or days.",
		"Did you know HP BladeSystem c7000 Enclosure has Flexible Interconnect Bays with data transfer rate of 20Gb/s on 8 Bays and 40Gb/s on 4 Bays?",
		"Did you know HP BladeSystem c7000 Enclosure has a LCD display for easy diagnosis?",
		"The HP BladeSystem c7000 Enclosure is designed to tackle the toughest problems facing today's IT infrastructures: cost, time, energy and change.",
		"The HP BladeSystem c7000 Enclosure includes flexibility, scalability and support for future technologies to help your business take full advantage of new things to come.",
		"HP delivers unmatched capabilities with the BL460c and BL480c server blades.",	
		"Did you know you can add as many as EIGHT HP BL480c server blades per enclosure?",
		"Did you know the maximum memory in HP BL480c server blade can be up to 48GB/12DIMMs?",
		"Did you know there are 4 hot-plug internal storage drives on HP BL480c server?",
		"Did you know the HP BL480c server has RAID 0/1/5 controller with battery backed cache option?",
		"Did you know you can add as many as 16 NICs on HP BL480c server?",
		"HP BladeSystem offers investment protection without sacrificing innovation.",
		"It takes advantage of the best technologies across HP; innovations that make everything from NonStop servers to HP printers the best in the industry, and brings them together to fundamentally improve how customers buy, manage and use their computing resources.",
		"The benefits of HP BladeSystem c-Class are compelling: reduce acquisition costs by up to 41%, datacenter facilities costs by up to 60%, and initial system set-up time savings by 96%. And to top it off, datacenters will be able to achieve a 200 to one device to administrator ratio. We have already received customer validation that we made the right decision."
	};
	
	/**
	 * Field initializers run in source order, so blurbText is already assigned when its length is
	 * read here.
	 */
	private int blurbLength = blurbText.length;
       
    /**
     * Picks an index, then builds the reply string. With a bean whose index is 0, it returns entry
     * 0 and sets the index to 1, so every later call for that session takes the random branch.
     * nextInt(blurbLength - 1) yields 0 to blurbLength - 2, and adding 1 gives 1 to blurbLength -
     * 1. For example, with 10 entries, nextInt(9) gives 0–8, so i is 1–9 and entry 0 is not
     * repeated in that session. Without a bean, nextInt(blurbLength) can return any index,
     * including 0.
     */
    public String blurbJSONResponse(OpenVMSProvisioningBean MyBackingBean) {

    	// the first blurb is shown once per session, later ones are random
    	int i;
    	if (MyBackingBean != null) {
    		// A stored index of 0 means this session has not yet been shown the first entry.
    		if (MyBackingBean.getMyBlurbIndex() == 0) {
    			i = 0;
    			MyBackingBean.setMyBlurbIndex(1);	
    		} else {
    			// The bean's stored index is only used as a "first entry shown" marker; its value
    			// does not choose the later entry.
    			i = 1 + random.nextInt(blurbLength - 1);
    		}
    	} else {
    		i = random.nextInt(blurbLength);
    	}
            
    	// Produces {"responseId": "SST","bladesFact": "<text>"}, with the chosen entry placed
    	// between the quotes exactly as written in the array.
    	String ssResponse = new String();
        ssResponse+= "{\"responseId\": ";
    	ssResponse+= "\"SST\",";
    	
    	ssResponse+= "\"bladesFact\": \"";
    	ssResponse +=  blurbText[i] ;	
    	ssResponse+= "\"}";
    	
    	return ssResponse;
    }
    
    
       /**
		 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
		 *      response)
		 */
	protected void doGet(HttpServletRequest request,
				HttpServletResponse response) throws ServletException, IOException {
			// Delegates to handleRequest, so GET and POST behave the same.
			handleRequest(request, response);
		}
	
	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
    protected void doPost(HttpServletRequest request,
    		HttpServletResponse response) throws ServletException, IOException {
    	// Same handling as doGet.
    	handleRequest(request, response);    	   

    }
	
    protected void handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		
    	//get the backing bean from the session
		OpenVMSProvisioningBean MyBackingBean = (OpenVMSProvisioningBean) request.
			getSession().getAttribute("com.hp.GalteVo.OpenVMSBackingBean");
    	   
		// The Random is created on the first request and then reused by later ones.
		if (random == null)
			random = new Random();
		

		// The reply body is written with a text/html content type.
		response.setContentType("text/html");
		
		PrintWriter out = response.getWriter();
		String reqId = request.getParameter("ReqType");
		String jsonout = null;
		
		// Without a ReqType parameter, the method returns before writing anything, and the reply
		// body is empty.
		if (reqId == null)
			return;
    	
		//get a blurb
		if (reqId.indexOf("OpenVMSBlurb") != -1)
			jsonout = blurbJSONResponse(MyBackingBean);
	
		// PrintWriter.print with a null String writes the text "null", which is what a
		// non-matching ReqType receives.
		out.print(jsonout);
		// Closing the writer ends the reply body.
		out.close();

	}

}
