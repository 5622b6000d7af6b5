/*
 * Common contract for byte-stream links: connect, then read and write through the two streams,
 * with timeouts in milliseconds; ModemTransport wraps another Transport.
 */
package com.melvanix.comms.transports;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Generic interface for serial/TCP communication ports.
 */
public interface Transport {
  void connect() throws IOException;

  void disconnect();

  OutputStream getOutBoundStream();

  InputStream getInBoundStream();

  boolean isConnected();

  void setReadTimeout(int millis);

  int getReadTimeout();

  void setWriteTimeout(int millis);

  int getWriteTimeout();
}
