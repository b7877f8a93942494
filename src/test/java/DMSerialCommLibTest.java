import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * DMSerialCommLib: its number encoding, and writing while not connected.
 */
public class DMSerialCommLibTest {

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
