/*
 * Checks OpenVMSInputStream and OpenVMSOutputStream on in-memory streams. It covers which
 * negotiation bytes are answered and which are dropped, and that a buffered read returns what has
 * arrived without waiting for more. It also checks that a data byte 255 is doubled on output.
 */
package galtevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class TelnetStreamTest {

	/**
	 * Casts, so 255 and similar values can be written as plain ints.
	 */
	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	@Test
	public void negotiationIsAnsweredAndKeptOutOfTheData() throws IOException {
		ByteArrayOutputStream answers = new ByteArrayOutputStream();
		// WILL ECHO and WILL SGA get DO, WILL 24 gets DONT, and DO 31 gets WONT; DONT and WONT get
		// no answer. The subnegotiation, with its doubled 255, is dropped up to IAC SE, IAC 241 is
		// dropped, and IAC IAC gives the data byte 255.
		OpenVMSInputStream in = new OpenVMSInputStream(new ByteArrayInputStream(bytes(
				255, 251, 1, 255, 251, 3, 'M', 255, 251, 24, 255, 253, 31, 'P',
				255, 254, 1, 255, 252, 3, 255, 250, 24, 0, 255, 255, 1, 255, 240,
				255, 241, 255, 255, '>')), answers);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1)
			data.write(c);
		assertArrayEquals(bytes('M', 'P', 255, '>'), data.toByteArray());
		assertArrayEquals(bytes(255, 253, 1, 255, 253, 3, 255, 254, 24, 255, 252, 31), answers.toByteArray());
		// The end of the stream stays -1 on a later read.
		assertEquals(-1, in.read());
	}

	@Test(timeout = 10000)
	public void aReadIntoABufferReturnsWithThePromptThatWaitsForInput() throws IOException {
		PipedOutputStream mp = new PipedOutputStream();
		OpenVMSInputStream in = new OpenVMSInputStream(new PipedInputStream(mp), new ByteArrayOutputStream());
		// The pipe stays open with nothing more to come, so a read that waited to fill the 4096
		// bytes would hang until the timeout.
		mp.write(bytes(255, 251, 1, 'M', 'P', '>', ' '));
		byte[] buf = new byte[4096];
		assertEquals(4, in.read(buf));
		assertArrayEquals(bytes('M', 'P', '>', ' '), Arrays.copyOf(buf, 4));
	}

	@Test
	public void aDataByte255IsDoubledOnTheWayOut() throws IOException {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		OpenVMSOutputStream out = new OpenVMSOutputStream(wire);
		out.write(bytes(2, 255, 'C', 'O', 13, 10));
		// Nothing reaches wire until flush.
		out.flush();
		assertArrayEquals(bytes(2, 255, 255, 'C', 'O', 13, 10), wire.toByteArray());
	}
}
