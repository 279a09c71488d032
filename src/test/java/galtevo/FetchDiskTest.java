package galtevo;

import static galtevo.Provisioning.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import galtevo.Provisioning.Browser;

/** From the start page to the disks of each blade, over InfoServer LAN boot and over vMedia. */
public class FetchDiskTest {

	@Test
	public void startPageLeadsToTheMPLogin() throws Exception {
		Browser browser = new Browser();
		String page = browser.startPage("Upgrade", "vMedia", "127.0.0.1");
		assertTrue(page.contains("Log in to the MPs"));
		String login = browser.get("OpenVMSUIHelper?ReqType=MPLogin");
		// Upgrade from the start page arrives here as UPGRADE_OPENVMS, and IP and Media echo the
		// start page's form.
		assertEquals("UPGRADE_OPENVMS", field(login, "Operation"));
		assertEquals("127.0.0.1", field(login, "IP"));
		assertEquals("vMedia", field(login, "Media"));
	}

	@Test
	public void disksAreFetchedOverInfoServerLanBoot() throws Exception {
		Browser browser = new Browser();
		browser.startPage("Install", "InfoServer", "127.0.0.1");
		assertTrue(browser.mpLogin(1, "Admin", "BLADESYS").contains("Choose the install disk"));
		String status = browser.runTask("FetchDisk", "CDPB0");
		// Matched as raw text because field() reads only one quoted value; DKA0 and DKA100 are the
		// two disks every stub blade starts with.
		assertTrue(status, status.contains("\"Status\": \"1\",\"Percent\": \"100\""));
		assertTrue(status, status.contains("\"Disk\": [\"DKA0\",\"DKA100\"]"));
	}

	@Test
	public void disksAreFetchedOverVMediaFromTwoBladesAtOnce() throws Exception {
		final Browser browser = new Browser();
		browser.startPage("Install", "vMedia", "127.0.0.2", "127.0.0.3");
		browser.mpLogin(2, "Admin", null);
		final String[] second = new String[1];
		// The second fetch runs on another thread of the same session, so the two overlap. An
		// exception is kept as text, so the assertion shows it instead of losing it on that
		// thread.
		Thread other = new Thread(() -> {
			try {
				second[0] = browser.runTask("FetchDisk", "CDPB1");
			} catch (Exception e) {
				second[0] = e.toString();
			}
		});
		other.start();
		String first = browser.runTask("FetchDisk", "CDPB0");
		other.join();
		for (String status : new String[] { first, second[0] })
			assertTrue(status, status.contains("\"Percent\": \"100\"") && status.contains("\"Disk\": [\"DKA0\",\"DKA100\"]"));
	}

	/** Fetches the disks of one blade, a fetch that fails; returns the failure text. */
	static String failedFetch(String media, String mpPassword, String service) throws Exception {
		Browser browser = new Browser();
		browser.startPage("Install", media, "127.0.0.1");
		browser.mpLogin(1, mpPassword, service);
		String status = browser.runTask("FetchDisk", "CDPB0");
		assertEquals(status, "-1", field(status, "Status"));
		return field(status, "Text");
	}

	@Test
	public void aWrongMPPasswordFailsTheFetch() throws Exception {
		// The stub MPs accept only Admin/Admin.
		assertTrue(failedFetch("vMedia", "wrong", null).contains("Invalid MP uname/pword"));
	}

	@Test
	public void aServiceTheInfoServerDoesNotServeFailsTheFetch() throws Exception {
		assertTrue(failedFetch("InfoServer", "Admin", "NOSUCHSVC").contains("Info service not found."));
	}

	@Test(timeout = 60000)
	public void aFetchEndsWhenTheMPKeepsTheLineOpenAfterAFailedLogin() throws Exception {
		// Browser is not used here, so Provisioning.start, which also creates this folder, may not
		// have run.
		new File(Provisioning.LOG_FOLDER).mkdirs();
		try (ServerSocket mp = new ServerSocket(23, 1, InetAddress.getByName("127.0.0.9"))) {
			Thread prompts = new Thread(() -> {
				try (Socket line = mp.accept()) {
					InputStream in = line.getInputStream();
					OutputStream out = line.getOutputStream();
					byte[] buf = new byte[256];
					do {
						out.write("MP login: ".getBytes());
					} while (in.read(buf) != -1);
				} catch (Exception e) {
				}
			});
			prompts.start();
			DiskFetchTask task = new DiskFetchTask("CDPB0", 1000, "127.0.0.9", "Admin", "wrong", "1");
			task.start();
			// Status 1 means running; any other value ends the wait.
			while (task.getStatus() == 1)
				Thread.sleep(500);
			assertEquals("Invalid MP uname/pword", task.getFailureReason());
		}
	}

	@Test
	public void eachSessionIsShownTheFirstBlurbFirst() throws Exception {
		for (int i = 0; i < 2; i++) {
			Browser browser = new Browser();
			browser.startPage("Install", "InfoServer", "127.0.0.1");
			String blurb = field(browser.get("OpenVMSBlurbServlet?ReqType=OpenVMSBlurb"), "bladesFact");
			assertTrue(blurb, blurb.startsWith("It should be little wonder"));
		}
	}

	@Test
	public void anInfoServerNameThatDoesNotResolveIsRefused() throws Exception {
		Browser browser = new Browser();
		browser.startPage("Install", "InfoServer", "127.0.0.1");
		// Names under .invalid never resolve, so the check must answer false.
		assertEquals("false", field(browser.get("OpenVMSUIHelper?ReqType=ValidateBootPIP&IP=no-such-infoserver.invalid"), "Status"));
	}

	@Test
	public void pageHandlerSendsNothingOnForAPageItDoesNotKnow() throws Exception {
		Browser browser = new Browser();
		browser.startPage("License", "InfoServer", "127.0.0.1");
		browser.get("jsp/LicenseInstallProgress.jsp");
		// With the licence progress page last, an empty post gives an empty body and no redirect.
		assertEquals("", browser.post("PageHandlerServlet", ""));
		assertNull(browser.location);
	}
}
