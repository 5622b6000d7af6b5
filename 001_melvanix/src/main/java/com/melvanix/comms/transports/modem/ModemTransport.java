/*
 * Turns another Transport, typically a serial line, into a dial-up link by driving a Serialio
 * Modem over that source's streams. connect() opens the source, builds a Modem on its streams,
 * sends the init command and dials numberToDial. The Modem reports back through modemEvent(),
 * which records error messages in modemError and sets modemIsConnected when the dial request is
 * answered. After a successful dial, callers use the source's streams directly. Timeouts are held
 * by the source, so setSourceTransport must come before any timeout call.
 */
package com.melvanix.comms.transports.modem;

import Serialio.modem.Modem;
import Serialio.modem.ModemEvent;
import Serialio.modem.ModemInterfaceProvider;
import Serialio.modem.ModemStatusAcceptor;

import com.melvanix.comms.transports.SerialTransport;
import com.melvanix.comms.transports.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class ModemTransport implements Transport, ModemStatusAcceptor, ModemInterfaceProvider {
  private static final Logger LOG = Logger.getLogger(ModemTransport.class);
  private String title;
  private String numberToDial;
  private ModemATCommand initCommand;
  private ModemATCommand connectCommand;
  private Transport sourceTransport;
  private Modem modem;
  private OutputStream outBound;
  private InputStream inBound;
  private boolean modemIsConnected;

  /**
   * Needs sourceTransport, initCommand and connectCommand set beforehand, since each is used
   * without a check.
   */
  public synchronized void connect() throws IOException {
    // Cleared so the failure message below carries only an error reported during this attempt.
    modemError = "";
    sourceTransport.connect();
    outBound = sourceTransport.getOutBoundStream();
    inBound = sourceTransport.getInBoundStream();
    modem = new Modem(this, outBound, inBound);
    modem.setInitTime(initCommand.getReadTimeout());
    // The carriage return terminates the AT command line sent to the modem.
    modem.setInitCommand(initCommand.getChallenge() + "\r");
    modem.setModemStatusAcceptor(this);
    modem.setShowModemStatus(false);
    modem.setNotifyBeforeModemEvent(false);
    modem.setShowModemStatusExpert(false);
    modem.setShowModemData(false);
    modem.setPhoneNumber(numberToDial);
    modem.setConnectWaitTime(connectCommand.getReadTimeout());

    // Reset before dialling so the check below reflects only this dial, which modemEvent flags on
    // the response to request 3.
    modemIsConnected = false;
    // initialise, then wait
    modem.request(1);
    modem.request(6);
    if (!modem.isInitialized()) {
      // Closing the source on failure means a retry starts with a fresh source connect.
      sourceTransport.disconnect();
      throw new IOException("Cannot initialise modem");
    }
    // dial, then wait
    modem.request(3);
    modem.request(6);

    if (!modemIsConnected) {
      modem.stop();
      sourceTransport.disconnect();
      throw new IOException("Cannot connect: " + modemError);
    }
    // The modem is stopped on success too, after which the link is used through the raw source
    // streams.
    modem.stop();

    LOG.debug("Connected");
  }

  /**
   * The modem, created by connect, is restarted, because connect stopped it. Without one (the
   * source's connect failed) only the source is disconnected.
   */
  public synchronized void disconnect() {
    LOG.debug("Disconnecting");
    // hang up
    if (modem != null) {
      modem.start();
      modem.request(5);
      modem.request(6);
    }
    sourceTransport.disconnect();
  }

  /**
   * Called back by the Modem: reqType is the request the event belongs to and mevType the kind of
   * event. Only response events (type 5) change modemIsConnected: set true after request 3 and
   * false after request 5.
   */
  public void modemEvent(ModemEvent mev) {
    int reqType = mev.getEventRequest();
    int mevType = mev.getEventType();
    LOG.debug("event = " + mev);
    // events for request type 2 are ignored
    if (reqType == 2)
      return;

    switch (mevType) {
      case 1:
        // show the exception
        modemError = mev.getEventMessage();
        LOG.warn("Modem Event Exception:" + mev.getEventMessage());
        break;

      case 2:
        LOG.debug("Modem Connected");
        break;

      case 3:
        LOG.debug("Ignore ringing");
        break;

      case 5:
        // response to a request
        if (reqType == 1) {
          LOG.debug("Initialised");
        } else if (reqType == 3) {
          String msg = new String(modem.getConnectMsg());
          LOG.debug(msg);
          modemIsConnected = true;
        } else if (reqType == 5) {
          String msg = new String(modem.getConnectMsg());
          LOG.debug("Disconnected! " + msg);
          modemIsConnected = false;
        } else if (reqType == 7) {
          String msg = new String(modem.getConnectMsg());
          LOG.debug("Stopped " + msg);
        }
        break;

      default:
        break;
    }
  }

  /**
   * Latest message from an exception event; empty when none has arrived since connect() began.
   */
  private String modemError = "";

  /**
   * In case of Serial connection sets the DTR signal state.
   *
   * @param dtr true or false
   */
  public void setDTR(boolean dtr) {
    // Does nothing unless the source is a SerialTransport, as DTR is a serial line signal.
    if (!(sourceTransport instanceof SerialTransport))
      return;
    ((SerialTransport) sourceTransport).setDTR(dtr);
  }

  public boolean sigDSR() {
    // Non-serial sources always report DSR as asserted.
    if (!(sourceTransport instanceof SerialTransport))
      return true;
    return ((SerialTransport) sourceTransport).sigDSR();
  }

  public void statusMsgEvent(String message) {
    LOG.debug("Modem status callback: " + message);
  }

  public boolean isConnected() {
    // Reflects the dial state set by modemEvent, not whether the source is still open.
    return modemIsConnected;
  }

  public void setSourceTransport(Transport source) {
    this.sourceTransport = source;
  }

  public Transport getSourceTransport() {
    return sourceTransport;
  }

  public void setNumberToDial(String number) {
    numberToDial = number;
  }

  public String getNumberToDial() {
    return numberToDial;
  }

  public void setTitle(String modemTitle) {
    this.title = modemTitle;
  }

  public String getTitle() {
    return title;
  }

  public OutputStream getOutBoundStream() {
    // Checked only when assertions are enabled; otherwise the field is returned as it is, null
    // before the first connect.
    assert isConnected();
    return outBound;
  }

  public InputStream getInBoundStream() {
    assert isConnected();
    return inBound;
  }

  public void setReadTimeout(int millis) {
    // Timeouts live on the source, so a source must already be set or this throws
    // NullPointerException.
    sourceTransport.setReadTimeout(millis);
  }

  public void setWriteTimeout(int millis) {
    sourceTransport.setWriteTimeout(millis);
  }

  public int getWriteTimeout() {
    return sourceTransport.getWriteTimeout();
  }

  public int getReadTimeout() {
    return sourceTransport.getReadTimeout();
  }

  public String getDevName() {
    return "DeviceName";
  }

  public String toString() {
    return "Dial-up connection to " + getNumberToDial() + " with " + getTitle();
  }

  public ModemATCommand getInitCommand() {
    return initCommand;
  }

  public void setInitCommand(ModemATCommand initCommand) {
    this.initCommand = initCommand;
  }

  public ModemATCommand getConnectCommand() {
    return connectCommand;
  }

  public void setConnectCommand(ModemATCommand connectCommand) {
    this.connectCommand = connectCommand;
  }
}
