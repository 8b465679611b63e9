/*
 * Stand-in for com.datum.tti.TimeStampServerTCP from an outside time-stamp client library that no registry
 * serves. Sends a request to a time-stamp server over the socket protocol of RFC 3161 section 3.3 (a four-byte length, a one-byte kind, then the message) and hands back the token of its response.
 */
package com.datum.tti;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

public class TimeStampServerTCP {

    private final String host;
    private final int port;

    /**
     * @param address "host:port", or a URL "tcp://host:port"; the port is 318 if none is given
     */
    public TimeStampServerTCP(String address) {
        URI uri = URI.create(address.contains("://") ? address : "tcp://" + address);
        this.host = uri.getHost();
        this.port = uri.getPort() < 0 ? 318 : uri.getPort();
    }

    /**
     * Send the encoded request and return the encoded time-stamp token of the response
     * @param timeout the connect and read timeout in milliseconds
     * @throws TTIException if the server refuses the request or answers with something else
     */
    public byte[] submitRequest(byte[] request, int timeout) throws TTIException, IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeout);
            socket.setSoTimeout(timeout);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(request.length + 1);
            out.writeByte(0);           // tsaMsg
            out.write(request);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int len = in.readInt();
            int kind = in.readUnsignedByte();
            if (len < 1) {
                throw new TTIException("Bad length " + len + " from time-stamp server");
            }
            byte[] response = new byte[len - 1];
            in.readFully(response);
            if (kind != 5 && kind != 6) {   // finalMsgRep, errorMsgRep
                throw new TTIException("Unexpected message kind " + kind + " from time-stamp server");
            }
            if (kind == 6) {
                throw new TTIException("Time-stamp server reported an error");
            }
            return TimeStampToken.fromResponse(request, response);
        }
    }
}
