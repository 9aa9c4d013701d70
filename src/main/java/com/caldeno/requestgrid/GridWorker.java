package com.caldeno.requestgrid;

import android.content.Context;
import android.net.Network;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

// Keeps one WebSocket to the grid server on a Wi-Fi network and relays the TCP tunnels that the
// server opens through it. It stops itself when the connection ends, so the service builds a new
// one.
final class GridWorker extends WebSocketListener {
  /**
   * How long a tunnel waits for window room, for its last acknowledgment, or for an
   * acknowledgment of its oldest frame: 60,000 ms.
   */
  private static final long ACK_TIMEOUT_MS = 60 * 1000;
  private static final int CONNECT_TIMEOUT_MS = 15 * 1000;

  private final Network network;
  private final Request request;
  private final Consumer<String> listener;
  private final OkHttpClient client;
  private final ManagedUpdate update;
  private final Map<String, Tunnel> tunnels = new ConcurrentHashMap<>();
  private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
  private volatile WebSocket socket;
  private volatile boolean stopped;

  private final class Tunnel {
    final String id;
    final Socket target;
    final SendWindow window = new SendWindow();
    /**
     * Payload bytes received from the server, the offset its next frame must carry.
     */
    long received;

    Tunnel(String id, Socket target) { this.id = id; this.target = target; }
  }

  GridWorker(Network network, String url, String nodeId, String token,
      Consumer<String> listener, Context context) {
    this.network = network;
    this.listener = listener;
    // Every socket, the WebSocket's and the update calls', goes through the Wi-Fi network.
    client = new OkHttpClient.Builder().socketFactory(network.getSocketFactory())
        .pingInterval(20, TimeUnit.SECONDS).build();
    request = new Request.Builder().url(url)
        .header("Authorization", "Bearer " + token)
        .header("X-Node-Id", nodeId).build();
    update = new ManagedUpdate(context, url, nodeId, token, client);
  }

  synchronized void start() {
    if (stopped || socket != null) return;
    listener.accept("그리드 서버에 연결 중");
    socket = client.newWebSocket(request, this);
    update.start();
  }

  boolean isStopped() { return stopped; }

  synchronized void stop() {
    if (stopped) return;
    stopped = true;
    ticker.shutdownNow();
    update.stop();
    if (socket != null) socket.close(1000, null);
    for (String id : tunnels.keySet()) drop(id);
  }

  @Override public void onOpen(WebSocket webSocket, Response response) {
    listener.accept("그리드 서버에 연결됨");
    ticker.scheduleWithFixedDelay(this::tick, 0, 15, TimeUnit.SECONDS);
  }

  @Override public void onClosing(WebSocket webSocket, int code, String reason) { lost(); }

  @Override public void onClosed(WebSocket webSocket, int code, String reason) { lost(); }

  @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
    lost();
  }

  private void lost() {
    // A worker stopped by the service stays quiet, so its status does not cover the new one's.
    if (!stopped) listener.accept("그리드 서버 연결이 끊어졌습니다");
    stop();
  }

  private void tick() {
    try {
      send(new JSONObject().put("type", "status").put("versionCode", BuildConfig.VERSION_CODE)
          .put("update", update.status()));
    } catch (JSONException ignored) { }
    for (Tunnel tunnel : tunnels.values()) {
      if (tunnel.window.expired(ACK_TIMEOUT_MS) && drop(tunnel.id)) {
        close(tunnel.id, "Acknowledgment timeout");
      }
    }
  }

  @Override public void onMessage(WebSocket webSocket, String text) {
    try {
      JSONObject message = new JSONObject(text);
      String id = message.getString("id");
      switch (message.getString("type")) {
        case "open":
          String host = message.getString("host");
          int port = message.getInt("port");
          new Thread(() -> relay(id, host, port), "tunnel-" + id).start();
          break;
        case "ack":
          Tunnel tunnel = tunnels.get(id);
          try {
            if (tunnel != null) tunnel.window.acknowledge(message.getLong("offset"));
          } catch (IOException error) {
            drop(id);
            close(id, error.getMessage());
          }
          break;
        case "close":
          drop(id);
          break;
        default:
          break;
      }
    } catch (JSONException error) {
      Log.w("RequestGrid", "Ignored message: " + error.getMessage());
    }
  }

  @Override public void onMessage(WebSocket webSocket, ByteString bytes) {
    final BinaryFrame frame;
    try {
      frame = BinaryFrame.decode(bytes.toByteArray());
    } catch (IOException error) {
      // A frame that names no readable tunnel breaks the protocol, so the connection ends.
      webSocket.close(1002, error.getMessage());
      lost();
      return;
    }
    Tunnel tunnel = tunnels.get(frame.id);
    try {
      if (tunnel == null) throw new IOException("Unknown tunnel");
      if (frame.offset != tunnel.received) throw new IOException("Unexpected frame offset");
      tunnel.target.getOutputStream().write(frame.data);
      tunnel.received += frame.data.length;
      send(new JSONObject().put("type", "ack").put("id", frame.id)
          .put("offset", tunnel.received));
    } catch (IOException | JSONException error) {
      drop(frame.id);
      close(frame.id, error.getMessage());
    }
  }

  // Connects the target, then sends what it reads as frames until it ends.
  private void relay(String id, String host, int port) {
    Tunnel tunnel = null;
    try {
      // The socket is created unconnected and then connected, so no name is resolved through the
      // network's own resolver.
      Socket target = network.getSocketFactory().createSocket();
      tunnel = new Tunnel(id, target);
      tunnels.put(id, tunnel);
      if (stopped) throw new IOException("Worker stopped");
      target.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
      send(new JSONObject().put("type", "opened").put("id", id));
      InputStream input = target.getInputStream();
      byte[] buffer = new byte[SendWindow.FRAME_BYTES];
      for (int read; (read = input.read(buffer)) != -1; ) {
        long offset = tunnel.window.reserve(read, ACK_TIMEOUT_MS);
        socket.send(ByteString.of(BinaryFrame.encode(id, offset, Arrays.copyOf(buffer, read))));
      }
      // The close is sent once the server has acknowledged every byte.
      tunnel.window.awaitDrained(ACK_TIMEOUT_MS);
      if (drop(id)) close(id, null);
    } catch (Exception error) {
      if (tunnel == null || drop(id)) close(id, String.valueOf(error.getMessage()));
    }
  }

  // Closes the tunnel's socket and window; true when it was still open.
  private boolean drop(String id) {
    Tunnel tunnel = tunnels.remove(id);
    if (tunnel == null) return false;
    try { tunnel.target.close(); } catch (IOException ignored) { }
    tunnel.window.close();
    return true;
  }

  private void close(String id, String error) {
    try {
      send(new JSONObject().put("type", "close").put("id", id).putOpt("error", error));
    } catch (JSONException ignored) { }
  }

  private void send(JSONObject message) {
    WebSocket webSocket = socket;
    if (webSocket != null) webSocket.send(message.toString());
  }
}
