// Stand-in for the grid server, which commands other machines and can't be had here: built on
// okhttp3.mockwebserver.MockWebServer, on loopback only. It accepts the worker's WebSocket for one
// node ID and token (401 for any other), prints what it hears, relays each client of its forward
// port through a tunnel of the worker to one target, and serves the worker-update endpoints.
package standin;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;
import okio.ByteString;

import org.json.JSONObject;

public final class GridServer {
  /**
   * Every line the stand-in printed, for tests to wait on.
   */
  public final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
  /**
   * The connected worker's WebSocket, or null.
   */
  public volatile WebSocket worker;
  private final MockWebServer server = new MockWebServer();
  private final String nodeId, token;
  private final Map<String, Socket> clients = new ConcurrentHashMap<>();
  private final Map<String, Long> received = new ConcurrentHashMap<>();
  private volatile File apk;
  private volatile int versionCode;
  private volatile String sha256;

  public GridServer(String nodeId, String token) {
    this.nodeId = nodeId;
    this.token = token;
    server.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) {
        return answer(request);
      }
    });
  }

  public void start(int port) throws Exception {
    server.start(InetAddress.getLoopbackAddress(), port);
  }

  public String url() { return "ws://127.0.0.1:" + server.getPort() + "/worker"; }

  public void shutdown() throws Exception { server.shutdown(); }

  // Offers an APK as a release; its hash and size are those of the file now.
  public void offer(File file, int version) throws Exception {
    sha256 = ByteString.of(MessageDigest.getInstance("SHA-256")
        .digest(Files.readAllBytes(file.toPath()))).hex();
    versionCode = version;
    apk = file;
  }

  private void hear(String line) {
    System.out.println("[grid] " + line);
    heard.add(line);
  }

  private MockResponse answer(RecordedRequest request) {
    if (!("Bearer " + token).equals(request.getHeader("Authorization"))
        || !nodeId.equals(request.getHeader("X-Node-Id"))) {
      hear("refused " + request.getPath());
      return new MockResponse().setResponseCode(401);
    }
    String path = request.getPath();
    try {
      if (path.equals("/worker-update/release")) {
        if (apk == null) return new MockResponse().setResponseCode(404);
        hear("release offered: " + versionCode);
        return new MockResponse().setBody(new JSONObject().put("release", new JSONObject()
            .put("versionCode", versionCode).put("sha256", sha256)
            .put("bytes", apk.length())).toString());
      }
      if (path.equals("/worker-update/apk/" + sha256)) {
        hear("apk sent");
        return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(apk.toPath())));
      }
      if (path.equals("/worker-update/install")) {
        hear("install claimed: " + request.getBody().readUtf8());
        return new MockResponse();
      }
    } catch (Exception error) {
      return new MockResponse().setResponseCode(500);
    }
    if (path.startsWith("/worker-update/")) return new MockResponse().setResponseCode(404);
    return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
      @Override public void onOpen(WebSocket webSocket, Response response) {
        worker = webSocket;
        hear("worker connected: " + nodeId);
      }

      @Override public void onMessage(WebSocket webSocket, String text) {
        try {
          heardText(text);
        } catch (Exception error) {
          hear("bad message: " + text);
        }
      }

      @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
        ByteBuffer frame = bytes.asByteBuffer();
        frame.getInt();
        String id = new UUID(frame.getLong(), frame.getLong()).toString();
        frame.getLong();
        Socket client = clients.get(id);
        try {
          client.getOutputStream().write(bytes.substring(28).toByteArray());
          long total = received.merge(id, (long) bytes.size() - 28, Long::sum);
          webSocket.send(new JSONObject().put("type", "ack").put("id", id)
              .put("offset", total).toString());
        } catch (Exception error) {
          closeClient(id);
        }
      }

      @Override public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
      }

      @Override public void onClosed(WebSocket webSocket, int code, String reason) {
        hear("worker disconnected");
      }

      @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
        hear("worker disconnected");
      }
    });
  }

  private void heardText(String text) throws Exception {
    JSONObject message = new JSONObject(text);
    String type = message.optString("type");
    String id = message.optString("id");
    if (type.equals("status")) hear("status: " + text);
    if (type.equals("opened")) {
      hear("tunnel opened: " + id);
      new Thread(() -> pump(id)).start();
    }
    if (type.equals("close")) {
      hear("tunnel closed: " + id + " " + message.optString("error"));
      closeClient(id);
    }
  }

  // Sends what a forward client writes to the worker as frames; its end closes the tunnel.
  private void pump(String id) {
    long offset = 0;
    byte[] buffer = new byte[65536];
    UUID tunnel = UUID.fromString(id);
    try {
      InputStream input = clients.get(id).getInputStream();
      for (int read; (read = input.read(buffer)) != -1; offset += read) {
        worker.send(ByteString.of(ByteBuffer.allocate(28 + read).putInt(0x52524732)
            .putLong(tunnel.getMostSignificantBits()).putLong(tunnel.getLeastSignificantBits())
            .putLong(offset).put(buffer, 0, read).array()));
      }
    } catch (Exception ignored) {
      // A client closed by the worker's close ends here too.
    }
    if (closeClient(id)) {
      worker.send("{\"type\":\"close\",\"id\":\"" + id + "\"}");
      hear("tunnel closed: " + id);
    }
  }

  private boolean closeClient(String id) {
    Socket client = clients.remove(id);
    received.remove(id);
    if (client == null) return false;
    try { client.close(); } catch (Exception ignored) { }
    return true;
  }

  // Relays each client of a loopback port through a new tunnel to host:port; returns the port.
  public int forward(int port, String host, int targetPort) throws Exception {
    ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread accept = new Thread(() -> {
      while (true) {
        try {
          Socket client = listener.accept();
          String id = UUID.randomUUID().toString();
          clients.put(id, client);
          WebSocket webSocket = worker;
          if (webSocket == null || !webSocket.send(new JSONObject().put("type", "open")
              .put("id", id).put("host", host).put("port", targetPort).toString())) {
            closeClient(id);
          }
        } catch (Exception error) {
          return;
        }
      }
    });
    accept.setDaemon(true);
    accept.start();
    return listener.getLocalPort();
  }

  // GridServer <port> <nodeId> <token> <forwardPort> <targetHost:port> [<apk> <versionCode>]
  public static void main(String[] args) throws Exception {
    GridServer grid = new GridServer(args[1], args[2]);
    if (args.length > 6) grid.offer(new File(args[5]), Integer.parseInt(args[6]));
    grid.start(Integer.parseInt(args[0]));
    String[] target = args[4].split(":");
    int forward = grid.forward(Integer.parseInt(args[3]), target[0], Integer.parseInt(target[1]));
    System.out.println("[grid] listening on " + grid.url() + ", forward port " + forward);
    Thread.currentThread().join();
  }
}
