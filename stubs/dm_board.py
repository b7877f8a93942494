#!/usr/bin/env python3
"""Stand-in for the DM board (the device the DM tools program over a serial line).

It opens a pseudo-terminal, prints the path of its serial side (type that path as the serial
port in DM Serial Terminal or DM Compiler, with any baud rate) and answers the board's protocol
on a 65536-byte flash kept in memory:
    "da" "\\n"                      erase all (every byte becomes 255)
    "wr" A_hi A_lo D "\\n"          write byte D at address A
    "rw" A_hi A_lo D "\\n"          rewrite byte D at address A
    "rd" A_hi A_lo "\\n"            answer exactly one byte, the value at address A
Nothing else is answered. Address and data bytes may be 10 ("\\n"), so commands are read by
length. It runs until it is killed (Ctrl-C).

Start (from the repository root):  python3 stubs/dm_board.py
"""
import os
import tty

LENGTHS = {b"wr": 6, b"rw": 6, b"rd": 5, b"da": 3}


def main():
    master, slave = os.openpty()
    tty.setraw(slave)
    # the slave stays open here too, so the board keeps running when the program closes the port
    print(os.ttyname(slave), flush=True)
    flash = bytearray([255] * 65536)
    buf = b""
    while True:
        buf += os.read(master, 1024)
        while len(buf) >= 2:
            name = buf[:2]
            if name not in LENGTHS:
                end = buf.find(b"\n")
                if end < 0:
                    break
                buf = buf[end + 1:]
                continue
            if len(buf) < LENGTHS[name]:
                break
            if name == b"da":
                flash[:] = bytes([255] * 65536)
            elif name == b"rd":
                os.write(master, bytes([flash[buf[2] * 256 + buf[3]]]))
            else:
                flash[buf[2] * 256 + buf[3]] = buf[4]
            buf = buf[LENGTHS[name]:]


if __name__ == "__main__":
    try:
        main()
    except KeyboardInterrupt:
        pass
