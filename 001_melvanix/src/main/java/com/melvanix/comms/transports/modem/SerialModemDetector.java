/*
 * Probes serial ports for known modems. Modem types are decoded from the XML resource
 * knownmodemtypes.xml beside this class, and each port is tried against each type in list order by
 * sending that type's AT challenges and checking the replies. searchAllPorts() runs this over
 * every port the library lists and maps each port to the first type that answered.
 * createTransport() then wraps a found type and port into a ModemTransport over a SerialTransport.
 * Probing is sequential, and each challenge sleeps for its full read timeout, so a search can take
 * seconds per port.
 */
package com.melvanix.comms.transports.modem;

import Serialio.SerialPortLocal;

import com.melvanix.comms.transports.SerialTransport;

import java.beans.XMLDecoder;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SerialModemDetector {
  private static final Logger LOG = Logger.getLogger(SerialModemDetector.class);

  public List<SerialModemType> getKnownModemTypes() {
    List<SerialModemType> modems = new ArrayList<SerialModemType>();
    InputStream is = getClass().getResourceAsStream("knownmodemtypes.xml");
    try {
      XMLDecoder decoder = new XMLDecoder(is);
      try {
        // read until the decoder runs out of objects
        while (true)
          modems.add((SerialModemType) decoder.readObject());
      } catch (Exception ex) {
        // XMLDecoder reports the end of input with an exception, so any exception ends the list
        // and keeps the entries already read.
        decoder.close();
      }
    }
    finally {
      try {
        is.close();
      } catch (IOException ex) {
      }
    }
    return modems;
  }


  public SerialModemType searchForModem(String portName, List<SerialModemType> allModems) {
    LOG.debug("Searching for modem on " + portName);
    // First match wins, so earlier types in the XML take precedence when several would answer;
    // null when none does.
    for (SerialModemType modemType : allModems)
      if (isModemOfType(portName, modemType))
        return modemType;
    return null;
  }

  public boolean isModemOfType(String portName, SerialModemType modemType) {
    // Writes the port into the type's own SerialConfig, so the type keeps the last port probed.
    modemType.getSerialConfig().setPortName(portName);
    SerialPortLocal port = null;
    try {
      port = new SerialPortLocal(modemType.getSerialConfig());
      port.configure();
      // A port that could not be opened counts as no match.
      if (!(port.isOpen()))
        return false;
      try {
        LOG.debug("Testing for modem " + modemType);
        // Each challenge must be answered in order, and the first bad reply ends the test; an
        // empty challenge array passes any port that opens.
        for (ModemATCommand challenge : modemType.getChallenges())
          if (!validResponseToChallenge(port, challenge))
            return false;
        LOG.info("Found modem " + modemType + " on " + portName);
        return true;
      }
      finally {
        // Closes the port on every outcome once it is open, so the next type or port can open it
        // again.
        port.close();
      }
    } catch (IOException ex) {
      return false;
    }

  }

  public ModemTransport createTransport(SerialModemType mType, String portName) {
    SerialTransport st = new SerialTransport();
    st.setSerialConfig(mType.getSerialConfig());
    st.setPortName(portName);
    ModemTransport mt = new ModemTransport();
    mt.setSourceTransport(st);
    mt.setTitle(mType.getModemName() + " on " + portName);
    mt.setConnectCommand(mType.getConnectCommand());
    mt.setInitCommand(mType.getInitCommand());
    mt.setReadTimeout(mType.getReadTimeout());
    // The source is set before the timeouts because ModemTransport passes them straight through to
    // it.
    mt.setWriteTimeout(mType.getWriteTimeout());
    return mt;
  }

  public boolean validResponseToChallenge(SerialPortLocal port, ModemATCommand challenge) {
    try {
      port.setTimeoutTx(challenge.getWriteTimeout());
      port.setTimeoutRx(challenge.getReadTimeout());
      port.setDTR(true);
      port.putString(challenge.getChallenge() + "\r");
      byte[] buf = new byte[256];
      // Sleeps the whole read timeout, then reads once, so the reply must arrive within that
      // window and only its first 256 bytes are read.
      waitFor(challenge.getReadTimeout());
      int size = port.getData(buf);
      if (size == 0)
        return false;
      String reply = new String(buf, 0, size).trim();
      LOG.debug("Modem replied: '" + reply + "' to '" + challenge.getChallenge() + "'");
      // Substring match: with OK expected, a reply that first echoes the command, such as AT
      // followed by OK, still passes.
      return reply.indexOf(challenge.getExpectedResponse()) >= 0;
    } catch (IOException e) {
      System.out.println(e.getMessage());
    }
    return false;
  }

  public Map<String, SerialModemType> searchAllPorts() {
    Map<String, SerialModemType> modems = new HashMap<String, SerialModemType>();
    try {
      List<SerialModemType> knownModems = getKnownModemTypes();
      // Known types are loaded once for all ports; for example, with two types whose first 2000 ms
      // challenge gets no reply, each port costs at least 4 s.
      for (String portName : SerialPortLocal.getPortList()) {
        SerialModemType modem = searchForModem(portName, knownModems);
        if (modem != null)
          modems.put(portName, modem);
      }
    } catch (Throwable e) {
      LOG.warn("Cannot enumerate COM ports " + e.getMessage());
    }
    return modems;
  }

  private static void waitFor(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

}
