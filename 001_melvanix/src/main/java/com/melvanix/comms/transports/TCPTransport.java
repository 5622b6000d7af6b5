/*
 * Opens a TCP client socket to a configured host and port and exposes its raw input and output
 * streams. Callers set ip and port, and optionally the timeouts, before connect(). connect()
 * resolves the host and connects within the connect timeout, then hands the socket to
 * connect(Socket), which applies linger, keep-alive and the read timeout and captures both
 * streams. connect(Socket) can also adopt a socket that is already connected. The connection state
 * is simply whether a socket is held, so after disconnect() the next connect() opens a fresh
 * socket.
 */
package com.melvanix.comms.transports;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import org.apache.log4j.Logger;

/**
 * TCP in-bound and out-bound streams.
 */
public class TCPTransport implements Transport {
  private static final Logger LOG = Logger.getLogger(TCPTransport.class);
  private Socket socket = null;
  private InputStream inBound = null;
  private OutputStream outBound = null;

  public void connect() throws IOException {
    // Returns at once while a socket is held, so repeated calls reuse the open connection instead
    // of dialling again.
    if (isConnected())
      return;
    connect(ip);
  }

  public void connect(Socket connectedSocket) throws IOException {
    this.socket = connectedSocket;
    // With linger on, close() waits for queued outbound data to be sent or for the linger time to
    // run out before returning.
    socket.setSoLinger(true, 2000);
    socket.setKeepAlive(true);
    // Reads on inBound throw SocketTimeoutException after readTimeout milliseconds of silence.
    socket.setSoTimeout(readTimeout);
    inBound = socket.getInputStream();
    outBound = socket.getOutputStream();
  }

  public String toString() {
    return "TCP network connection to " + ip + " port " + port;
  }

  protected void connect(String ipAddress) throws IOException {
    // The name is resolved first, so an unknown host fails with UnknownHostException before any
    // socket is created.
    InetAddress addr = InetAddress.getByName(ipAddress);
    SocketAddress socketAddress = new InetSocketAddress(addr, port);
    Socket mySocket = new Socket();
    try {
      mySocket.connect(socketAddress, connectTimeout);
    } catch (IOException ex) {
      try {
        // Closes the half-made socket so a failed attempt does not hold a descriptor, then
        // rethrows the original connect error.
        mySocket.close();
      } catch (IOException closeEx) {
        LOG.warn("Cannot close socket " + closeEx.getMessage());
      }
      throw ex;
    }
    connect(mySocket);
  }

  public void setWriteTimeout(int millis) {
// no direct way to set write timeouts in std library
  }

  public int getWriteTimeout() {
    return 0;
  }

  public int getReadTimeout() {
    return readTimeout;
  }

  private int readTimeout = 20000;

  public void setReadTimeout(int millis) {
    readTimeout = millis;
    // The value is always stored for the next connect; a live socket also gets it at once.
    if (isConnected())
      try {
        socket.setSoTimeout(millis);
      } catch (SocketException ex) {
        LOG.warn("Cannot set timeout " + ex.getMessage());
      }
  }

  public void disconnect() {
    try {
      if (socket != null)
        socket.close();
      if (inBound != null)
        inBound.close();
      if (outBound != null)
        outBound.close();
    } catch (IOException ex) {
      LOG.error("Disconnecting", ex);
    }
    // The fields are cleared even when a close failed, so isConnected() reports false afterwards.
    inBound = null;
    outBound = null;
    socket = null;
  }

  public OutputStream getOutBoundStream() {
    return outBound;
  }

  public InputStream getInBoundStream() {
    return inBound;
  }

  public boolean isConnected() {
    // Stays true from connect until disconnect, even if the peer has since closed the link.
    return socket != null;
  }

  private int connectTimeout = 5000;

  public void setConnectTimeout(int millis) {
    connectTimeout = millis;
  }

  public int getConnectTimeout() {
    return connectTimeout;
  }

  protected String ip = "";
  private int port;

  public void setIp(String ip) {
    this.ip = ip;
  }

  public String getIp() {
    return ip;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public int getPort() {
    return port;
  }
}
