/*
 * Holds one AT exchange: the text to send, a string the reply must contain, and read and write
 * timeouts in milliseconds, defaulting to AT expecting OK with 2000 ms each.
 */
package com.melvanix.comms.transports.modem;

public class ModemATCommand {

  public ModemATCommand() {
  }

  public ModemATCommand(String chal, String response, int rTo, int wTo) {
    challenge = chal;
    // The response is matched as a substring of the trimmed reply, not as the whole reply.
    expectedResponse = response;
    readTimeout = rTo;
    writeTimeout = wTo;
  }

  private String challenge = "AT";
  private String expectedResponse = "OK";
  /**
   * ModemTransport uses the read timeout as the modem's init or connect wait time, while
   * SerialModemDetector sleeps for it before reading a reply.
   */
  private int readTimeout = 2000;
  private int writeTimeout = 2000;

  public String toString() {
    return "Send " + challenge + ", expect " + expectedResponse;
  }

  public String getChallenge() {
    return challenge;
  }

  public void setChallenge(String challenge) {
    this.challenge = challenge;
  }

  public String getExpectedResponse() {
    return expectedResponse;
  }

  public void setExpectedResponse(String expectedResponse) {
    this.expectedResponse = expectedResponse;
  }

  public int getReadTimeout() {
    return readTimeout;
  }

  public void setReadTimeout(int timeout) {
    this.readTimeout = timeout;
  }

  public int getWriteTimeout() {
    return writeTimeout;
  }

  public void setWriteTimeout(int timeout) {
    this.writeTimeout = timeout;
  }
}
