package galtevo;

import static galtevo.Provisioning.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.Test;

import galtevo.Provisioning.Browser;

/** Installing OpenVMS on a chosen disk, from the start page to the progress page. */
public class InstallTest {

	static final String BLADE = "127.0.0.6";

	/** Fetches the blade's disks over InfoServer and submits the chosen disk and SCS values. */
	static Browser chooseDisk(String operation, String media, String blade, String disk) throws Exception {
		Browser browser = new Browser();
		browser.startPage(operation, media, blade);
		// Only InfoServer sends a service name; with null, mpLogin leaves out the boot server
		// fields.
		browser.mpLogin(1, "Admin", media.equals("InfoServer") ? "BLADESYS" : null);
		String status = browser.runTask("FetchDisk", "CDPB0");
		assertEquals(status, "100", field(status, "Percent"));
		String page = browser.post("PageHandlerServlet", Provisioning.form("Disk0", disk, "scsName0", "NODE6", "scsSystemId0", "1006"));
		assertTrue(page.contains("OpenVMS installation progress"));
		// startPage names each MP "blade" plus its address, so this finds the chosen blade on the
		// progress page.
		assertTrue(browser.get("OpenVMSUIHelper?ReqType=OpenVMSInstallProgress").contains("\"Name\": \"blade" + blade + "\""));
		return browser;
	}

	@Test
	public void installOnDKA0BootsTheNewSystem() throws Exception {
		Browser browser = chooseDisk("Install", "InfoServer", BLADE, "DKA0");
		String status = browser.runTask("OpenVMSInstall", "IPPB0");
		assertEquals(status, "1", field(status, "Status"));
		assertEquals(status, "100", field(status, "Percent"));
		// the blade was reset; when its boot manager has counted down it runs the new system,
		// whose SYSTEM password is the one the installation gave
		Thread.sleep(65000);
		status = LicenseTest.register(BLADE, "$ LICENSE REGISTER NEWSYS /ISSUER=HP /AUTHORIZATION=NEW-1 /PRODUCER=HP /CHECKSUM=1-A",
				"<SYSTEM_PASSWORD>");
		assertEquals(status, "100", field(status, "Percent"));
	}

	@Test
	public void aCancelledInstallEndsItsTask() throws Exception {
		Browser browser = chooseDisk("Install", "InfoServer", BLADE, "DKA0");
		// Started without runTask so the test can cancel while it runs; Start answers Status 1 at
		// once.
		String status = browser.get("OpenVMSTaskServlet?Operation=Start&JobType=OpenVMSInstall&ReqId=IPPB0");
		assertEquals("1", field(status, "Status"));
		Thread.sleep(10000);
		// The cancel request names its job OIP, not OpenVMSInstall.
		assertTrue(browser.get("OpenVMSTaskServlet?Operation=Cancel&JobType=OIP&ReqId=OIP").contains("Operation Cancelled."));
		// cancelled (4) until the client has left the MP, then ended
		for (int i = 0; i < 30 && !"-1".equals(field(status, "Status")); i++) {
			Thread.sleep(2000);
			status = browser.get("OpenVMSTaskServlet?Operation=Status&JobType=OpenVMSInstall&ReqId=IPPB0");
		}
		// After at most 30 polls two seconds apart, about a minute, the task must have ended with
		// -1 and the cancel text.
		assertEquals(status, "-1", field(status, "Status"));
		assertTrue(status, field(status, "Text").contains("Operation cancelled..."));
	}

	@Test
	public void scsSystemIdsOutsideOneTo65535AreRefused() throws Exception {
		Browser browser = new Browser();
		browser.startPage("Install", "InfoServer", BLADE);
		// Only scsSystemId0 carries the value tried; an empty scsSystemId1 is sent too.
		String query = "OpenVMSUIHelper?ReqType=ValidateSCSSystemId&scsSystemId1=&scsSystemId0=";
		assertEquals("true", field(browser.get(query + "65535"), "Status"));
		for (String id : new String[] { "0", "65536" })
			assertEquals("Invalid SCS System Id: " + id + " is not between 1 and 65535.", field(browser.get(query + id), "errMsg"));
		assertEquals("Invalid SCS System Id: node is not valid number between 1 and 65535.", field(browser.get(query + "node"), "errMsg"));
		assertEquals("Invalid SCS System Id: \\u003cb\\u003e1 is not valid number between 1 and 65535.",
				field(browser.get(query + URLEncoder.encode("<b>1", "UTF-8")), "errMsg"));
	}

	@Test
	public void cleanupEndsTheSession() throws Exception {
		Browser browser = new Browser();
		browser.startPage("Install", "InfoServer", BLADE);
		assertTrue(browser.get("OpenVMSUIHelper?ReqType=MPLogin").contains("INSTALL_OPENVMS"));
		browser.get("OpenVMSTaskServlet?Operation=Cleanup&JobType=Cleanup&ReqId=Cleanup");
		// After Cleanup, the request that named INSTALL_OPENVMS above answers with an empty body.
		assertEquals("", browser.get("OpenVMSUIHelper?ReqType=MPLogin"));
	}
}
