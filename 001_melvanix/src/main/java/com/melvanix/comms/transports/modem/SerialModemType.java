/*
 * Describes one kind of serial modem as a JavaBean that SerialModemDetector decodes from
 * knownmodemtypes.xml. It holds the modem's name, its serial settings, the challenges that
 * recognise it, and the init and connect commands that ModemTransport later sends. Read and write
 * timeouts default to 5000 ms when the XML sets none.
 */
package com.melvanix.comms.transports.modem;

import Serialio.SerialConfig;

public class SerialModemType {
  private String modemName;
  /**
   * Each instance gets its own SerialConfig unless the XML replaces it, and the detector writes
   * the probed port name into it.
   */
  private SerialConfig serialConfig = new SerialConfig();
  /**
   * All of these are sent in order during detection, and a port must answer each one to match.
   */
  private ModemATCommand[] challenges;
  private ModemATCommand initCommand;
  private ModemATCommand connectCommand;
  /**
   * createTransport copies both timeouts onto the new ModemTransport, which hands them on to its
   * serial source.
   */
  private int readTimeout = 5000;
  private int writeTimeout = 5000;

  public String toString() {
    return modemName;
  }

  public ModemATCommand[] getChallenges() {
    return challenges;
  }

  public void setChallenges(ModemATCommand[] challenges) {
    this.challenges = challenges;
  }

  public String getModemName() {
    return modemName;
  }

  public void setModemName(String modemName) {
    this.modemName = modemName;
  }

  public SerialConfig getSerialConfig() {
    return serialConfig;
  }

  public void setSerialConfig(SerialConfig serialConfig) {
    this.serialConfig = serialConfig;
  }

  public ModemATCommand getConnectCommand() {
    return connectCommand;
  }

  public void setConnectCommand(ModemATCommand connectCommand) {
    this.connectCommand = connectCommand;
  }

  public ModemATCommand getInitCommand() {
    return initCommand;
  }

  public void setInitCommand(ModemATCommand initCommand) {
    this.initCommand = initCommand;
  }

  public int getReadTimeout() {
    return readTimeout;
  }

  public void setReadTimeout(int readTimeout) {
    this.readTimeout = readTimeout;
  }

  public int getWriteTimeout() {
    return writeTimeout;
  }

  public void setWriteTimeout(int writeTimeout) {
    this.writeTimeout = writeTimeout;
  }
}
