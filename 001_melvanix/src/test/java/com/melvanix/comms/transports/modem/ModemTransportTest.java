/*
 * Dials through a Hayes-style modem faked with socat: SerialModemDetector must recognise it, and
 * the ModemTransport it creates must connect, carry data and disconnect. socat makes a
 * pseudo-terminal whose other side runs a bash loop answering AT commands. The test is skipped
 * when socat is not installed, and the socat process is destroyed after each test.
 */
package com.melvanix.comms.transports.modem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The modem route over a socat pty whose far end is a script answering AT with OK and ATD with
 * CONNECT, then echoing data lines.
 */
public class ModemTransportTest {
  /**
   * Lines end at carriage returns. ATD* is tested before *AT* so that a dial line gets CONNECT
   * 9600 and not OK. Any line without AT, such as the data sent after connecting, is written back
   * with its carriage return, which gives the echo the test reads.
   */
  private static final String FAR_END = "while IFS= read -r -d $'\\r' l; do case \"$l\" in"
      + " ATD*) printf 'CONNECT 9600\\r\\n' ;; *AT*) printf 'OK\\r\\n' ;; *) printf '%s\\r' \"$l\" ;; esac; done\n";

  private Process socat;

  @After
  public void stopSocat() {
    if (socat != null)
      socat.destroy();
  }

  @Test
  public void searchFindsModemAndTransportDialsThroughIt() throws Exception {
    assumeTrue(new File("/usr/bin/socat").canExecute());
    File dir = Files.createTempDirectory("modem").toFile();
    File script = new File(dir, "modem.sh");
    FileWriter w = new FileWriter(script);
    w.write(FAR_END);
    w.close();
    String port = new File(dir, "modem").getPath();
    socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "SYSTEM:bash " + script.getPath()).start();
    // socat creates the link a little later, so this polls up to 50 × 100 ms = 5 s. If the link
    // never appears, the detector check below fails.
    for (int i = 0; i < 50 && !new File(port).exists(); i++)
      Thread.sleep(100);

    SerialModemType type = new SerialModemType();
    type.setModemName("Hayes");
    type.setChallenges(new ModemATCommand[] {new ModemATCommand("AT", "OK", 300, 1000)});
    type.setInitCommand(new ModemATCommand("ATZ", "OK", 2000, 1000));
    type.setConnectCommand(new ModemATCommand("ATD", "CONNECT", 2000, 1000));
    SerialModemDetector detector = new SerialModemDetector();
    // The single challenge is AT, which must be answered with OK.
    assertTrue(detector.isModemOfType(port, type));

    ModemTransport modem = detector.createTransport(type, port);
    modem.setNumberToDial("5551234");
    modem.connect();
    assertTrue(modem.isConnected());
    modem.getOutBoundStream().write("ping\r".getBytes());
    InputStream in = modem.getInBoundStream();
    byte[] reply = new byte[5];
    // Reads one byte at a time because one read may return fewer than five bytes. A -1 at end of
    // stream becomes a wrong byte and fails the comparison.
    for (int n = 0; n < reply.length; n++)
      reply[n] = (byte) in.read();
    assertEquals("ping\r", new String(reply));
    modem.disconnect();
    assertTrue(!modem.isConnected());
  }
}
