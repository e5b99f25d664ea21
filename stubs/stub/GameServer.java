/*
 * STAND-IN, not part of the plug-in: a game server that only answers the server-list ping.
 * It listens on a loopback port and answers the handshake, the status request (with a status
 * whose players.online is the count given at its start) and the ping/pong, until it is stopped.
 * Start: java -cp target/test-classes:<gson> stub.GameServer <port> <online players>
 */
package stub;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class GameServer implements AutoCloseable {

    private final ServerSocket socket;
    private final int online;

    /**
     * Port 0 takes a free port.
     */
    public GameServer (int port, int online) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.online = online;
        Thread accept = new Thread(this::acceptLoop, "game-server-" + getPort());
        accept.setDaemon(true);
        accept.start();
    }

    public static void main (String[] args) throws IOException, InterruptedException {
        GameServer server = new GameServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("game server on port " + server.getPort() + " with " + args[1] + " players online");
        Thread.sleep(Long.MAX_VALUE); // until it is killed
    }

    public int getPort () {
        return socket.getLocalPort();
    }

    @Override
    public void close () throws IOException {
        socket.close();
    }

    private void acceptLoop () {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                answer(new DataInputStream(client.getInputStream()), new DataOutputStream(client.getOutputStream()));
            } catch (IOException e) {
                // the client went away, or the server was closed
            }
        }
    }

    private void answer (DataInputStream in, DataOutputStream out) throws IOException {
        DataInputStream handshake = packet(in);
        if (varInt(handshake) != 0x00) return;
        varInt(handshake); // protocol version
        handshake.skipBytes(varInt(handshake) + 2); // host and port
        if (varInt(handshake) != 1) return; // only the status state is served

        if (varInt(packet(in)) != 0x00) return; // status request
        JsonObject players = new JsonObject();
        players.addProperty("max", 100);
        players.addProperty("online", online);
        JsonObject status = new JsonObject();
        status.add("players", players);
        status.addProperty("description", "stand-in game server");
        byte[] json = status.toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        response.write(0x00);
        writeVarInt(response, json.length);
        response.write(json);
        send(out, response);

        DataInputStream ping = packet(in); // the client may close here instead
        if (varInt(ping) == 0x01) {
            ByteArrayOutputStream pong = new ByteArrayOutputStream();
            pong.write(0x01);
            new DataOutputStream(pong).writeLong(ping.readLong());
            send(out, pong);
        }
    }

    private static DataInputStream packet (DataInputStream in) throws IOException {
        byte[] body = new byte[varInt(in)];
        in.readFully(body);
        return new DataInputStream(new ByteArrayInputStream(body));
    }

    private static void send (DataOutputStream out, ByteArrayOutputStream body) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        writeVarInt(frame, body.size());
        body.writeTo(frame);
        frame.writeTo(out);
        out.flush();
    }

    private static int varInt (InputStream in) throws IOException {
        int result = 0;
        int read = 0;
        int b;
        do {
            b = in.read();
            if (b < 0 || read == 5) throw new IOException("bad VarInt");
            result |= (b & 0x7F) << (7 * read++);
        } while ((b & 0x80) != 0);
        return result;
    }

    private static void writeVarInt (ByteArrayOutputStream out, int value) {
        do {
            int b = value & 0x7F;
            value >>>= 7;
            out.write(value != 0 ? b | 0x80 : b);
        } while (value != 0);
    }
}
