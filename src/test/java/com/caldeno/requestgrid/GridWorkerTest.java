package com.caldeno.requestgrid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import okio.ByteString;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import standin.GridServer;

@RunWith(RobolectricTestRunner.class)
public class GridWorkerTest {
  private final List<String> statuses = new CopyOnWriteArrayList<>();
  private GridServer grid;
  private GridWorker worker;
  private ServerSocket echo;

  // Takes what the stand-in heard until a line starts with prefix, and returns that line.
  static String await(GridServer grid, String prefix) throws Exception {
    for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; ) {
      String line = grid.heard.poll(1, TimeUnit.SECONDS);
      if (line != null && line.startsWith(prefix)) return line;
    }
    throw new AssertionError("The grid server never heard " + prefix);
  }

  @Before public void setUp() throws Exception {
    grid = new GridServer("node-1", "secret");
    grid.start(0);
    echo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try {
        while (true) {
          Socket client = echo.accept();
          new Thread(() -> {
            try (Socket socket = client) {
              socket.getInputStream().transferTo(socket.getOutputStream());
            } catch (Exception ignored) { }
          }).start();
        }
      } catch (Exception ignored) { }
    }).start();
  }

  @After public void tearDown() throws Exception {
    if (worker != null) worker.stop();
    echo.close();
    grid.shutdown();
  }

  private void connect(String token) {
    worker = new GridWorker(ShadowNetwork.newInstance(100), grid.url(), "node-1", token,
        statuses::add, RuntimeEnvironment.getApplication());
    worker.start();
  }

  @Test public void tunnelCarriesBytesBothWays() throws Exception {
    connect("secret");
    assertTrue(await(grid, "status:").contains("\"versionCode\":3"));
    assertTrue(statuses.contains("그리드 서버에 연결됨"));
    byte[] sent = new byte[300_000];
    new Random(1).nextBytes(sent);
    try (Socket client = new Socket(InetAddress.getLoopbackAddress(),
        grid.forward(0, "127.0.0.1", echo.getLocalPort()))) {
      client.getOutputStream().write(sent);
      byte[] back = client.getInputStream().readNBytes(sent.length);
      assertArrayEquals(sent, back);
    }
    await(grid, "tunnel closed:");
  }

  @Test public void badTunnelsAreClosedAndAFailedConnectionStops() throws Exception {
    connect("secret");
    await(grid, "worker connected");
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    closed.close();
    try (Socket client = new Socket(InetAddress.getLoopbackAddress(),
        grid.forward(0, "127.0.0.1", closed.getLocalPort()))) {
      assertTrue(await(grid, "tunnel closed:").split(" ").length > 3);
      assertEquals(-1, client.getInputStream().read());
    }

    try (Socket client = new Socket(InetAddress.getLoopbackAddress(),
        grid.forward(0, "127.0.0.1", echo.getLocalPort()))) {
      String id = await(grid, "tunnel opened:").substring("tunnel opened: ".length());
      UUID uuid = UUID.fromString(id);
      grid.worker.send(ByteString.of(ByteBuffer.allocate(29).putInt(BinaryFrame.MAGIC)
          .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
          .putLong(5).put((byte) 1).array()));
      assertEquals("tunnel closed: " + id + " Unexpected frame offset",
          await(grid, "tunnel closed:"));
    }

    worker.stop();
    connect("wrong");
    await(grid, "refused");
    for (int i = 0; i < 100 && !worker.isStopped(); i++) Thread.sleep(100);
    assertTrue(worker.isStopped());
    assertTrue(statuses.contains("그리드 서버 연결이 끊어졌습니다"));
  }
}
