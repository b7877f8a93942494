import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import jssc.SerialPort;

/**
 * DMSerialCommLib against the DM board stand-in (stubs/dm_board.py), and its number encoding.
 */
public class DMSerialCommLibTest {

	@Test
	public void writesAndReadsBackAByteOnTheBoard() throws Exception {
		Process board = new ProcessBuilder("python3", "stubs/dm_board.py").start();
		try {
			String port = new BufferedReader(new InputStreamReader(board.getInputStream())).readLine();
			DMSerialCommLib serial = new DMSerialCommLib();
			serial.serialConnect(port, 115200);
			assertEquals(port, serial.getPortName());
			assertEquals(115200, serial.getBaudRate());

			// address 266 is the chars 1 and 10 (a line end); data 200 must go as one byte
			serial.writeRawString("wr" + DMSerialCommLib.valueToChars(266, 2) + DMSerialCommLib.valueToChars(200, 1) + "\n");
			serial.writeRawString("rd" + DMSerialCommLib.valueToChars(266, 2) + "\n");
			SerialPort serialPort = serial.getSerialPort();
			long end = System.currentTimeMillis() + 5000;
			while (serialPort.getInputBufferBytesCount() == 0 && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			byte[] answer = serialPort.readBytes();
			assertEquals(200, DMSerialCommLib.charsToValue(new String(answer, 0, answer.length)));

			serial.serialDisconnect();
			assertFalse(serial.isConnected());
		} finally {
			board.destroy();
		}
	}

	@Test
	public void encodesValuesAsCharsMostSignificantFirst() {
		assertEquals("\u0001\u0002", DMSerialCommLib.valueToChars(258, 2));
		assertEquals("\u0000\u00ff", DMSerialCommLib.valueToChars(255, 2));
		// only the low nChars bytes are kept
		assertEquals("\u002c", DMSerialCommLib.valueToChars(300, 1));
		assertEquals(258, DMSerialCommLib.charsToValue("\u0001\u0002"));
		assertEquals(65535, DMSerialCommLib.charsToValue(DMSerialCommLib.valueToChars(65535, 2)));
		assertEquals(16777216L * 255, DMSerialCommLib.charsToValue("\u00ff\u0000\u0000\u0000"));
		assertEquals(0, DMSerialCommLib.charsToValue(""));
	}

	@Test
	public void writingWhileNotConnectedIsRefused() {
		DMCompilerException ex = assertThrows(DMCompilerException.class, new Executable() {
			public void execute() throws Throwable {
				new DMSerialCommLib().writeRawString("da\n");
			}
		});
		assertEquals(DMCompilerException.SERIAL_PORT_NOT_CONNECTED, ex.getExceptionType());
	}
}
