package galtevo;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to the MP's telnet stream: a data byte 255 is sent as IAC IAC,
 * every other byte as it is.
 */
class OpenVMSOutputStream extends OutputStream {

	final static int IAC = 255;

	private OutputStream out;

	public OpenVMSOutputStream(OutputStream socketOut) {
		this.out = socketOut;
	}

	@Override
	public void write(int b) throws IOException {
		if ((b & 0xff) == IAC)
			out.write(IAC);
		out.write(b);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}
}
