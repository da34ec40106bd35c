/*
 * Splits a UTF-8 message into one header packet and numbered data packets, and MessageAssembler
 * turns such a packet stream back into a string. A header's first byte has the high bit clear and
 * carries the chunk count, then the total length; each data packet's first byte has the high bit
 * set plus a 7-bit chunk index. The assembler keeps one message in progress between feed calls.
 */
package ru.melrinix.deploy.ble;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class BleFraming {

    /**
     * Each data packet is this many payload bytes plus one index byte, so 20 bytes at most.
     */
    public static final int CHUNK_PAYLOAD = 19;
    /**
     * 2413 = 127 × 19, which keeps the chunk count and the largest index within the 7 bits the
     * masks allow.
     */
    public static final int MAX_UTF8_LEN = 2413;

    private BleFraming() {}

    public static List<byte[]> frameMessage(byte[] utf8) {
        if (utf8 == null || utf8.length == 0) {
            throw new IllegalArgumentException("empty message");
        }
        if (utf8.length > MAX_UTF8_LEN) {
            throw new IllegalArgumentException("message too large: " + utf8.length);
        }
        int dataLen = utf8.length;
        // Ceiling division: a 40-byte message gives (40 + 18) / 19 = 3 chunks of 19, 19 and 2
        // bytes.
        int chunkCount = (dataLen + CHUNK_PAYLOAD - 1) / CHUNK_PAYLOAD;
        List<byte[]> packets = new ArrayList<>(chunkCount + 1);
        // Header is count, length low byte, length high byte, then two zero bytes;
        // MessageAssembler reads byte 3 as a status that must be zero.
        packets.add(new byte[] {
            (byte) (chunkCount & 0x7F),
            (byte) (dataLen & 0xFF),
            (byte) ((dataLen >> 8) & 0xFF),
            0,
            0
        });
        for (int i = 0; i < chunkCount; i++) {
            int off = i * CHUNK_PAYLOAD;
            int len = Math.min(CHUNK_PAYLOAD, dataLen - off);
            byte[] chunk = new byte[1 + len];
            // Index 1, for example, gives head 0x81 and payload offset 19 on the receiving side.
            chunk[0] = (byte) (0x80 | (i & 0x7F));
            System.arraycopy(utf8, off, chunk, 1, len);
            packets.add(chunk);
        }
        return packets;
    }

    public static List<byte[]> frameJson(String json) {
        return frameMessage(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Feed packets in arrival order; a header allocates the buffer, and data packets fill it at
     * index × 19.
     */
    public static final class MessageAssembler {
        private int length;
        private byte[] buf;
        private int received;
        private boolean sending;

        /** @return полный JSON или null */
        public String feed(byte[] packet) {
            if (packet == null || packet.length == 0) {
                return null;
            }
            int head = packet[0] & 0xFF;
            if ((head & 0x80) == 0x80) {
                if (!sending || buf == null) {
                    reset();
                    return null;
                }
                int idx = head & 0x7F;
                int off = idx * CHUNK_PAYLOAD;
                int n = packet.length - 1;
                // A chunk reaching past the announced length, or arriving with no header, drops
                // the whole message.
                if (off + n > length) {
                    reset();
                    return null;
                }
                System.arraycopy(packet, 1, buf, off, n);
                // Holds the end of the latest chunk, not a running sum, so the message completes
                // when any chunk ends exactly at the announced length.
                received = off + n;
                if (received == length) {
                    String result = new String(buf, StandardCharsets.UTF_8);
                    reset();
                    return result;
                }
                return null;
            }
            int status = packet.length > 3 ? (packet[3] & 0xFF) : 0;
            if (status != 0) {
                reset();
                return null;
            }
            // A new header discards any partial message and starts over with the little-endian
            // length.
            length = (packet[1] & 0xFF) | ((packet[2] & 0xFF) << 8);
            buf = new byte[length];
            received = 0;
            sending = true;
            return null;
        }

        private void reset() {
            sending = false;
            length = 0;
            buf = null;
            received = 0;
        }
    }
}
