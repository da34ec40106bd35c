/*
 * Unit tests for BleFraming. A UTF-8 message is split into a 5-byte header followed by 20-byte
 * packets, each holding one index byte and up to 19 data bytes. The tests check the size limits
 * and how MessageAssembler rebuilds a message or drops one that does not follow a valid header.
 */
package ru.melrinix.deploy.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class BleFramingTest {

    /**
     * The message is 47 bytes in UTF-8, because each of the four Cyrillic letters takes two bytes.
     */
    private static final String JSON = "{\"type\":2006,\"content\":{\"wlanName\":\"Очки\"}}";

    @Test
    public void splitsIntoHeaderAnd19ByteChunksThatReassemble() {
        byte[] utf8 = JSON.getBytes(StandardCharsets.UTF_8);
        List<byte[]> packets = BleFraming.frameMessage(utf8);
        // Ceiling division by 19: (47 + 18) / 19 = 3 chunks.
        int chunks = (utf8.length + 18) / 19;
        // The header holds the chunk count, the byte length and three zero bytes.
        assertArrayEquals(new byte[] {(byte) chunks, (byte) utf8.length, 0, 0, 0}, packets.get(0));
        assertEquals(chunks + 1, packets.size());
        for (int i = 1; i <= chunks; i++) {
            // Each data packet starts with 0x80 OR its index: 0x80, 0x81, 0x82.
            assertEquals((byte) (0x80 | (i - 1)), packets.get(i)[0]);
            // Full packets are 1 + 19 = 20 bytes. The last one is 47 − 38 + 1 = 10 bytes.
            assertEquals(i < chunks ? 20 : utf8.length - 19 * (chunks - 1) + 1, packets.get(i).length);
        }

        BleFraming.MessageAssembler in = new BleFraming.MessageAssembler();
        String out = null;
        // feed returns null until the last packet completes the message.
        for (byte[] p : packets) out = in.feed(p);
        assertEquals(JSON, out);
    }

    @Test
    public void refusesEmptyAndOversizeMessages() {
        assertThrows(IllegalArgumentException.class, () -> BleFraming.frameMessage(new byte[0]));
        // Exactly MAX_UTF8_LEN bytes are accepted, and one byte more throws.
        BleFraming.frameMessage(new byte[BleFraming.MAX_UTF8_LEN]);
        assertThrows(IllegalArgumentException.class,
                () -> BleFraming.frameMessage(new byte[BleFraming.MAX_UTF8_LEN + 1]));
    }

    @Test
    public void assemblerDropsWhatDoesNotFollowAValidHeader() {
        List<byte[]> packets = BleFraming.frameJson(JSON);
        BleFraming.MessageAssembler in = new BleFraming.MessageAssembler();

        // Data without a header.
        assertNull(in.feed(packets.get(1)));
        // A chunk running past the announced length drops the message.
        in.feed(new byte[] {2, 20, 0, 0, 0});
        in.feed(packets.get(1));
        // The header announced 20 bytes. 19 arrived, and two more would make 21, so the message is
        // dropped and the next chunk has no header to follow.
        assertNull(in.feed(new byte[] {(byte) 0x81, 1, 2}));
        assertNull(in.feed(packets.get(2)));
        // A header with a nonzero status starts nothing.
        byte[] header = packets.get(0).clone();
        // Byte 3 of the header is the status, which must be zero for a message to start.
        header[3] = 1;
        in.feed(header);
        String out = null;
        for (byte[] p : packets.subList(1, packets.size())) out = in.feed(p);
        assertNull(out);
    }
}
