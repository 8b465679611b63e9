package org.galteza.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Create a {@link Socket Socket} with a timeout.
 */
public class TimedSocket {

    /**
     * Create a new socket connection.
     * 
     * @param address
     *           an InetAddress for the machine to connect to
     * @param port
     *           the port number to connect to
     * @param millis
     *           the longest time to wait for a successful connection
     * @exception InterruptedIOException
     *               if the socket could not be created in the given time
     * @exception IOException
     *               if the socket could not be created for another reason
     * 
     */

    public static Socket getSocket(InetAddress address, int port, int millis)
            throws InterruptedIOException, IOException {
        // The blocking connect runs on its own thread while this one polls it every 250 ms.
        ConnectThread ct = new ConnectThread(address, port);
        ct.start();

        int time = 0;
        while (true) {
            // Success is checked before failure; run sets only one of the two.
            if (ct.isConnected()) {
                return ct.getSocket();
            }
            if (ct.isError())
                throw ct.getException();
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                ct.abandon();
                throw new InterruptedIOException("Interrupted while connecting");
            }
            time += 250;
            // The wait is counted in 250 ms steps, so millis=1000 gives up at 1250 ms. A millis of
            // 0 or less still waits one step.
            if (time > millis) {
                ct.abandon();
                throw new InterruptedIOException("Could not connect for "
                        + millis + " milliseconds");
            }
        }
    }

    /**
     * Create a new socket connection.
     * 
     * @param host
     *           the hostname of the connection to make
     * @param port
     *           the port number to connect to
     * @param millis
     *           the longest time to wait for a successful connection
     * @exception InterruptedIOException
     *               if the socket could not be created in the given time
     * @exception IOException
     *               if the socket could not be created for another reason
     */

    public static Socket getSocket(String host, int port, int millis)
            throws InterruptedIOException, IOException {
        // Name lookup runs on the calling thread before polling starts, so its time does not count
        // towards millis.
        return getSocket(InetAddress.getByName(host), port, millis);
    }

    /**
     * Exactly one of host and address is set; run picks by host != null.
     */
    static class ConnectThread extends Thread {
        /**
         * Volatile so the polling thread sees the socket once run stores it.
         */
        private volatile Socket sok = null;
        private String host = null;
        private InetAddress address = null;
        private int port = 0;
        private volatile IOException iox = null;
        private boolean abandoned = false;

        public ConnectThread(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public ConnectThread(InetAddress address, int port) {
            this.address = address;
            this.port = port;
        }

        public void run() {
            Socket s = null;
            try {
                if (host != null) {
                    s = new Socket(host, port);
                } else {
                    s = new Socket(address, port);
                }
            } catch (IOException e) {
                this.iox = e;
                return;
            }
            // Stored only after construction succeeds, so a non-null sok means connected.
            synchronized (this) {
                if (!abandoned) {
                    this.sok = s;
                    return;
                }
            }
            try {
                s.close();
            } catch (IOException e) {
            }
        }

        private synchronized void abandon() {
            abandoned = true;
            if (sok != null) {
                try {
                    sok.close();
                } catch (IOException e) {
                }
            }
        }

        public boolean isConnected() {
            if (sok == null)
                return false;
            return true;
        }

        public boolean isError() {
            if (iox == null)
                return false;
            return true;
        }

        public Socket getSocket() {
            return this.sok;
        }

        public IOException getException() {
            return this.iox;
        }
    }
}
