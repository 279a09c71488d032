package galtevo;

import static galtevo.Provisioning.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.Test;

import galtevo.Provisioning.Browser;

/** Registering licence PAKs on a blade's running OpenVMS, and the TCP/IP login. */
public class LicenseTest {

	static final String BLADE = "127.0.0.4"; // runs OpenVMS from DKA100, whose SYSTEM password is I64SYSTEM

	/** Sends the procedure a line at a time, as the licence login page does; returns the last answer. */
	static String validate(Browser browser, String procedure) throws Exception {
		// Each line is one request, and PAKCommandEnd is true only on the last. For three lines,
		// three requests are sent, and only the third answer is returned.
		String[] lines = procedure.split("\n");
		String answer = null;
		for (int i = 0; i < lines.length; i++)
			answer = browser.get("OpenVMSUIHelper?ReqType=ValidatePAKCommand&PAKCommand=" + URLEncoder.encode(lines[i], "UTF-8")
					+ "&PAKCommandEnd=" + (i == lines.length - 1));
		return answer;
	}

	static String register(String procedure, String consolePassword) throws Exception {
		return register(BLADE, procedure, consolePassword);
	}

	static String register(String blade, String procedure, String consolePassword) throws Exception {
		Browser browser = new Browser();
		assertTrue(browser.startPage("License", "InfoServer", blade).contains("Register licence PAKs"));
		// The whole procedure must pass validation before the login form is posted.
		assertEquals("true", field(validate(browser, procedure), "Status"));
		String page = browser.post("PageHandlerServlet", Provisioning.form("unameMPLogin", "Admin", "pwordMPLogin", "Admin",
				"unameConsoleLogin", "SYSTEM", "pwordConsoleLogin", consolePassword));
		assertTrue(page.contains("Licence registration progress"));
		return browser.runTask("InstallLicense", "LIPB0");
	}

	@Test
	public void twoPAKsAreRegistered() throws Exception {
		// Lines ending in '-' continue the command, and '!' starts a comment; the stub joins the
		// continuations into one LICENSE REGISTER.
		String status = register("$ SET NOON\n$ ! two PAKs\n$ LICENSE REGISTER DVNETEND -\n/ISSUER=HP -\n/AUTHORIZATION=USA-1 -\n"
				+ "/PRODUCER=DEC /UNITS=0 -\n/CHECKSUM=2-ABCD-EFGH\n"
				+ "$ LICENSE REGISTER OPENVMS-I64-FOE /ISSUER=HP /AUTHORIZATION=USA-2 /PRODUCER=HP /CHECKSUM=2-IJKL", "I64SYSTEM");
		assertEquals(status, "1", field(status, "Status"));
		assertEquals(status, "100", field(status, "Percent"));
	}

	@Test
	public void aPAKRegisteredAgainFailsWithTheReason() throws Exception {
		String pak = "$ LICENSE REGISTER C /ISSUER=HP /AUTHORIZATION=USA-3 /PRODUCER=HP /CHECKSUM=2-MNOP";
		assertEquals("100", field(register(pak, "I64SYSTEM"), "Percent"));
		// The same product and authorization a second time: the licence kept from the first call
		// makes this one fail.
		String status = register(pak, "I64SYSTEM");
		assertEquals(status, "-1", field(status, "Status"));
		assertTrue(status, field(status, "Text").contains("C with authorization USA-3 is already registered"));
	}

	@Test
	public void aWrongConsolePasswordFails() throws Exception {
		// a blade whose console nobody has logged in to yet
		String status = register("127.0.0.5", "$ LICENSE REGISTER D /ISSUER=HP /AUTHORIZATION=USA-4 /PRODUCER=HP /CHECKSUM=2-QRST", "wrong");
		assertEquals(status, "-1", field(status, "Status"));
		assertTrue(status, field(status, "Text").contains("Invalid OpenVMS console username/password."));
	}

	@Test
	public void thePAKProcedureIsCheckedLineByLine() throws Exception {
		Browser browser = new Browser();
		browser.startPage("License", "InfoServer", BLADE);
		assertEquals("$ DELETE *.*;* does not seem to be a valid line in PAK command procedure !!!",
				field(validate(browser, "$ SET NOON\n$ DELETE *.*;*"), "errMsg"));
		assertEquals("/ISSUER=HP /FOO=1 does not seem to be a valid line in PAK command procedure !!!",
				field(validate(browser, "$ LICENSE REGISTER A -\n/ISSUER=HP /FOO=1"), "errMsg"));
		assertEquals("true", field(validate(browser, "$! comment\n$ LICENSE REGISTER A /ISSUER=HP /CHECKSUM=1"), "Status"));
		assertEquals("$ \\u003cb\\u003eSHOW does not seem to be a valid line in PAK command procedure !!!",
				field(validate(browser, "$ <b>SHOW"), "errMsg"));
	}

	@Test
	public void theTcpipChoiceOpensTheTcpipLogin() throws Exception {
		Browser browser = new Browser();
		assertTrue(browser.startPage("Tcpip", "InfoServer", BLADE).contains("Configure TCP/IP"));
		// Provisioning's copy of System.out writes under this same lock.
		synchronized (Provisioning.serverOutput) {
			assertTrue(Provisioning.serverOutput.toString().contains("Restoring TCP Configuration"));
		}
		// This login answers with no body and no redirect; the operation is read from the session
		// afterwards.
		assertEquals("", browser.post("PageHandlerServlet", Provisioning.form("unameMPLogin", "Admin", "pwordMPLogin", "Admin",
				"unameConsoleLogin", "SYSTEM", "pwordConsoleLogin", "I64SYSTEM")));
		assertNull(browser.location);
		assertEquals("CONFIG_TCPIP", field(browser.get("OpenVMSUIHelper?ReqType=OpenVMSLicenseLogin"), "Operation"));
	}
}
