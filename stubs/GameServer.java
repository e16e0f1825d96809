// Stand-in for the multiplayer game server: UDP lobby and two-player rooms on 127.0.0.1, written from NetworkClient's code.
//
// Run: java stubs/GameServer.java [port]     (lobby on 127.0.0.1, default port 7001; each room
// gets its own UDP port on 127.0.0.1, announced to the client in message 26)
//
// Packets: byte type, then (for every type except 1, 2, 3, 7, 20, 21, 22, 27, 28) a big-endian
// int sequence number, then the fields: big-endian ints, bytes, and strings as an int byte
// count followed by UTF-16BE chars. [3][seq] acknowledges a sequenced packet; a longer packet
// starting with 3 is the client's hello. Sequence numbers start at 0 on each connection (the
// lobby after a hello, a room after the client re-opens its socket on the room's port); the
// client takes them strictly in order, so everything unacknowledged is re-sent in order.

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer {
    static final long RESEND_MS = 500, KEEPALIVE_MS = 5000, TIMEOUT_MS = 30000, TICKET_MS = 30000;

    /** One client socket talking to one of our sockets (the lobby's or a room's). */
    static class Chan {
        DatagramSocket sock;
        SocketAddress addr;
        Player player;
        int outSeq, inNext;
        List<byte[]> unacked = new ArrayList<>();
        long heard = System.currentTimeMillis(), lastSend;
    }

    static class Player {
        String name = "";
        Chan chan;
        Room room;
        int slot = -1;
        boolean ready, waveDone;
        int[] report;
    }

    static class Room {
        int id;
        String name;
        DatagramSocket sock;
        Player[] slots = new Player[2];
        boolean started;
        int wave;
        int[] waveData;
    }

    static class Ticket {
        Player player;
        Room room;
        long made = System.currentTimeMillis();
    }

    static final Object lock = new Object();
    static final Map<String, Chan> chans = new HashMap<>();
    static final Map<Integer, Ticket> tickets = new HashMap<>();
    static final Map<String, String> accounts = new HashMap<>();
    static final List<Room> rooms = new ArrayList<>();
    static final Random random = new Random();
    static InetAddress host;
    static int nextRoomId = 1;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7001;
        host = InetAddress.getByName("127.0.0.1");
        DatagramSocket lobby = new DatagramSocket(new InetSocketAddress(host, port));
        listen(lobby);
        System.out.println("GameServer lobby on udp 127.0.0.1:" + port);
        while (true) {
            Thread.sleep(250);
            synchronized (lock) {
                tick();
            }
        }
    }

    static void listen(DatagramSocket sock) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (!sock.isClosed()) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    sock.receive(p);
                } catch (IOException e) {
                    break;
                }
                byte[] data = java.util.Arrays.copyOf(p.getData(), p.getLength());
                synchronized (lock) {
                    try {
                        receive(sock, p.getSocketAddress(), data);
                    } catch (Exception e) {
                        System.out.println("bad packet from " + p.getSocketAddress() + ": " + e);
                    }
                }
            }
        }, "udp-" + sock.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    static boolean hasSequence(int type) {
        return type != 1 && type != 2 && type != 3 && type != 7 && type != 20 && type != 21
                && type != 22 && type != 27 && type != 28;
    }

    static String key(DatagramSocket sock, SocketAddress addr) {
        return sock.getLocalPort() + "/" + addr;
    }

    static Chan newChan(DatagramSocket sock, SocketAddress addr) {
        Chan c = new Chan();
        c.sock = sock;
        c.addr = addr;
        chans.put(key(sock, addr), c);
        return c;
    }

    // ---- receiving ----

    static void receive(DatagramSocket sock, SocketAddress addr, byte[] d) throws IOException {
        if (d.length == 0) return;
        int type = d[0];
        Chan c = chans.get(key(sock, addr));

        if (type == 3 && d.length == 5) { // acknowledgement of our packet d[1..4]
            if (c != null) {
                int seq = intAt(d, 1);
                c.unacked.removeIf(p -> intAt(p, 1) <= seq);
                c.heard = System.currentTimeMillis();
            }
            return;
        }
        if (type == 3) { // hello: a fresh lobby session, numbering starts again at 0
            if (c != null) dropChan(c);
            c = newChan(sock, addr);
            send(c, 22, "Local stand-in server", chans.size()); // players online, counting this one
            String version = "?";
            try {
                version = readString(new DataInputStream(new ByteArrayInputStream(d, 5, d.length - 5)));
            } catch (IOException ignored) {
            }
            System.out.println(addr + " hello (" + version + ")");
            return;
        }
        if (c == null) {
            if (type == 7 || type == 2) return;
            c = newChan(sock, addr);
        }
        c.heard = System.currentTimeMillis();
        if (type == 2) return; // answer to our keep-alive 1
        if (type == 7) { // quit
            System.out.println(addr + " quit" + (c.player != null ? " (" + c.player.name + ")" : ""));
            dropChan(c);
            return;
        }
        if (!hasSequence(type) || d.length < 5) return;
        int seq = intAt(d, 1);
        if (seq < c.inNext) { // already handled, the ack was lost
            ack(c, seq);
            return;
        }
        if (seq > c.inNext) return; // a gap: wait for the missing one
        c.inNext++;
        ack(c, seq);
        handle(c, type, new DataInputStream(new ByteArrayInputStream(d, 5, d.length - 5)));
    }

    static void handle(Chan c, int type, DataInputStream in) throws IOException {
        Player p = c.player;
        switch (type) {
            case 5: { // credentials: name, password
                String name = readString(in);
                String password = readString(in); // a name keeps the password it first came with
                if (name.isEmpty() || !password.equals(accounts.getOrDefault(name, password))) {
                    System.out.println(c.addr + " login refused " + name);
                    send(c, 23, (byte) 1); // the client shows "wrong phone or password" (text 20)
                    return;
                }
                accounts.put(name, password);
                if (p == null) {
                    p = new Player();
                    p.chan = c;
                    c.player = p;
                }
                p.name = name;
                System.out.println(c.addr + " login " + name);
                send(c, 23, (byte) 0);
                return;
            }
            case 9: // ping: the acknowledgement is the answer
                return;
            case 6: // leave the room (if any) and get a room
                if (p == null) return;
                leaveRoom(p);
                assignRoom(p, c);
                return;
            case 40: { // the room's session id, first message on the room's port
                Ticket t = tickets.remove(in.readInt());
                if (t == null || !rooms.contains(t.room)) {
                    send(c, 61);
                    return;
                }
                Room r = t.room;
                int slot = r.slots[0] == null ? 0 : r.slots[1] == null ? 1 : -1;
                if (r.started || slot < 0) {
                    send(c, 25);
                    return;
                }
                p = t.player;
                if (p.chan != null && p.chan != c) chans.remove(key(p.chan.sock, p.chan.addr));
                p.chan = c;
                c.player = p;
                leaveRoom(p);
                p.room = r;
                p.slot = slot;
                p.ready = false;
                r.slots[slot] = p;
                System.out.println(p.name + " joined " + r.name + " as player " + slot);
                List<Object> list = new ArrayList<>();
                Player other = r.slots[1 - slot];
                list.add(other == null ? 0 : 1);
                if (other != null) {
                    list.add(other.slot);
                    list.add(other.name);
                    send(other.chan, 84, slot, p.name);
                }
                send(c, 60, list.toArray());
                return;
            }
            case 42: { // chat
                String text = readString(in);
                if (p == null || p.room == null) return;
                for (Player q : p.room.slots)
                    if (q != null && q != p) send(q.chan, 63, p.slot, text);
                return;
            }
            case 43: { // ready
                if (p == null || p.room == null || p.room.started) return;
                p.ready = true;
                Room r = p.room;
                if (r.slots[0] != null && r.slots[1] != null && r.slots[0].ready && r.slots[1].ready)
                    startGame(r);
                return;
            }
            case 83: { // the client's wave end: wave number and five pairs of side values
                if (p == null || p.room == null || !p.room.started) return;
                p.report = readInts(in, 11);
                p.waveDone = true;
                Room r = p.room;
                if (r.slots[0] != null && r.slots[1] != null && r.slots[0].waveDone && r.slots[1].waveDone)
                    endWave(r);
                return;
            }
            case 90: { // placement: four ints as the client packed them, then an update tick
                int[] v = readInts(in, 4);
                if (p == null || p.room == null) return;
                System.out.println(p.name + " places turret type " + v[0] + " at " + v[1] + "," + v[2] + " for side " + v[3]);
                toRoom(p.room, 90, v[0], v[1], v[2], v[3], 0);
                return;
            }
            case 91: case 92: case 93: { // upgrade power / range / rate of turret index
                int index = in.readInt();
                if (p == null || p.room == null) return;
                toRoom(p.room, type, index);
                return;
            }
            default:
                System.out.println(c.addr + " unhandled message " + type);
        }
    }

    // ---- rooms and games ----

    static void assignRoom(Player p, Chan c) throws IOException {
        Room room = null;
        for (Room r : rooms) {
            int taken = (r.slots[0] != null ? 1 : 0) + (r.slots[1] != null ? 1 : 0);
            for (Ticket t : tickets.values()) if (t.room == r) taken++;
            if (!r.started && taken < 2 && (room == null || taken == 1)) room = r;
        }
        if (room == null) {
            room = new Room();
            room.id = nextRoomId++;
            room.name = "Room " + room.id;
            room.sock = new DatagramSocket(new InetSocketAddress(host, 0));
            rooms.add(room);
            listen(room.sock);
        }
        int id;
        do id = random.nextInt(Integer.MAX_VALUE); while (tickets.containsKey(id));
        Ticket t = new Ticket();
        t.player = p;
        t.room = room;
        tickets.put(id, t);
        System.out.println(p.name + " -> " + room.name + " on udp port " + room.sock.getLocalPort());
        send(c, 26, room.sock.getLocalPort(), id, room.id, room.name, 0);
    }

    static void leaveRoom(Player p) {
        Room r = p.room;
        if (r == null) return;
        r.slots[p.slot] = null;
        System.out.println(p.name + " left " + r.name);
        for (Player q : r.slots) {
            if (q == null) continue;
            send(q.chan, 85, p.slot);
            if (r.started) { // the game is over: the one who stayed wins
                send(q.chan, 81, prepend(q.slot, r.waveData));
                q.ready = false;
            }
        }
        r.started = false;
        p.room = null;
        p.slot = -1;
        p.ready = false;
    }

    static void startGame(Room r) {
        r.started = true;
        r.wave = 0;
        // wave number, then side 0/1 pairs of money, countdown, bonus, penalty, credit; money
        // and countdown as a new LevelState sets them (350 and 30)
        r.waveData = new int[] {0, 350, 350, 30, 30, 0, 0, 0, 0, 0, 0};
        System.out.println(r.name + ": game starts");
        for (Player q : r.slots) {
            q.waveDone = false;
            send(q.chan, 80, prepend(q.slot, r.waveData));
        }
        toRoom(r, 82, box(r.waveData));
    }

    static void endWave(Room r) {
        int[] w = new int[11];
        // each side's values as reported by the player who plays that side
        for (int i = 1; i < 11; i++) w[i] = r.slots[(i - 1) % 2].report[i];
        for (Player q : r.slots) q.waveDone = false;
        boolean done0 = w[3] <= 0, done1 = w[4] <= 0; // a side whose countdown ran out has won
        if (done0 || done1) {
            w[0] = r.wave;
            r.waveData = w;
            int winner = done0 && done1 ? -1 : done0 ? 0 : 1;
            System.out.println(r.name + ": game over after wave " + r.wave + ", winner " + winner);
            toRoom(r, 81, prepend(winner, w));
            r.started = false;
            for (Player q : r.slots) q.ready = false;
            return;
        }
        r.wave++;
        w[0] = r.wave;
        r.waveData = w;
        System.out.println(r.name + ": wave " + r.wave + " starts");
        toRoom(r, 82, box(w));
    }

    static void toRoom(Room r, int type, Object... fields) {
        for (Player q : r.slots) if (q != null) send(q.chan, type, fields);
    }

    /** Forgets a client socket; if it was the player's current one, the player is gone. */
    static void dropChan(Chan c) {
        chans.remove(key(c.sock, c.addr));
        Player p = c.player;
        if (p != null && p.chan == c) {
            leaveRoom(p);
            tickets.values().removeIf(t -> t.player == p);
            p.chan = null;
        }
    }

    static void tick() {
        long now = System.currentTimeMillis();
        for (Chan c : new ArrayList<>(chans.values())) {
            if (now - c.heard > TIMEOUT_MS) {
                System.out.println(c.addr + " timed out");
                dropChan(c);
                continue;
            }
            if (!c.unacked.isEmpty() && now - c.lastSend >= RESEND_MS) {
                for (byte[] pkt : c.unacked) transmit(c, pkt);
            } else if (now - c.lastSend >= KEEPALIVE_MS) {
                transmit(c, new byte[] {1}); // the client answers 2
            }
        }
        tickets.values().removeIf(t -> now - t.made > TICKET_MS);
        for (Iterator<Room> it = rooms.iterator(); it.hasNext(); ) {
            Room r = it.next();
            boolean used = r.slots[0] != null || r.slots[1] != null;
            for (Chan c : chans.values()) used |= c.sock == r.sock;
            for (Ticket t : tickets.values()) used |= t.room == r;
            if (!used) {
                r.sock.close();
                it.remove();
                System.out.println(r.name + " closed");
            }
        }
    }

    // ---- sending and encoding ----

    static void send(Chan c, int type, Object... fields) {
        if (c == null) return;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(type);
            if (hasSequence(type)) out.writeInt(c.outSeq++);
            for (Object f : fields) {
                if (f instanceof Byte) {
                    out.writeByte((Byte) f);
                } else if (f instanceof Integer) {
                    out.writeInt((Integer) f);
                } else {
                    String s = (String) f;
                    out.writeInt(s.length() * 2);
                    out.writeChars(s);
                }
            }
            byte[] pkt = bytes.toByteArray();
            if (hasSequence(type)) c.unacked.add(pkt);
            transmit(c, pkt);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void ack(Chan c, int seq) {
        transmit(c, new byte[] {3, (byte) (seq >> 24), (byte) (seq >> 16), (byte) (seq >> 8), (byte) seq});
    }

    static void transmit(Chan c, byte[] pkt) {
        try {
            c.sock.send(new DatagramPacket(pkt, pkt.length, c.addr));
            c.lastSend = System.currentTimeMillis();
        } catch (IOException e) {
            System.out.println("send to " + c.addr + " failed: " + e);
        }
    }

    static int intAt(byte[] d, int at) {
        return ((d[at] & 255) << 24) | ((d[at + 1] & 255) << 16) | ((d[at + 2] & 255) << 8) | (d[at + 3] & 255);
    }

    static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i + 1 < length; i += 2) s.append(in.readChar());
        return s.toString();
    }

    static int[] readInts(DataInputStream in, int n) throws IOException {
        int[] v = new int[n];
        for (int i = 0; i < n; i++) v[i] = in.readInt();
        return v;
    }

    static Object[] box(int[] v) {
        Object[] o = new Object[v.length];
        for (int i = 0; i < v.length; i++) o[i] = v[i];
        return o;
    }

    static Object[] prepend(int first, int[] v) {
        Object[] o = new Object[v.length + 1];
        o[0] = first;
        for (int i = 0; i < v.length; i++) o[i + 1] = v[i];
        return o;
    }
}
