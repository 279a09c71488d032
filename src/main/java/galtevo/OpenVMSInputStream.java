package galtevo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the MP's telnet stream: hands on the data bytes and answers the
 * MP's option negotiation, so that the telnet commands never reach the
 * client buffer.
 */
class OpenVMSInputStream extends InputStream {

	final static int IAC = 255; // Telnet commands
	final static int DONT = 254;
	final static int DO = 253;
	final static int WONT = 252;
	final static int WILL = 251;
	final static int SB = 250;
	final static int SE = 240;
	final static int ECHO = 1; // Telnet options
	final static int SGA = 3;

	private InputStream in;
	private OutputStream out;

	public OpenVMSInputStream(InputStream socketIn, OutputStream socketOut) {
		this.in = socketIn;
		this.out = socketOut;
	}

	/**
	 * @return the next data byte, or -1 when the MP has closed the connection
	 */
	@Override
	public int read() throws IOException {
		int c;
		// Each IAC starts a telnet command that is consumed here. Any other byte is data and ends
		// the loop.
		while ((c = in.read()) == IAC) {
			int command = in.read();
			// IAC IAC is an escaped data byte 255 and is returned as such. End of stream after IAC
			// gives -1.
			if (command == IAC || command == -1)
				return command;
			if (command == WILL || command == WONT || command == DO || command == DONT) {
				int opt = in.read();
				if (opt == -1)
					return -1;
				// Only WILL ECHO and WILL SGA are accepted; any other WILL gets DONT and every DO
				// gets WONT. WONT and DONT get no reply, and commands other than these and SB are
				// dropped as two bytes.
				if (command == WILL)
					answer(opt == ECHO || opt == SGA ? DO : DONT, opt);
				else if (command == DO)
					answer(WONT, opt);
			} else if (command == SB) {
				// drop the subnegotiation up to IAC SE
				int prev = 0;
				// A doubled IAC inside the subnegotiation is data, so prev is reset and IAC IAC SE
				// does not end it.
				while ((c = in.read()) != -1 && !(prev == IAC && c == SE))
					prev = (prev == IAC && c == IAC) ? 0 : c;
				if (c == -1)
					return -1;
			}
		}
		return c;
	}

	/**
	 * Waits for the first data byte only, then takes what has already come:
	 * an MP prompt waits for input and sends no more.
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		int c = read();
		if (c == -1)
			return -1;
		b[off] = (byte) c;
		int n = 1;
		// available() is asked of the raw stream, so the loop stops at the first pause rather than
		// waiting to fill len.
		while (n < len && in.available() > 0 && (c = read()) != -1)
			b[off + n++] = (byte) c;
		return n;
	}

	private void answer(int command, int opt) throws IOException {
		byte[] reply = { (byte) IAC, (byte) command, (byte) opt };
		out.write(reply);
		out.flush();
	}
}
