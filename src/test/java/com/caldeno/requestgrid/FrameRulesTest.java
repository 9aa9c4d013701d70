package com.caldeno.requestgrid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;

public class FrameRulesTest {
  private static final String ID = "123e4567-e89b-12d3-a456-426614174000";

  @Test public void frameRoundTripsAndRefusesBadInput() throws Exception {
    BinaryFrame frame = BinaryFrame.decode(BinaryFrame.encode(ID, 7, new byte[] {1, 2, 3}));
    assertEquals(ID, frame.id);
    assertEquals(7, frame.offset);
    assertArrayEquals(new byte[] {1, 2, 3}, frame.data);

    assertThrows(IOException.class, () -> BinaryFrame.encode(ID.toUpperCase(), 0, new byte[1]));
    assertThrows(IOException.class, () -> BinaryFrame.encode(ID, 0, new byte[0]));
    assertThrows(IOException.class, () -> BinaryFrame.encode(ID, 0, new byte[65537]));
    assertThrows(IOException.class,
        () -> BinaryFrame.encode(ID, SendWindow.MAX_OFFSET, new byte[1]));

    byte[] bytes = BinaryFrame.encode(ID, 0, new byte[1]);
    bytes[0] ^= 1;
    assertEquals("Invalid binary envelope magic",
        assertThrows(IOException.class, () -> BinaryFrame.decode(bytes)).getMessage());
    assertEquals("Invalid binary envelope size", assertThrows(IOException.class,
        () -> BinaryFrame.decode(new byte[BinaryFrame.HEADER_BYTES])).getMessage());
    byte[] far = BinaryFrame.encode(ID, 0, new byte[1]);
    ByteBuffer.wrap(far).putLong(20, SendWindow.MAX_OFFSET);
    assertEquals("Invalid frame offset",
        assertThrows(IOException.class, () -> BinaryFrame.decode(far)).getMessage());
  }

  @Test public void windowWaitsAndRefusesBadAcks() throws Exception {
    SendWindow window = new SendWindow();
    for (int i = 0; i < 4; i++) assertEquals(i * 65536L, window.reserve(65536, 10));
    assertEquals("Send window timed out",
        assertThrows(IOException.class, () -> window.reserve(1, 20)).getMessage());
    assertThrows(IOException.class, () -> window.acknowledge(1000));
    window.acknowledge(65536);
    assertThrows(IOException.class, () -> window.acknowledge(65536));
    assertEquals(3 * 65536L, window.pendingBytes());

    SendWindow frames = new SendWindow();
    for (int i = 0; i < SendWindow.MAX_FRAMES; i++) frames.reserve(1, 10);
    assertThrows(IOException.class, () -> frames.reserve(1, 20));
    AtomicReference<String> woke = new AtomicReference<>();
    Thread waiter = new Thread(() -> {
      try {
        frames.awaitDrained(10_000);
      } catch (Exception error) {
        woke.set(error.getMessage());
      }
    });
    waiter.start();
    Thread.sleep(50);
    frames.close();
    waiter.join(5_000);
    assertEquals("Tunnel closed", woke.get());
  }
}
