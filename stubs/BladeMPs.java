/*
 * Stand-in for the management processors (MPs) of eight HP Integrity blades: a plain program that
 * lets OpenVMSMPClient run here, not the HP firmware. Each blade listens for telnet on its own
 * loopback address, 127.0.0.1 to 127.0.0.8, port 23, and keeps its state (console, disks, boot
 * options) for as long as this program runs. It answers what OpenVMSMPClient expects of an MP, its
 * blade's console (boot manager, EFI shell), the InfoServer LAN boot, the OpenVMS installer and a
 * running OpenVMS system, as shared/mp-dialog.md lays out.
 *
 * Start (as root, for port 23): java stubs/BladeMPs.java
 * MP login: Admin / Admin. SYSTEM password of the OpenVMS on DKA100: I64SYSTEM.
 */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BladeMPs {

	static final int BLADES = 8;
	static final String MEDIA_VERSION = "V8.3-1H1"; // installer media: vMedia DVD and InfoServer service
	static final String SERVICE = "BLADESYS";
	static final String MENU_PROMPT = "Enter CHOICE or ? for help: (1/2/3/4/5/6/7/8/9/?) ";
	static final int BOOT_COUNTDOWN = 60; // seconds
	static final int PROGRESS_STEP = 6; // seconds between two progress pieces
	static final int LATENCY = 200; // ms before the MP answers, as over a network
	static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

	public static void main(String[] args) throws IOException {
		for (int i = 1; i <= BLADES; i++) {
			final Blade blade = new Blade(i);
			final ServerSocket server = new ServerSocket(23, 8, InetAddress.getByName("127.0.0." + i));
			Thread t = new Thread(() -> {
				while (true) {
					try {
						Socket s = server.accept();
						new Thread(() -> new Session(blade, s).run()).start();
					} catch (IOException e) {
						return;
					}
				}
			});
			t.start();
		}
		System.out.println("MPs of " + BLADES + " blades listening on 127.0.0.1 to 127.0.0." + BLADES + ", port 23");
	}

	/** A disk of a blade and the OpenVMS system it holds, if any. */
	static class Disk {
		final String name;
		String label;
		String version; // null: no OpenVMS on it
		String scsNode, scsSystemId, systemPassword;
		final TreeSet<String> licences = new TreeSet<>();
		final Map<String, List<String>> files = new LinkedHashMap<>();

		Disk(String name) {
			this.name = name;
		}
	}

	/** One blade: its console, disks and boot options. */
	static class Blade {
		final int number;
		final Map<String, Disk> disks = new LinkedHashMap<>();
		final List<String> bootOptions = new ArrayList<>();
		final Map<String, String> profiles = new LinkedHashMap<>(); // dbprofile name -> server IP
		final StringBuilder consoleLog = new StringBuilder();
		final List<Session> attached = new ArrayList<>();
		final StringBuilder line = new StringBuilder();
		String mode, bootDevice;
		Disk system; // the disk OpenVMS runs from, or the installer's target
		String step, username, password, label, scsNode, scsSystemId;
		List<String> createLines;
		String createFile;
		boolean install;
		int generation, percent;

		Blade(int number) {
			this.number = number;
			disks.put("DKA0", new Disk("DKA0"));
			Disk sys = new Disk("DKA100");
			sys.label = "I64SYS";
			sys.version = "V8.3";
			sys.scsNode = "BLADE" + number;
			sys.scsSystemId = Integer.toString(1024 + number);
			sys.systemPassword = "I64SYSTEM";
			disks.put(sys.name, sys);
			bootOptions.add("OpenVMS on DKA100:");
			bootOptions.add("EFI Shell [Built-in]");
			system = sys;
			mode = "VMS";
		}

		synchronized void print(String text) {
			consoleLog.append(text);
			for (Session s : new ArrayList<>(attached))
				s.write(text);
		}

		synchronized void reset() {
			generation++;
			line.setLength(0);
			print("\r\n\r\nEFI Boot Manager ver 1.10 [14.62]\r\n\r\nPlease select a boot option\r\n\r\n");
			for (String option : bootOptions)
				print("    " + option + "\r\n");
			print("    Boot Option Maintenance Menu\r\n\r\nBoot entry selection will boot in " + BOOT_COUNTDOWN + " seconds\r\n");
			mode = "BOOTMGR";
			final int gen = generation;
			timer.schedule(() -> {
				synchronized (this) {
					if (gen == generation && mode.equals("BOOTMGR"))
						bootFirstOption();
				}
			}, BOOT_COUNTDOWN, TimeUnit.SECONDS);
		}

		void bootFirstOption() {
			for (String option : bootOptions) {
				if (option.startsWith("EFI Shell")) {
					shell();
					return;
				}
				Disk d = disks.get(option.substring("OpenVMS on ".length(), option.length() - 1));
				print("Loading.: " + option + "\r\n");
				if (d != null && d.version != null) {
					system = d;
					print("\r\n    HP OpenVMS Industry Standard 64 Operating System, Version " + d.version + "\r\n"
							+ "%STDRV-I-STARTUP, OpenVMS startup begun\r\n");
					mode = "VMS";
					return;
				}
				print("Load of " + option + " failed: Not Found\r\n");
			}
		}

		void shell() {
			print("\r\nEFI Shell version 1.10 [14.62]\r\n\r\nShell> ");
			mode = "SHELL";
		}

		void bootInstaller(String device) {
			bootDevice = device;
			print("\r\n    HP OpenVMS Industry Standard 64 Operating System, Version " + MEDIA_VERSION + "\r\n"
					+ "    Installing required known files...\r\n    Configuring devices...\r\n");
			installerMenu();
		}

		void installerMenu() {
			print("\r\n    Please choose one of the following:\r\n\r\n"
					+ "        1)  Upgrade, install or reconfigure OpenVMS I64 " + MEDIA_VERSION + "\r\n"
					+ "        8)  Execute DCL commands and procedures\r\n"
					+ "        9)  Shut down this system\r\n\r\n" + MENU_PROMPT);
			mode = "MENU";
		}

		/** A byte the MP hands to the console. */
		synchronized void input(int c) {
			if (mode.equals("BOOTMGR")) {
				if (c == 's' || c == 'S')
					shell();
				else if (c == '\r')
					print("\r\nEFI Boot Manager\r\nBoot entry selection will boot in " + BOOT_COUNTDOWN + " seconds\r\n");
			} else if (mode.equals("REBOOT")) {
				reset();
			} else if (mode.equals("CREATE") && c == 0x1A) {
				system.files.put(createFile, createLines);
				print("*EXIT*\r\n$ ");
				mode = "DCL";
			} else if (c == '\r') {
				String text = line.toString().trim();
				line.setLength(0);
				print("\r\n");
				command(text);
			} else if (c != '\n' && c >= ' ') {
				line.append((char) c);
			}
		}

		void command(String text) {
			String upper = text.toUpperCase();
			switch (mode) {
			case "SHELL":
				shellCommand(text);
				break;
			case "FUNCTION":
				if (text.equals("3")) {
					print("  1 - Find services using DECnet\r\n  2 - Find services using TCP/IP\r\n\r\nEnter an Option ID value: ");
					mode = "OPTION";
				} else
					print("Enter a function ID value: ");
				break;
			case "OPTION":
				if (text.equals("2")) {
					print("Enter a Known Service Name: ");
					mode = "SERVICE";
				} else
					print("Enter an Option ID value: ");
				break;
			case "SERVICE":
				if (upper.equals(SERVICE))
					bootInstaller("DAD1");
				else
					print("%INFOSRVR-W-NOSERVICE, service " + upper + " is not offered\r\nEnter a Known Service Name: ");
				break;
			case "MENU":
				if (text.equals("1")) {
					step = "INITIALIZE";
					ask();
				} else if (text.equals("8")) {
					print("\r\nWARNING -- The normal OpenVMS startup procedure has not executed.\r\n\r\n$$$ ");
					mode = "INSTALLDCL";
				} else if (text.equals("9")) {
					print("\r\n    Shutting down the system\r\n\r\nSYSTEM SHUTDOWN COMPLETE\r\n\r\n****   Hit any key to cold reboot   ****\r\n");
					mode = "REBOOT";
				} else
					installerMenu();
				break;
			case "INSTALLDCL":
				if (upper.equals("SHOW DEV D") || upper.equals("SHOW DEVICE D")) {
					print("\r\nDevice                  Device           Error    Volume\r\n"
							+ " Name                   Status           Count     Label\r\n"
							+ String.format("%-24s%-17s%5d  %s\r\n", bootDevice + ":", "Mounted wrtlck", 0, "I64OVMS" + MEDIA_VERSION.substring(1).replace(".", "").replace("-", ""))
					);
					for (Disk d : disks.values())
						print(String.format("%-24s%-17s%5d\r\n", d.name + ":", "Online", 0));
					print("$$$ ");
				} else if (upper.startsWith("LO")) {
					print("  SYSTEM       logged out\r\n");
					installerMenu();
				} else if (text.isEmpty())
					print("$$$ ");
				else
					print("%DCL-W-IVVERB, unrecognized command verb - check validity and spelling\r\n \\" + upper.split(" ")[0] + "\\\r\n$$$ ");
				break;
			case "DIALOG":
				answer(text, upper);
				break;
			case "RETURN":
				installerMenu();
				break;
			case "DONE":
				print("\r\n    The boot option for " + system.name + ": is:\r\n    "
						+ (bootOptions.indexOf("OpenVMS on " + system.name + ":") + 1) + "  OpenVMS on " + system.name + ":\r\n"
						+ "\r\nPress Return to continue...");
				mode = "RETURN";
				break;
			case "VMS":
				print("\r\n\r\n Welcome to HP OpenVMS Industry Standard 64 Operating System, Version " + system.version + "\r\n\r\nUsername: ");
				mode = "USERNAME";
				break;
			case "USERNAME":
				username = upper;
				print("Password: ");
				mode = "PASSWORD";
				break;
			case "PASSWORD":
				if (username.equals("SYSTEM") && text.equals(system.systemPassword)) {
					print("\r\n    Welcome to OpenVMS (TM) I64 Operating System, Version " + system.version + " on node " + system.scsNode + "\r\n\r\n$ ");
					mode = "DCL";
				} else {
					print("User authorization failure\r\n");
					mode = "VMS";
				}
				break;
			case "DCL":
				dcl(text, upper);
				break;
			case "CREATE":
				createLines.add(text);
				break;
			default:
				break;
			}
		}

		void shellCommand(String text) {
			String[] words = text.split("\\s+");
			String verb = words[0].toLowerCase();
			if (verb.equals("dbprofile")) {
				String name = option(words, "-dn"), ip = option(words, "-sip");
				if (name != null && ip != null)
					profiles.put(name.toUpperCase(), ip);
				else
					print("dbprofile: -dn and -sip are needed\r\n");
			} else if (verb.equals("lanboot")) {
				String name = option(words, "-dn");
				print("Running LoadFile()\r\n\r\nCLIENT MAC ADDR: 00 17 A4 77 00 0" + number + "\r\n");
				if (name != null && profiles.containsKey(name.toUpperCase())) {
					print("DHCP.\r\nLoading.: " + name + " from " + profiles.get(name.toUpperCase()) + "\r\n\r\n"
							+ "  1 - Display the menu\r\n  2 - Help\r\n  3 - Choose a service\r\n\r\nEnter a function ID value: ");
					mode = "FUNCTION";
					return;
				}
				print("PXE-E18: Server response timeout.\r\nExit status code: Invalid Parameter\r\n");
			} else if (verb.equals("map")) {
				print("Device mapping table\r\n  fs0  : Acpi(HWP0002,PNP0A03,0)/Pci(2|0)/Usb(0, 0)/CDROM(Entry0)\r\n");
				int fs = 1;
				for (Disk d : disks.values())
					if (d.version != null)
						print("  fs" + fs++ + "  : Acpi(HWP0002,PNP0A03,400)/Pci(1|0)/Scsi(Pun" + d.name.substring(3) + ",Lun0)/HD(Part1)\r\n");
			} else if (verb.equalsIgnoreCase("fs0:\\EFI\\BOOT\\BOOTIA64")) {
				bootInstaller("DNA0");
				return;
			} else if (text.startsWith("bcfg boot dump")) {
				print("The boot option list is:\r\n");
				for (int i = 0; i < bootOptions.size(); i++)
					print(String.format("%02d. %s\r\n", i + 1, bootOptions.get(i)));
			} else if (text.startsWith("bcfg boot mv") && words.length == 5) {
				try {
					int from = Integer.parseInt(words[3], 16), to = Integer.parseInt(words[4], 16);
					bootOptions.add(to - 1, bootOptions.remove(from - 1));
				} catch (RuntimeException e) {
					print("bcfg: no such boot option\r\n");
				}
			} else if (!text.isEmpty()) {
				print("Shell: '" + words[0] + "' is not a command\r\n");
			}
			print("Shell> ");
		}

		static String option(String[] words, String name) {
			for (int i = 0; i < words.length - 1; i++)
				if (words[i].equalsIgnoreCase(name))
					return words[i + 1];
			return null;
		}

		/** The installer's question for the current step. */
		void ask() {
			mode = "DIALOG";
			switch (step) {
			case "INITIALIZE":
				print("Do you want to INITIALIZE or to PRESERVE? [PRESERVE] ");
				break;
			case "TARGET":
				print("Enter device name for target disk: (? for choices) ");
				break;
			case "KEEPLABEL":
				print(system.name + ": is now labeled " + system.label + ".\r\nDo you want to keep this label? (Yes/No/?) [Yes] ");
				break;
			case "LABEL":
				print("Enter volume label for target system disk: [I64SYS] ");
				break;
			case "ODS":
				print("Do you want to initialize with ODS-2 or ODS-5? (2/5/?) [5] ");
				break;
			case "HARDLINKS":
				print("Do you want to enable hard links? (Yes/No/?) ");
				break;
			case "OK":
				print("You have chosen to install OpenVMS I64 on a new disk.\r\nThe target system disk, " + system.name
						+ ":, will be initialized.\r\nIt will be labeled " + label + ".\r\nIs this OK? (Yes/No) ");
				break;
			case "BOOTOPTIONS":
				print("Do you want to create or validate boot options? (Yes/No) [Yes] ");
				break;
			case "FLAGS":
				print("Enter the value for VMS_FLAGS: (n,n) [0,0] ");
				break;
			case "PASSWORD":
				print("Password for SYSTEM account: ");
				break;
			case "PASSWORD2":
				print("Re-enter SYSTEM password for verification: ");
				break;
			case "CLUSTER":
				print("Will this system be a member of an OpenVMS Cluster? (Yes/No) ");
				break;
			case "SCSNODE":
				print("Enter SCSNODE: ");
				break;
			case "DECNET":
				print("Do you plan to use DECnet? (Yes/No) [Yes] ");
				break;
			case "SCSSYSTEMID":
				print("Enter SCSSYSTEMID: ");
				break;
			case "TIMEZONE":
				print("  1) Australia  ...  58) US\r\nSelect the number above that best represents the desired time zone: ");
				break;
			case "SUBZONE":
				print("  subzones 1 to 9\r\nSelect the number above that best represents the desired time zone: ");
				break;
			case "DST":
				print("Is this time zone currently on daylight saving time? (Yes/No): ");
				break;
			case "TDF":
				print("Enter the Time Differential Factor [-5:00]: ");
				break;
			case "TDFOK":
				print("Is this correct? (Yes/No) [Yes]: ");
				break;
			case "PAK":
				print("Do you want to register any Product Authorization Keys? (Yes/No) [Yes] ");
				break;
			case "DECWINDOWS":
				print("Do you want to install DECwindows Motif for OpenVMS I64 V1.6? (Yes/No) [Yes] ");
				break;
			case "DECNETPLUS":
				print("Do you want to install DECnet-Plus for OpenVMS I64 " + MEDIA_VERSION + "? (Yes/No) [Yes] ");
				break;
			case "PHASEIV":
				print("Do you want to install DECnet Phase IV for OpenVMS I64 " + MEDIA_VERSION + "? (Yes/No) [Yes] ");
				break;
			case "TCPIP":
				print("Do you want to install HP TCP/IP Services for OpenVMS V5.6? (Yes/No) [Yes] ");
				break;
			case "WBEM":
				print("Do you want to install WBEM Services for OpenVMS V2.0? (Yes/No) [Yes] ");
				break;
			case "DETAILS":
				print("Do you always want detailed descriptions? (Yes/No) [No] ");
				break;
			case "DEFAULTS":
				print("Do you want the defaults for all options? [YES] ");
				break;
			case "REVIEW":
				print("Do you want to review the options? [NO] ");
				break;
			case "CONTINUE":
				print("Do you want to continue? [YES] ");
				break;
			default:
				break;
			}
		}

		/** Takes the answer to the current question, and asks the next one. */
		void answer(String text, String upper) {
			boolean yes = upper.startsWith("Y") || (upper.isEmpty() && !step.equals("CLUSTER") && !step.equals("HARDLINKS"));
			boolean valid = upper.startsWith("Y") || upper.startsWith("N") || upper.isEmpty();
			String next = null;
			switch (step) {
			case "INITIALIZE":
				install = upper.startsWith("I");
				valid = install || upper.startsWith("P") || upper.isEmpty();
				next = "TARGET";
				break;
			case "TARGET":
				system = disks.get(upper.endsWith(":") ? upper.substring(0, upper.length() - 1) : upper);
				valid = system != null;
				if (!valid)
					print("%INSTALL-E-NODEV, no such disk: " + upper + "\r\n");
				else if (!install && system.version == null) {
					print("OpenVMS I64 was not found on " + system.name + ":\r\n\r\nPress Return to continue...");
					mode = "RETURN";
					return;
				} else if (!install && system.version.equals(MEDIA_VERSION)) {
					print("OpenVMS operating system is already installed on " + system.name + ":, version " + MEDIA_VERSION
							+ ".\r\n\r\nPress Return to continue...");
					mode = "RETURN";
					return;
				}
				label = system == null ? null : system.label;
				next = label != null ? "KEEPLABEL" : "LABEL";
				break;
			case "KEEPLABEL":
				next = yes ? (install ? "ODS" : "HARDLINKS") : "LABEL";
				break;
			case "LABEL":
				valid = upper.matches("[A-Z0-9_$-]{0,12}");
				label = upper.isEmpty() ? "I64SYS" : upper;
				next = install ? "ODS" : "HARDLINKS";
				break;
			case "ODS":
				valid = upper.matches("[25]?");
				next = "HARDLINKS";
				break;
			case "HARDLINKS":
				next = install ? "OK" : "BOOTOPTIONS";
				break;
			case "OK":
				if (valid && !yes) {
					installerMenu();
					return;
				}
				next = "BOOTOPTIONS";
				break;
			case "BOOTOPTIONS":
				next = yes ? "FLAGS" : install ? "PASSWORD" : "CLUSTER";
				break;
			case "FLAGS":
				valid = upper.matches("[0-9]+,[0-9]+|");
				next = install ? "PASSWORD" : "CLUSTER";
				break;
			case "PASSWORD":
				valid = !text.isEmpty();
				password = text;
				next = "PASSWORD2";
				break;
			case "PASSWORD2":
				valid = true;
				if (!text.equals(password))
					print("%Passwords do not match, please try again\r\n");
				next = text.equals(password) ? "CLUSTER" : "PASSWORD";
				break;
			case "CLUSTER":
				next = install ? "SCSNODE" : "DETAILS";
				break;
			case "SCSNODE":
				valid = !upper.isEmpty();
				scsNode = upper;
				next = "DECNET";
				break;
			case "DECNET":
				next = "SCSSYSTEMID";
				break;
			case "SCSSYSTEMID":
				valid = upper.matches("[0-9]+");
				scsSystemId = upper;
				next = "TIMEZONE";
				break;
			case "TIMEZONE":
				valid = upper.matches("[0-9]+");
				next = "SUBZONE";
				break;
			case "SUBZONE":
				valid = upper.matches("[0-9]+");
				next = "DST";
				break;
			case "DST":
				next = "TDF";
				break;
			case "TDF":
				valid = upper.matches("-?[0-9]{1,2}(:[0-9]{2})?|");
				next = "TDFOK";
				break;
			case "TDFOK":
				next = yes ? "PAK" : "TDF";
				break;
			case "PAK":
				next = "DECWINDOWS";
				break;
			case "DECWINDOWS":
				next = "DECNETPLUS";
				break;
			case "DECNETPLUS":
				next = yes ? "TCPIP" : "PHASEIV";
				break;
			case "PHASEIV":
				next = "TCPIP";
				break;
			case "TCPIP":
				next = "WBEM";
				break;
			case "WBEM":
				next = "DETAILS";
				break;
			case "DETAILS":
				next = "DEFAULTS";
				break;
			case "DEFAULTS":
				next = "REVIEW";
				break;
			case "REVIEW":
				if (install) {
					progress();
					return;
				}
				next = "CONTINUE";
				break;
			case "CONTINUE":
				if (valid && !yes) {
					installerMenu();
					return;
				}
				progress();
				return;
			default:
				break;
			}
			if (valid)
				step = next;
			ask();
		}

		/** The execution phase: progress every PROGRESS_STEP seconds, then the disk holds the new system. */
		void progress() {
			print("\r\nExecution phase starting ...\r\n\r\nPortion done: 0%");
			mode = "PROGRESS";
			percent = 0;
			final int gen = generation;
			timer.schedule(new Runnable() {
				public void run() {
					synchronized (Blade.this) {
						if (gen != generation)
							return;
						percent += 10;
						print("..." + percent + "%");
						if (percent < 100) {
							timer.schedule(this, PROGRESS_STEP, TimeUnit.SECONDS);
							return;
						}
						print("\r\n");
						if (install) {
							system.licences.clear();
							system.files.clear();
							system.scsNode = scsNode;
							system.scsSystemId = scsSystemId;
							system.systemPassword = password;
						}
						system.label = label;
						system.version = MEDIA_VERSION;
						if (!bootOptions.contains("OpenVMS on " + system.name + ":"))
							bootOptions.add(bootOptions.size(), "OpenVMS on " + system.name + ":");
						mode = "DONE";
					}
				}
			}, PROGRESS_STEP, TimeUnit.SECONDS);
		}

		void dcl(String text, String upper) {
			if (upper.startsWith("EXIT")) {
				String[] words = upper.split("\\s+");
				int status = 1;
				try {
					status = words.length > 1 ? Integer.parseInt(words[1]) : 1;
				} catch (NumberFormatException e) {
				}
				if ((status & 1) == 0)
					print(String.format("%%NONAME-%s-NOMSG, Message number %08X\r\n", "WSEIF???".charAt(status & 7), status));
			} else if (upper.startsWith("CREATE ")) {
				createFile = upper.substring(7).trim();
				createLines = new ArrayList<>();
				mode = "CREATE";
				return;
			} else if (upper.startsWith("@")) {
				List<String> lines = system.files.get(upper.substring(1).trim());
				if (lines == null)
					print("%DCL-E-OPENIN, error opening " + upper.substring(1) + " as input\r\n-RMS-E-FNF, file not found\r\n");
				else
					run(lines);
			} else if (!text.isEmpty())
				print("%DCL-W-IVVERB, unrecognized command verb - check validity and spelling\r\n \\" + upper.split("\\s+")[0] + "\\\r\n");
			print("$ ");
		}

		/** Runs a command procedure: SET NOON, comments and LICENSE REGISTER. */
		void run(List<String> lines) {
			boolean noon = false;
			StringBuilder cmd = new StringBuilder();
			for (String l : lines) {
				cmd.append(l.trim());
				if (cmd.length() > 0 && cmd.charAt(cmd.length() - 1) == '-') {
					cmd.setLength(cmd.length() - 1);
					cmd.append(' ');
					continue;
				}
				String c = cmd.toString().trim();
				cmd.setLength(0);
				if (c.startsWith("$"))
					c = c.substring(1).trim();
				String[] words = c.toUpperCase().split("\\s+");
				if (c.isEmpty() || c.startsWith("!"))
					continue;
				boolean ok = true;
				if (words[0].equals("SET") && words.length > 1 && words[1].equals("NOON"))
					noon = true;
				else if ("LICENSE".startsWith(words[0]) && words[0].length() >= 4 && words.length > 1 && words[1].startsWith("REG"))
					ok = register(c.substring(c.indexOf(' ')).trim().substring(words[1].length()));
				else {
					print("%DCL-W-IVVERB, unrecognized command verb - check validity and spelling\r\n \\" + words[0] + "\\\r\n");
					ok = false;
				}
				// Without SET NOON, any failed line ends the procedure in this stub, even the -W-
				// unrecognized verb. DCL by default exits a procedure only on error or severe
				// error, so a warning alone would not stop it there.
				if (!ok && !noon)
					return;
			}
		}

		/** LICENSE REGISTER product /qualifier=value ...: records the PAK on the running system. */
		boolean register(String args) {
			String product = null;
			Map<String, String> quals = new LinkedHashMap<>();
			for (String word : args.trim().split("\\s*(?=/)|\\s+")) {
				if (word.isEmpty())
					continue;
				if (!word.startsWith("/")) {
					if (product == null)
						product = word.toUpperCase();
					continue;
				}
				int eq = word.indexOf('=');
				String name = (eq < 0 ? word.substring(1) : word.substring(1, eq)).toUpperCase();
				quals.put(name, eq < 0 ? "" : word.substring(eq + 1).replace("\"", ""));
			}
			if (product == null) {
				print("%LICENSE-F-NOPRODUCT, a product name is needed\r\n");
				return false;
			}
			String auth = null;
			// Only the presence of these four qualifiers is checked, and /CHECKSUM passes with any
			// value. OpenVMS LICENSE REGISTER rejects a checksum that does not match the PAK's
			// other fields.
			for (String needed : new String[] { "ISSUER", "AUTHORIZATION", "PRODUCER", "CHECKSUM" }) {
				String value = null;
				for (Map.Entry<String, String> q : quals.entrySet())
					if (q.getKey().length() >= 2 && needed.startsWith(q.getKey()))
						value = q.getValue();
				if (value == null || value.isEmpty()) {
					print("%LICENSE-F-MISSING, " + product + " has no /" + needed + "\r\n");
					return false;
				}
				if (needed.equals("AUTHORIZATION"))
					auth = value.toUpperCase();
			}
			if (!system.licences.add(product + " " + auth)) {
				print("%LICENSE-F-EXISTS, " + product + " with authorization " + auth + " is already registered\r\n");
				return false;
			}
			print("%LICENSE-I-REGISTERED, " + product + " (" + auth + ") registered on " + system.scsNode + "\r\n");
			return true;
		}
	}

	/** One telnet connection to a blade's MP. */
	static class Session {
		final Blade blade;
		final Socket socket;
		OutputStream out;
		String state = "USER";
		String user;
		final StringBuilder line = new StringBuilder();
		boolean writeAccess;
		int ctrlE;

		Session(Blade blade, Socket socket) {
			this.blade = blade;
			this.socket = socket;
		}

		void write(String text) {
			try {
				synchronized (this) {
					out.write(text.getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			synchronized (blade) {
				blade.attached.remove(this);
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		void run() {
			try {
				out = socket.getOutputStream();
				out.write(new byte[] { (byte) 255, (byte) 251, 1, (byte) 255, (byte) 251, 3 }); // IAC WILL ECHO, IAC WILL SGA
				write("MP login: ");
				InputStream in = socket.getInputStream();
				int c;
				boolean idle = true;
				while ((c = in.read()) != -1) {
					if (idle) // the client sent something after a pause: answer it a little later
						Thread.sleep(LATENCY);
					idle = in.available() == 0;
					if (c == 255) { // telnet command: drop it, keep IAC IAC as data
						int command = in.read();
						if (command >= 251 && command <= 254)
							in.read();
						else if (command == 250)
							while ((c = in.read()) != -1 && c != 240)
								;
						if (command != 255)
							continue;
					}
					handle(c);
				}
			} catch (IOException | InterruptedException e) {
			}
			close();
		}

		void mainMenu() {
			synchronized (blade) {
				blade.attached.remove(this);
			}
			state = "MAIN";
			write("\r\n\r\n       MP MAIN MENU:\r\n\r\n         CO: Console\r\n         CM: Command Menu\r\n"
					+ "         CL: Console Log\r\n          X: Exit Connection\r\n\r\n[BLADE" + blade.number + "] MP> ");
		}

		void handle(int c) {
			if (c == 2 && !state.equals("USER") && !state.equals("PASSWORD")) {
				mainMenu();
				return;
			}
			switch (state) {
			case "CO":
				if (c == 5) {
					ctrlE = 1;
				} else if (ctrlE == 1 && c == 'c') {
					ctrlE = 2;
				} else if (ctrlE == 2 && c == 'f') {
					ctrlE = 0;
					writeAccess = true;
					write("\r\n[bumped user -  Admin]\r\n");
				} else {
					ctrlE = 0;
					if (writeAccess)
						blade.input(c);
				}
				return;
			case "CL":
				if (c == 'C' || c == 'c') {
					state = "CLEAR";
					write("C\r\nAre you sure you want to clear the console log? (Y/[N]) ");
				} else if (c != '\n')
					mainMenu();
				return;
			case "CLEAR":
				if (c == 'Y' || c == 'y') {
					synchronized (blade) {
						blade.consoleLog.setLength(0);
					}
					write("Y\r\n\r\n-> Console log cleared.\r\n");
				}
				if (c != '\n')
					mainMenu();
				return;
			default:
				if (c == '\r') {
					String text = line.toString().trim();
					line.setLength(0);
					command(text);
				} else if (c != '\n' && c >= ' ') {
					line.append((char) c);
				}
			}
		}

		void command(String text) {
			String upper = text.toUpperCase();
			switch (state) {
			case "USER":
				user = text;
				state = "PASSWORD";
				write("\r\nMP password: ");
				break;
			case "PASSWORD":
				if (user.equals("Admin") && text.equals("Admin")) {
					mainMenu();
				} else {
					write("\r\nInvalid login.\r\n\r\nMP login: ");
					close();
				}
				break;
			case "MAIN":
				if (upper.equals("CO")) {
					state = "CO";
					writeAccess = false;
					synchronized (blade) {
						write("\r\n[Use Ctrl-B to return to MP main menu.]\r\n\r\n[Read only - use Ctrl-Ecf for console write access.]\r\n");
						blade.attached.add(this);
					}
				} else if (upper.equals("CM")) {
					state = "CM";
					write("\r\n\r\n(Use Ctrl-B to return to MP main menu.)\r\n\r\n[BLADE" + blade.number + "] MP:CM> ");
				} else if (upper.equals("CL")) {
					synchronized (blade) {
						if (blade.consoleLog.length() == 0) {
							write("\r\n\r\nThe Console Log is empty.\r\n");
							mainMenu();
						} else {
							state = "CL";
							write("\r\n\r\n" + blade.consoleLog.length() + " bytes in the console log.\r\n\r\n[BLADE" + blade.number + "] MP:CL> ");
						}
					}
				} else if (upper.equals("X")) {
					write("\r\n\r\n-> Exiting connection.\r\n");
					close();
				} else {
					write(text.isEmpty() ? "\r\n[BLADE" + blade.number + "] MP> " : "\r\nInvalid command.\r\n[BLADE" + blade.number + "] MP> ");
				}
				break;
			case "CM":
				if (upper.equals("SYSREV")) {
					write("\r\n\r\nSYSTEM INFORMATION\r\n\r\n   Revision\r\n   --------\r\n   MP FW       : T.02.11\r\n"
							+ "   BMC FW      : 05.30\r\n   EFI FW      : 05.11\r\n   System FW   : 01.93\r\n");
				} else if (upper.equals("RS -NC")) {
					blade.reset();
					write("\r\n\r\n-> SPU hardware was successfully issued a reset.\r\n");
				} else if (!text.isEmpty()) {
					write("\r\nInvalid command.\r\n");
				}
				write("\r\n[BLADE" + blade.number + "] MP:CM> ");
				break;
			default:
				break;
			}
		}
	}
}
