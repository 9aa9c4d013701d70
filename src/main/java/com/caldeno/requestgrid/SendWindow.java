/*
 * Limits the unacknowledged data on one stream. reserve() gives each frame its starting byte
 * offset, and it blocks while 256 KiB or 32 frames are unacknowledged. acknowledge() accepts a
 * cumulative offset that ends a pending frame, drops the frames up to that offset and wakes any
 * waiters. close() makes every waiter and later call fail. All state is guarded by the object's
 * monitor.
 */
package com.caldeno.requestgrid;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

final class SendWindow {
  static final int FRAME_BYTES = 64 * 1024;
  static final int WINDOW_BYTES = 256 * 1024;
  static final int MAX_FRAMES = 32;
  /**
   * Upper limit for the cumulative byte offset.
   */
  static final long MAX_OFFSET = 9_007_199_254_740_991L;
  /**
   * Monotonic milliseconds, so deadlines do not move when the wall clock changes.
   */
  private static long now() { return System.nanoTime() / 1_000_000; }

  private static final class Frame {
    /**
     * end is the cumulative offset just after the frame, and at is when the frame was reserved.
     */
    final long end, at;
    Frame(long end, long at) { this.end = end; this.at = at; }
  }

  private final Deque<Frame> pending = new ArrayDeque<>();
  private long sent = 0, acked = 0;
  private boolean closed = false;

  /**
   * For example, with 200 KiB sent and none acknowledged, reserve(65536) waits, because 264 KiB
   * would exceed the window. It returns the frame's start offset.
   */
  synchronized long reserve(int bytes, long timeoutMs)
      throws IOException, InterruptedException {
    if (bytes < 1 || bytes > FRAME_BYTES) throw new IOException("Invalid frame size");
    long deadline = now() + timeoutMs;
    while (!closed && (sent - acked + bytes > WINDOW_BYTES
        || pending.size() >= MAX_FRAMES)) {
      long wait = deadline - now();
      if (wait <= 0) throw new IOException("Send window timed out");
      // The loop re-checks after every wakeup and recomputes the remaining wait.
      wait(wait);
    }
    if (closed) throw new IOException("Tunnel closed");
    // The check is written as a subtraction so that it cannot overflow a long.
    if (sent > MAX_OFFSET - bytes) throw new IOException("Tunnel counter overflow");
    long start = sent;
    sent += bytes;
    pending.addLast(new Frame(sent, now()));
    return start;
  }

  // Accepts only a cumulative offset that ends one of the pending frames.
  synchronized void acknowledge(long total) throws IOException {
    if (closed || total <= acked) throw new IOException("Invalid acknowledgment");
    boolean boundary = false;
    for (Frame frame : pending) {
      if (frame.end == total) { boundary = true; break; }
    }
    if (!boundary) throw new IOException("Acknowledgment is not a sent frame boundary");
    while (!pending.isEmpty() && pending.peekFirst().end <= total) pending.removeFirst();
    acked = total;
    notifyAll();
  }

  synchronized void awaitDrained(long timeoutMs) throws IOException, InterruptedException {
    long deadline = now() + timeoutMs;
    while (!closed && !pending.isEmpty()) {
      long wait = deadline - now();
      if (wait <= 0) throw new IOException("Acknowledgment timeout");
      wait(wait);
    }
    if (closed) throw new IOException("Tunnel closed");
  }

  synchronized boolean expired(long ageMs) {
    // True when the oldest unacknowledged frame was reserved at least ageMs ago.
    return !pending.isEmpty() && now() - pending.peekFirst().at >= ageMs;
  }

  synchronized long pendingBytes() { return sent - acked; }
  synchronized int pendingFrames() { return pending.size(); }
  synchronized void close() { closed = true; pending.clear(); notifyAll(); }
}
