package com.melvanix.comms.transports;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * This class provide an interface where the user can login to a unix shell.
 * No other operating systems are supported.
 * The user has to provide a username and password to login.
 * After login a shell command is written to the unix command line.
 * The shell can disconnect it self by simply stopping its execution.
 * After this the transport layer disconnects.
 *
 * The connect to username/password connection only works correctly if there is
 * no authentication happening at all (Except telnetd performing a quality check
 * on the login). This is because immediately after a login promt is found the
 * username is sent and during the authentication the bytes received from the
 * shell are ignored and not passed.
 */
public class ShellLoginTransport implements Transport {

    private static final Logger LOG = Logger.getLogger(ShellLoginTransport.class);

    private Transport sourceTransport;

    /**
     * Must be set before connect and before any method that delegates to the source.
     */
    public void setSourceTransport(Transport transport) {
        this.sourceTransport = transport;
    }

    public Transport getSourceTransport() {
        return sourceTransport;
    }

    @Override
    public String toString() {
        return sourceTransport.toString();
    }

    private InputStream inBound = null;
    private OutputStream outBound = null;
    private Writer outText;
    private Reader inText;

    public void connect() throws IOException {
        // The source is connected first. Any failure during login or the interpreter launch
        // disconnects it before rethrowing.
        sourceTransport.connect();

        try {
            inBound = sourceTransport.getInBoundStream();
            outBound = sourceTransport.getOutBoundStream();
            // The writer and reader use the platform default charset.
            outText = new OutputStreamWriter(outBound);
            inText = new InputStreamReader(inBound);

            login();
            startInterpreter();
        } catch (IOException ex) {
            sourceTransport.disconnect();
            throw ex;
        }
    }

    public void disconnect() {

        if (outText != null) {
            try {
                // Sends exit so the remote shell ends before the link drops. A write failure does not
                // stop the disconnect.
                writeLine("exit");
            } catch (IOException ex) {
                // Ignore error (it is probably already dead anyway)
                LOG.warn("Cannot exit shell " + ex.getLocalizedMessage());
            }
        }
        sourceTransport.disconnect();
    }

    public int getReadTimeout() {
        return sourceTransport.getReadTimeout();
    }

    /**
     * Both timeout setters do nothing. The getters report the source's values.
     */
    public void setReadTimeout(int millis) {
    }

    /**
     * Each prompt read sleeps this long before draining. The first response and the interpreter
     * launch wait twice as long. With 1000: 2000 + 1000 + 1000 + 2000 ms of fixed waiting.
     */
    private int connectTimeout = 1000;

    public void setConnectTimeout(int millis) {
        this.connectTimeout = millis;
    }

    public void setWriteTimeout(int millis) {
    }

    public int getWriteTimeout() {
        return sourceTransport.getWriteTimeout();
    }

    /**
     * Does the shell login. If the source is a serial transport, DTR is raised first.
     */
    private void login() throws IOException {
        // DTR is raised only for serial sources.
        if (sourceTransport instanceof SerialTransport) {
            ((SerialTransport) sourceTransport).setDTR(true);
        }

        // writeLine appends '\n', so this sends two newlines to prompt the remote side.
        writeLine("\n");

        String firstResponse = readAll(2 * connectTimeout);
        // A response ending in "# " is taken as already logged in, and the login exchange is
        // skipped.
        if (firstResponse.endsWith("# ")) {
            return;
        }
        // Matching is exact and case-sensitive: "login: " needs the trailing space, and the later
        // "password:" check needs none.
        if (!firstResponse.endsWith("login: ")) {
            throw new IOException("Bad response");
        }

        writeLine(loginUserName);

        if (!readAll(connectTimeout).endsWith("password:")) {
            throw new IOException("Bad response");
        }

        writeLine(loginPassword);
        // The response after the password is read and discarded without checking it.
        readAll(connectTimeout);
    }

    public void setUserName(String s) {
        loginUserName = s;
    }

    public void setPassword(String s) {
        loginPassword = s;
    }

    public void setLaunchCommand(String s) {
        shellCommand = s;
    }

    public String getLaunchCommand() {
        return shellCommand;
    }

    /**
     * Default login credentials.
     */
    private String loginUserName = "root";
    private String loginPassword = "<password>";

    /**
     * Puts the serial line into raw mode without echo, then launches the interpreter.
     */
    private String shellCommand= "stty +raw -osflow -isflow +lksflow +ihflow +ohflow +lkhflow -echo -isig -echok -echonl -echoe </dev/ser1 ; exec /home/impedo/imp -t30";

    /**
     * When the connection is established this command starts the interpreter.
     *
     * @throws java.io.IOException If there is a connection error.
     */
    private void startInterpreter() throws IOException {
        // Every shell command line is sent as a single line, and whatever comes back is discarded.
        writeLine(shellCommand);
        readAll(2 * connectTimeout);
    }

    /**
     * Just sleeps for <code>millis</code> milliseconds.
     *
     * @param millis number of milliseconds to sleep for
     */
    private void waitFor(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits for a read and then a read all
     *
     * @param waitFor the number of milliseconds to wait for the bytes to arrive
     * @return String containing the result
     * @throws java.io.IOException If there is a connection error.
     */
    private String readAll(int waitFor) throws IOException {
        // A fixed sleep, then only what is already ready is drained. Later bytes are left unread,
        // and an empty string comes back if nothing arrived.
        waitFor(waitFor);

        StringBuffer text = new StringBuffer();
        char[] readBuffer = new char[512];
        while (inText.ready()) {
            int size = inText.read(readBuffer);
            text.append(readBuffer, 0, size);
        }
        LOG.debug("RX=[" + text + "]");
        return text.toString();
    }

    private void writeLine(String s) throws IOException {
        // Flushed on every line so each prompt reply is sent at once.
        outText.write(s + '\n');
        outText.flush();
        // The password is never written to the log
        LOG.debug("TX=[" + (s != null && s.equals(loginPassword) ? "****" : s) + "]");
    }

    /**
     * Returns the source's raw streams, not the text writer and reader used during login.
     */
    public OutputStream getOutBoundStream() {
        return outBound;
    }

    public InputStream getInBoundStream() {
        return inBound;
    }

    public boolean isConnected() {
        return sourceTransport.isConnected();
    }

    public String getLoginPassword() {
        return loginPassword;
    }

    public void setLoginPassword(String loginPassword) {
        this.loginPassword = loginPassword;
    }

    public String getLoginUserName() {
        return loginUserName;
    }

    public void setLoginUserName(String loginUserName) {
        this.loginUserName = loginUserName;
    }

    public String getShellCommand() {
        return shellCommand;
    }

    public void setShellCommand(String shellCommand) {
        this.shellCommand = shellCommand;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }
}
