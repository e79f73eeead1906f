package com.valtarex.lib.debug;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The wrappers hand every read, mark, reset, skip and write on to the wrapped stream. */
class TraceStreamsTest {

    @Test
    void inputWrappersPassTheDataThrough() throws Exception {
        TraceInputStream in = new TraceInputStream("cfg", "conn", new ByteArrayInputStream(
                "0123456789".getBytes(StandardCharsets.US_ASCII)));
        TraceReader reader = new TraceReader("cfg", "conn", new StringReader("0123456789"));

        assertEquals('0', in.read());
        assertEquals('0', reader.read());
        // Both marks are set at offset 1, after the '0' already read, and allow up to 10 further
        // units before reset.
        in.mark(10);
        reader.mark(10);
        byte[] b = new byte[3];
        char[] c = new char[3];
        assertEquals(3, in.read(b));
        assertEquals(3, reader.read(c));
        assertEquals("123", new String(b, StandardCharsets.US_ASCII));
        assertEquals("123", new String(c));
        in.reset();
        reader.reset();
        // Reset returns to offset 1 and skipping 2 lands on '3'. Seven units remain, "3456789", so
        // the request for 9 below gets 7.
        assertEquals(2, in.skip(2));
        assertEquals(2, reader.skip(2));
        b = new byte[10];
        c = new char[10];
        // Reading starts at index 1 of the array; index 0 stays untouched.
        assertEquals(7, in.read(b, 1, 9));
        assertEquals(7, reader.read(c, 1, 9));
        assertEquals("3456789", new String(b, 1, 7, StandardCharsets.US_ASCII));
        assertEquals("3456789", new String(c, 1, 7));
        // Only the byte stream is checked for end of data.
        assertEquals(-1, in.read());
        in.close();
        reader.close();
    }

    @Test
    void outputWrappersPassTheDataThrough() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TraceOutputStream out = new TraceOutputStream("cfg", "conn", bytes);
        out.write('a');
        out.write("bc".getBytes(StandardCharsets.US_ASCII));
        // Offset 1 and length 2 of "xdex" write "de", giving "abcde" in all.
        out.write("xdex".getBytes(StandardCharsets.US_ASCII), 1, 2);
        out.close();
        assertEquals("abcde", bytes.toString(StandardCharsets.US_ASCII));

        StringWriter chars = new StringWriter();
        TraceWriter writer = new TraceWriter("cfg", "conn", chars);
        writer.write('a');
        writer.write("bc".toCharArray());
        // Offset 1 and length 1 of "xdx" write "d".
        writer.write("xdx".toCharArray(), 1, 1);
        writer.write("e");
        // Offset 1 and length 2 of "xfgx" write "fg". Char, array, slice, string and substring
        // writes all reach the writer, giving "abcdefg".
        writer.write("xfgx", 1, 2);
        writer.close();
        assertEquals("abcdefg", chars.toString());
    }
}
