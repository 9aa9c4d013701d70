package com.caldeno.requestgrid;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

final class BinaryFrame {
    static final int MAGIC = 0x52524732;
    /**
     * A 4-byte magic, a 16-byte UUID and an 8-byte offset make 4 + 16 + 8 = 28.
     */
    static final int HEADER_BYTES = 28;

    final String id;
    final long offset;
    final byte[] data;

    private BinaryFrame(String id, long offset, byte[] data) {
        this.id = id;
        this.offset = offset;
        this.data = data;
    }

    static byte[] encode(String id, long offset, byte[] data) throws IOException {
        final UUID parsed;
        try {
            parsed = UUID.fromString(id);
        } catch (IllegalArgumentException err) {
            throw new IOException("Invalid tunnel ID");
        }
        // UUID.fromString also accepts uppercase or unpadded forms. Requiring the canonical string
        // means decode returns exactly the id that was encoded.
        if (!parsed.toString().equals(id)
                || offset < 0
                || data.length < 1
                || data.length > SendWindow.FRAME_BYTES
                || offset > SendWindow.MAX_OFFSET - data.length) {
            throw new IOException("Invalid frame");
        }
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_BYTES + data.length);
        buffer.putInt(MAGIC)
                .putLong(parsed.getMostSignificantBits())
                .putLong(parsed.getLeastSignificantBits())
                .putLong(offset)
                .put(data);
        return buffer.array();
    }

    static BinaryFrame decode(byte[] frame) throws IOException {
        // The payload must be 1 to 65536 bytes, so whole frames run from 29 to 65564 bytes.
        if (frame.length <= HEADER_BYTES || frame.length > SendWindow.FRAME_BYTES + HEADER_BYTES) {
            throw new IOException("Invalid binary envelope size");
        }
        final ByteBuffer buffer = ByteBuffer.wrap(frame);
        if (buffer.getInt() != MAGIC) {
            throw new IOException("Invalid binary envelope magic");
        }
        final UUID id = new UUID(buffer.getLong(), buffer.getLong());
        final long offset = buffer.getLong();
        // Offset plus payload length must stay at or below 2^53 - 1, the same bound encode
        // enforces.
        if (offset < 0 || offset > SendWindow.MAX_OFFSET - (frame.length - HEADER_BYTES)) {
            throw new IOException("Invalid frame offset");
        }
        return new BinaryFrame(id.toString(), offset, Arrays.copyOfRange(frame, HEADER_BYTES, frame.length));
    }
}
