/*
 * Starts, once per JVM, the MP program of stubs/ as a child process and Jetty serving
 * src/main/webapp on a free port. Every Browser constructor calls start, so the first test pays
 * for the startup and later ones reuse base. Browser keeps one session cookie and follows
 * redirects by hand. field and form are small JSON and form helpers shared with the tests.
 * Everything printed to System.out after startup is also kept in serverOutput.
 */
package galtevo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The application as it runs, for the tests: the MP stand-in of stubs/ and Jetty serving
 * src/main/webapp, started once for all test classes; and a browser that keeps its session.
 */
class Provisioning {

	/**
	 * An absolute path; whether mkdirs succeeds is not checked.
	 */
	static final String LOG_FOLDER = "/opt/hpwebadmin/logs/OpenVMS";
	/**
	 * Grows for the whole run; the copy in start and every reader lock on it.
	 */
	static final ByteArrayOutputStream serverOutput = new ByteArrayOutputStream();
	/**
	 * Null until start has finished once, then the server's root URL ending in a slash.
	 */
	private static String base;

	/**
	 * Synchronized so that two Browsers made at once cannot start two servers.
	 */
	static synchronized String start() throws Exception {
		if (base != null)
			return base;
		new File(LOG_FOLDER).mkdirs();
		// Runs the single source file with this JVM's own java launcher; its output goes to a file
		// so a failed bind on port 23 can be read afterwards.
		final Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/BladeMPs.java")
				.redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
		// Kills the MP program when the test JVM exits; nothing else stops it.
		Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
		for (int i = 0; !listening("127.0.0.8"); i++) {
			if (i == 120 || !standIn.isAlive())
				throw new IllegalStateException("the MP stand-in did not start (is another one on port 23?): see target/stand-in.log");
			Thread.sleep(500);
		}
		final PrintStream console = System.out;
		// Each byte printed to System.out in this JVM, the webapp's included, goes to the console
		// and into serverOutput; true makes println flush.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				synchronized (serverOutput) {
					serverOutput.write(b);
				}
			}
		}, true));
		// Port 0 lets the system pick a free port, read back from the connector below.
		Server server = new Server(0);
		// Inserts annotation scanning before jetty-web.xml processing, so annotated servlets are
		// registered.
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Classes load from the test classpath first, so the webapp and the tests share classes
		// such as DiskFetchTask.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
		return base;
	}

	private static boolean listening(String ip) {
		// A connection that opens is closed at once; any IOException counts as not listening.
		try (Socket s = new Socket(ip, 23)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static String field(String json, String name) {
		// Matches only the layout "name": "value" with one space and takes the first match. For
		// {"Status": "1","Percent": "100"}, Status gives "1". An absent name gives null, and a
		// value is cut at its first quote.
		Matcher m = Pattern.compile("\"" + name + "\": \"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	static String form(String... pairs) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2)
			sb.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		return sb.toString();
	}

	/** A browser: one session, redirects followed as a browser would. */
	static class Browser {
		final String base;
		/**
		 * Only the name=value part of the last Set-Cookie received, sent back on each request.
		 */
		String cookie;
		/**
		 * The Location of the latest response, or null when it had none.
		 */
		String location;

		Browser() throws Exception {
			base = start();
		}

		String get(String path) throws IOException {
			return request(path, null);
		}

		/** Posts a form and follows its redirects; the page it ends on is in location. */
		String post(String path, String form) throws IOException {
			String body = request(path, form);
			// Each redirect is fetched with GET until a response carries no Location.
			while (location != null)
				body = request(location, null);
			return body;
		}

		private String request(String path, String form) throws IOException {
			URL url = path.startsWith("http") ? new URL(path) : new URL(base + path);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			// Redirects are followed by hand so that each hop's Set-Cookie and Location are read.
			c.setInstanceFollowRedirects(false);
			if (cookie != null)
				c.setRequestProperty("Cookie", cookie);
			if (form != null) {
				c.setDoOutput(true);
				c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
			}
			// Reading a header sends the request, so the form must already be written.
			String setCookie = c.getHeaderField("Set-Cookie");
			if (setCookie != null)
				cookie = setCookie.split(";")[0];
			location = c.getHeaderField("Location");
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Statuses of 400 and above are read from the error stream, which can be null and then
			// gives an empty body.
			try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
				byte[] buf = new byte[4096];
				for (int n; in != null && (n = in.read(buf)) != -1;)
					body.write(buf, 0, n);
			}
			return body.toString("UTF-8");
		}

		/** The start page's form: an operation, a medium and blades at these MP addresses. */
		String startPage(String operation, String media, String... mpIPs) throws IOException {
			get("");
			// The GET of the root above gets the session cookie that the form post carries.
			List<String> pairs = new ArrayList<>();
			pairs.add("Operation");
			pairs.add(operation);
			pairs.add("Media");
			pairs.add(media);
			for (int i = 0; i < mpIPs.length; i++) {
				pairs.add("MPName" + i);
				// Blades are indexed from 0, each named "blade" plus its MP address.
				pairs.add("blade" + mpIPs[i]);
				pairs.add("MPIP" + i);
				pairs.add(mpIPs[i]);
			}
			return post("index.jsp", form(pairs.toArray(new String[0])));
		}

		/** The MP login page, submitted as it does: all blades with one MP password. */
		String mpLogin(int blades, String password, String service) throws IOException {
			List<String> pairs = new ArrayList<>();
			for (int i = 0; i < blades; i++) {
				pairs.add("unameMPLogin" + i);
				pairs.add("Admin");
				pairs.add("pwordMPLogin" + i);
				pairs.add(password);
			}
			pairs.add("Timeout");
			pairs.add("5");
			if (service != null) {
				// The boot server address is validated as the page would before it is submitted;
				// any answer but true stops the test.
				String valid = get("OpenVMSUIHelper?ReqType=ValidateBootPIP&IP=127.0.0.1");
				if (!"true".equals(field(valid, "Status")))
					throw new IllegalStateException(valid);
				pairs.add("bootpIP");
				pairs.add("127.0.0.1");
				pairs.add("bootpServiceName");
				pairs.add(service);
				pairs.add("loaderLocation");
				pairs.add("TCPIP$TFTP_ROOT:[BLADE]");
			}
			return post("PageHandlerServlet", form(pairs.toArray(new String[0])));
		}

		/** Starts a task as the pages do and polls its status until it ends; returns its last status. */
		String runTask(String jobType, String reqId) throws Exception {
			String query = "OpenVMSTaskServlet?JobType=" + jobType + "&ReqId=" + reqId + "&Operation=";
			String status = get(query + "Start");
			// After 15 minutes the status is returned as it stands.
			long deadline = System.currentTimeMillis() + 15 * 60 * 1000;
			// Polls every 3 seconds while Status is 1 and Percent is not yet 100, so a -1 ends the
			// loop at once.
			while ("1".equals(field(status, "Status")) && !"100".equals(field(status, "Percent"))
					&& System.currentTimeMillis() < deadline) {
				Thread.sleep(3000);
				status = get(query + "Status");
			}
			return status;
		}
	}
}
