package galtevo;

import static galtevo.Provisioning.field;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import galtevo.Provisioning.Browser;

/** Upgrading the OpenVMS on a chosen disk. */
public class UpgradeTest {

	@Test
	public void upgradeOfDKA100OverVMedia() throws Exception {
		// DKA100 holds V8.3, older than the stub's V8.3-1H1 media, so the upgrade goes ahead.
		Browser browser = InstallTest.chooseDisk("Upgrade", "vMedia", "127.0.0.7", "DKA100");
		String status = browser.runTask("OpenVMSInstall", "IPPB0");
		assertEquals(status, "1", field(status, "Status"));
		assertEquals(status, "100", field(status, "Percent"));
	}

	@Test
	public void upgradeOfABlankDiskFindsNoOpenVMS() throws Exception {
		Browser browser = InstallTest.chooseDisk("Upgrade", "InfoServer", "127.0.0.8", "DKA0");
		String status = browser.runTask("OpenVMSInstall", "IPPB0");
		// DKA0 starts without OpenVMS, so the installer stops at the target disk.
		assertEquals(status, "-1", field(status, "Status"));
		assertEquals(" ( Failed: OpenVMS installation not found....)", field(status, "Text"));
	}
}
