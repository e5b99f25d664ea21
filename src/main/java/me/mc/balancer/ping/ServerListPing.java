/*
 * Asks one game server for its status over a plain socket and returns the parsed reply. The caller
 * sets the address and the timeout, then calls fetchData. fetchData builds the handshake in a
 * buffer so its length can be written ahead of it, then sends a one-byte status request. It reads
 * the reply's length, packet id and JSON string, and Gson maps the JSON onto StatusResponse and
 * Players. An IOException or RuntimeException anywhere in the exchange ends in null.
 */
package me.mc.balancer.ping;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The game's server-list ping: a handshake with next state "status", then the status request,
 * whose JSON reply holds the online player count.
 */
public class ServerListPing {

    private final static Gson gson = new Gson();

    private InetSocketAddress address;
    private int timeout;

    public void setAddress (InetSocketAddress address) {
        this.address = address;
    }

    /**
     * In milliseconds, for connecting and for each read.
     */
    public void setTimeout (int timeout) {
        this.timeout = timeout;
    }

    /**
     * Returns null when the server does not answer or its reply cannot be read.
     */
    public StatusResponse fetchData () {
        try (Socket socket = new Socket()) {
            // A timeout that is still zero, because setTimeout was never called, means no limit on
            // the connect or on any read.
            socket.connect(address, timeout);
            socket.setSoTimeout(timeout);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());

            ByteArrayOutputStream handshake = new ByteArrayOutputStream();
            DataOutputStream packet = new DataOutputStream(handshake);
            packet.writeByte(0x00); // handshake
            // writeVarInt shifts unsigned, so -1 goes out as the five bytes ff ff ff ff 0f.
            writeVarInt(packet, -1); // protocol version: none in particular
            byte[] host = address.getHostString().getBytes(StandardCharsets.UTF_8);
            writeVarInt(packet, host.length);
            packet.write(host);
            // writeShort keeps the low 16 bits, so every port up to 65535 fits as an unsigned
            // value.
            packet.writeShort(address.getPort());
            writeVarInt(packet, 1); // next state: status

            writeVarInt(out, handshake.size());
            handshake.writeTo(out);
            out.writeByte(1); // status request: length 1, packet 0x00
            out.writeByte(0x00);
            out.flush();

            // The outer length is read only to get past it; the JSON length below decides how much
            // is read.
            readVarInt(in); // packet length
            if (readVarInt(in) != 0x00) {
                return null;
            }
            // A corrupt negative length throws NegativeArraySizeException, which the catch turns
            // into null. readFully waits for every byte, up to the read timeout.
            byte[] json = new byte[readVarInt(in)];
            in.readFully(json);
            StatusResponse response = gson.fromJson(new String(json, StandardCharsets.UTF_8), StatusResponse.class);
            // A reply without a players object counts as no answer. A players object without
            // online maps to 0.
            return response == null || response.players == null ? null : response;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void writeVarInt (DataOutputStream out, int value) throws IOException {
        // Seven bits go in each byte, lowest first, with the high bit set on every byte but the
        // last; 300 goes out as ac 02.
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    private static int readVarInt (DataInputStream in) throws IOException {
        int value = 0;
        // Shifts run 0, 7, 14, 21 and 28, and bits of the fifth byte that pass bit 31 are lost. A
        // sixth continuation byte is refused.
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = in.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("VarInt longer than 5 bytes");
    }

    /**
     * Gson fills the private fields by reflection, and JSON members other than players are
     * ignored.
     */
    public static class StatusResponse {
        private Players players;

        public Players getPlayers () {
            return players;
        }
    }

    public static class Players {
        private int online;

        public int getOnline () {
            return online;
        }
    }
}
