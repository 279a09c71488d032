package galtevo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to the MP's telnet stream: a data byte 255 is sent as IAC IAC,
 * every other byte as it is. What is written goes out at flush(), in one piece.
 */
class OpenVMSOutputStream extends OutputStream {

	final static int IAC = 255;

	private OutputStream out;
	private ByteArrayOutputStream pending = new ByteArrayOutputStream();

	public OpenVMSOutputStream(OutputStream socketOut) {
		this.out = socketOut;
	}

	@Override
	public void write(int b) throws IOException {
		if ((b & 0xff) == IAC)
			pending.write(IAC);
		pending.write(b);
	}

	@Override
	public void flush() throws IOException {
		pending.writeTo(out);
		pending.reset();
		out.flush();
	}
}
