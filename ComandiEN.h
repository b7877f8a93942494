// DM board command table, read by DM Compiler and D.M. Design.
// One command a line: #define COMMAND_<NAME> <byte code>(<Type>"<description>",...)
// Types: RIn/ROut register, SIn/SOut string, In8/In16 number, J16 state to jump to.
// An entry without a byte code declares a variable.
#define COMMAND_number (In16"Register name",In16"Initial value")
#define COMMAND_string (In16"String name")
#define COMMAND_LOAD_CONST_REGISTER 0x01(ROut"Register to load",In16"Constant value")
#define COMMAND_COPY_REGISTER 0x02(RIn"Source register",ROut"Destination register")
#define COMMAND_SET_LED 0x03(In8(0:off,1:on)"LED state")
#define COMMAND_WAIT_MS 0x04(In16"Milliseconds to wait")
#define COMMAND_SEND_STRING 0x05(SIn"String to send")
#define COMMAND_RECEIVE_STRING 0x06(SOut"String that receives the data")
#define COMMAND_SET_PIN 0x07(In8"Pin number",In8(0:low,1:high)"Pin level")
#define COMMAND_JUMP 0x10(J16"Next state")
#define COMMAND_JUMP_IF_ZERO 0x11(RIn"Register to test",J16"Next state when the register is zero")
