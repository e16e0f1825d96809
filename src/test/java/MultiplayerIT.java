/*
 * Drives the emulated game's multiplayer client over loopback UDP and checks its wire protocol
 * from both ends. Tests a and b bind the server port themselves and read or forge raw datagrams
 * with the packet, send, receive, in and string helpers. Tests c to f launch a server process and
 * a Peer, a second client whose receiver thread acknowledges, orders and queues messages. The
 * static server, serverLog and peer carry over between tests, so the name-ascending method order
 * matters: c creates the peer that d, e and f use, and f replaces it. Tests a and b must close
 * their socket before c's server takes the same port.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play -> Multiplayer over UDP on the JAD's server address (127.0.0.1:7001). First against a raw
 * socket of the test standing in the server's place (no answer; then the protocol's encodings,
 * acknowledgements, resends and a refused login), then against the stand-in server
 * (stubs/GameServer.java, started here) with a second player that the test drives with raw UDP.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultiplayerIT {

    /**
     * The port the client sends to. Tests a and b bind it on loopback themselves; from test c on,
     * the server process listens on it.
     */
    static final int PORT = 7001;
    static Process server;
    /**
     * Lines printed by the server process. A reader thread appends them while tests poll the list,
     * hence the thread-safe list.
     */
    static final List<String> serverLog = new CopyOnWriteArrayList<>();
    /**
     * Created in test c and kept for d, e and f; test f closes its socket and makes a new one.
     */
    static Peer peer;

    @BeforeClass
    public static void start() {
        Emulator.startToMainMenu();
        Screen.setMode(96); // the game's fastest speed, so that hello resends and waves come sooner
        Emulator.key(Emulator.FIRE); // Play
        // Test a starts from the state that Play leads to, and this waits for it.
        Emulator.waitForState(102);
    }

    @AfterClass
    public static void stop() {
        // Closing the socket ends the Peer's receiver thread through its IOException.
        if (peer != null) peer.sock.close();
        if (server != null) server.destroy();
    }

    @Test
    public void a_helloIsResentUntilAnsweredAndBackLeavesTheServer() throws Exception {
        // Nothing ever answers on this socket, so the client keeps resending its hello.
        try (DatagramSocket silent = bindServerPort()) {
            Emulator.choose(7);
            // Each receive waits up to the socket's 20 s timeout.
            byte[] first = receive(silent), second = receive(silent);
            // A hello goes out as type 3 and is longer than five bytes. A five-byte type-3 packet
            // is an acknowledgement, so the length tells a resent hello apart from one.
            assertEquals(3, first[0]);
            assertTrue(second.length > 5); // not an acknowledgement:
            assertArrayEquals(Arrays.copyOf(first, 5), Arrays.copyOf(second, 5)); // a hello again
            assertEquals(204, GameState.state);
            Emulator.key(Emulator.SOFT_RIGHT);
            Emulator.waitForState(102);
            // Going back must drop the client object, or the next test would meet a client that
            // still resends.
            assertNull(GameState.networkClient);
        }
    }

    @Test
    public void b_protocolEncodingsAcknowledgementsResendAndRefusedLogin() throws Exception {
        // Plays the server by hand: it reads the client's address from the first datagram and
        // answers there.
        try (DatagramSocket fake = bindServerPort()) {
            Emulator.choose(7);
            DatagramPacket p = new DatagramPacket(new byte[512], 512);
            fake.receive(p);
            SocketAddress client = p.getSocketAddress();
            // Skips the type byte, then an int, before the hello's string of version and device
            // model.
            DataInputStream hello = in(Arrays.copyOf(p.getData(), p.getLength()), 1);
            hello.readInt();
            assertEquals(GameMidlet.inst.getAppProperty("MIDlet-Version") + ";" + GameState.deviceModel, string(hello));

            // Type 22 carries no sequence number, so packet drops the -1; the fields follow as a
            // string and then the int 3.
            send(fake, client, packet(22, -1, "Сервер ✓", 3)); // no sequence number; 3 online
            Emulator.waitForState(206);
            assertEquals("Сервер ✓", FontText.lines[145][0]);
            // With 3 sent, the test expects the shown count to end in 2.
            assertTrue(GameState.networkClient.serverInfo, GameState.networkClient.serverInfo.endsWith(": 2"));

            logIn();
            assertEquals(207, GameState.state);
            // Login is type 5: the type byte, a 4-byte sequence number, then name and password as
            // length-prefixed UTF-16BE strings.
            byte[] login = receive(fake);
            DataInputStream fields = in(login, 1);
            assertEquals(5, login[0]);
            assertEquals(0, fields.readInt()); // the first sequence number after a hello
            assertEquals("Игрок", string(fields));
            assertEquals("secret", string(fields));
            assertArrayEquals(login, receive(fake)); // not acknowledged: sent again
            long again = System.currentTimeMillis();
            assertArrayEquals(login, receive(fake)); // and again, 700 ms later
            assertTrue(System.currentTimeMillis() - again >= 600);
            // Acknowledges sequence number 0: type 3 followed by the number as a big-endian int.
            send(fake, client, new byte[] {3, 0, 0, 0, 0});
            // NetworkClient.getQueue exposes the client's unacknowledged messages. The queue must
            // drain before the silence check below means anything.
            Emulator.waitFor("the acknowledged request to leave the queue", () -> NetworkClient.getQueue(GameState.networkClient).isEmpty(), 5000);
            // 1.5 s of silence, more than twice the resend interval, shows the login is no longer
            // resent.
            fake.setSoTimeout(1500);
            try {
                fake.receive(p);
                fail("sent again after its acknowledgement: type " + p.getData()[0]);
            } catch (SocketTimeoutException expected) {
            }

            // the server's numbered messages are taken in order only, each acknowledged
            fake.setSoTimeout(500);
            // Sequence 1 arrives before 0, so it must be neither acknowledged nor shown; the 500
            // ms timeout bounds the wait.
            send(fake, client, packet(63, 1, -1, "second"));
            try {
                fake.receive(p);
                fail("a message ahead of its turn was acknowledged");
            } catch (SocketTimeoutException expected) {
            }
            send(fake, client, packet(63, 0, -1, "first"));
            assertArrayEquals(new byte[] {3, 0, 0, 0, 0}, receive(fake));
            send(fake, client, packet(63, 0, -1, "first")); // a repeat: acknowledged, not taken again
            assertArrayEquals(new byte[] {3, 0, 0, 0, 0}, receive(fake));
            // Now the held-back number is due, so it is acknowledged as 1 and shown after "first".
            send(fake, client, packet(63, 1, -1, "second"));
            assertArrayEquals(new byte[] {3, 0, 0, 0, 1}, receive(fake));
            Emulator.waitFor("the second line", () -> lastLine(0).equals("< second"), 5000);
            assertEquals("< first", lastLine(1));
            // The repeat of "first" must not have added a second line.
            assertNotEquals("< first", lastLine(2));

            // Type 23 with sequence number 2 and result byte 1; the peer's login below expects 0
            // for success.
            send(fake, client, packet(23, 2, (byte) 1)); // login refused
            assertArrayEquals(new byte[] {3, 0, 0, 0, 2}, receive(fake));
            Emulator.waitForState(297);
            assertNull(GameState.errorMessage);
            assertEquals(20, GameState.errorCode); // "wrong phone or password"
            // A bare type-7 byte, with no sequence number, is the quit.
            assertArrayEquals(new byte[] {7}, receive(fake)); // the client quits
            Emulator.key(Emulator.SOFT_RIGHT);
            Emulator.waitForState(102);
        }
    }

    @Test
    public void c_joinsARoomChatsStartsAndPlacementsReachTheOtherPlayer() throws Exception {
        // From here on a server process owns the port that tests a and b bound by hand.
        startServer();
        peer = new Peer();
        peer.login("Peer", "pw");
        // The peer moves to the room's own port before the player joins. The player therefore
        // arrives second and takes slot 1.
        peer.findRoom();
        assertEquals(0, peer.expect(60).readInt()); // alone in the room

        Emulator.choose(7);
        Emulator.waitForState(206);
        logIn();
        Emulator.waitForState(208);
        Emulator.choose(29);
        Emulator.waitForState(253);
        assertEquals("Peer", GameState.networkClient.opponentName);
        DataInputStream joined = peer.expect(84);
        assertEquals(1, joined.readInt());
        // Type 84 tells the peer of the newcomer: the slot int 1, then the player's name.
        assertEquals("Игрок", string(joined));

        Emulator.key(Emulator.FIRE); // chat
        type("Привет ✓");
        // The player's own chat line is shown with a leading tab.
        assertEquals("\tПривет ✓", lastLine(0));
        DataInputStream chat = peer.expect(63);
        assertEquals(1, chat.readInt());
        // The chat reaches the peer as type 63, with the sender's slot 1 before the text.
        assertEquals("Привет ✓", string(chat));
        // The peer's type 42 comes back to the player as "name: text".
        peer.send(42, "Hello");
        Emulator.waitFor("the other player's line", () -> lastLine(0).equals("Peer: Hello"), 5000);

        Emulator.key(Emulator.SOFT_LEFT); // ready
        peer.send(43);
        // Type 80 with the int 0 follows both ready messages, and the game then starts.
        assertEquals(0, peer.expect(80).readInt());
        Emulator.waitForState(1);
        // The player plays slot 1's side, matching the slot numbers in the messages above.
        assertSame(GameState.world.map.sides[1], GameState.playerSide);
        assertTrue(GameState.networkClient.inGame);

        // the player builds on a free build cell; the turret stands when the server sends it back
        int[] cell = visibleBuildCell();
        // The second tap on the same cell opens the build menu awaited below.
        tapCell(cell);
        tapCell(cell);
        Emulator.waitForState(5);
        Emulator.key(Emulator.FIRE); // the first turret of the build menu
        assertEquals(10, Buttons.mode);
        Emulator.key(Emulator.FIRE);
        DataInputStream placed = peer.expect(90);
        // Type 90's ints are 10 (equal to the build mode just selected), the cell's x and y, then
        // 1 (the player's slot). The peer's own 90 below sends 0 there and gets sides[0] as owner.
        assertArrayEquals(new int[] {10, cell[0], cell[1], 1}, ints(placed, 4));
        // The turret appears only after the server echoes the placement, so this waits up to 5 s
        // instead of asserting at once.
        Emulator.waitFor("the turret", () -> TowerMap.towerIndexGrid[cell[0]][cell[1]] >= 0, 5000);
        Unit own = TowerMap.turrets[TowerMap.towerIndexGrid[cell[0]][cell[1]]];
        assertSame(GameState.playerSide, own.owner);

        // an upgrade goes to the server, which gives it to both players; each applies it then
        Emulator.waitFor("the own-turret cursor", () -> Buttons.mode == 2, 5000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForState(6);
        Emulator.choose(43); // power
        // Type 91 carries the turret's index in TowerMap.turrets, read here from the grid.
        assertEquals(TowerMap.towerIndexGrid[cell[0]][cell[1]], peer.expect(91).readInt());
        // The level rises when the server's echo of the upgrade arrives, not on the key press.
        Emulator.waitFor("the upgrade", () -> own.powerLevel == 1, 5000);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitForState(1);

        // Placement from the peer with slot 0 at cell (12,10), followed by seven zero ints.
        peer.send(90, 10, 12, 10, 0, 0, 0, 0, 0, 0, 0, 0);
        Emulator.waitFor("the other player's turret", () -> TowerMap.towerIndexGrid[12][10] >= 0, 5000);
        assertSame(GameState.world.map.sides[0], TowerMap.turrets[TowerMap.towerIndexGrid[12][10]].owner);
    }

    @Test
    public void d_waveReportsAreMergedAndTheNextWavesArePlayed() throws Exception {
        // The player's side is sides[1] and the peer's is sides[0], as set in test c.
        LevelState own = GameState.world.map.sides[1], other = GameState.world.map.sides[0];
        // Allows up to 3 minutes for the first wave to end at the game's fastest speed.
        Emulator.waitFor("the end of wave 1", () -> WaveState.level == 1 && WaveState.phase == 0, 180000);
        // The player's own values, captured before the exchange, must match what the client
        // reports.
        int[] report = {own.money, own.countdown, own.bonus, own.penalty, own.credit};
        // The peer's type 83 holds the wave number 1, then money 777, countdown 29, bonus 1,
        // penalty 2 and credit 3 at positions 1, 3, 5, 7 and 9, each followed by 0.
        peer.send(83, 1, 777, 0, 29, 0, 1, 0, 2, 0, 3, 0);
        // The client's report, type 82, is read as eleven ints: the wave number first, then the
        // player's five values at positions 2, 4, 6, 8 and 10.
        int[] wave = ints(peer.expect(82), 11);
        assertEquals(1, wave[0]);
        assertArrayEquals(report, new int[] {wave[2], wave[4], wave[6], wave[8], wave[10]});
        // The peer's report is merged into sides[0]; money 777 marks its arrival.
        Emulator.waitFor("the merged values", () -> other.money == 777, 5000);
        assertArrayEquals(new int[] {777, 29, 1, 2, 3}, new int[] {other.money, other.countdown, other.bonus, other.penalty, other.credit});
        assertEquals(1, WaveState.phase); // waiting for wave 2
        // Once the reports are merged, both sides get amountTable[1], the second wave's counts.
        assertArrayEquals(WaveState.amountTable[1], own.waves.currentCounts[0]); // wave 2's units
        assertArrayEquals(WaveState.amountTable[1], other.waves.currentCounts[0]);
        // wave 2 brings units that shoot at turrets; the game plays it through to its end
        Emulator.waitFor("the end of wave 2", () -> WaveState.level == 2 && WaveState.phase == 0, 180000);
    }

    @Test
    public void e_theOtherLeavesThenFindAnotherRoomAndDisconnect() throws Exception {
        // A bare quit makes the server tell the player that the peer left.
        peer.quit();
        Emulator.waitFor("the game's end", () -> !GameState.networkClient.inGame, 10000);
        assertTrue(lastLine(0), lastLine(0).startsWith("< Peer ")); // "Peer left the room"
        Emulator.key(Emulator.SOFT_LEFT); // room panel
        Emulator.waitForState(253);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitForState(208);
        Emulator.choose(29); // leave the room, find a game
        Emulator.waitForState(253);
        // After leaving and searching again, the second-to-last line holds the new room's header.
        assertTrue(lastLine(1), lastLine(1).contains("\"Room ")); // the room's header again
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitForState(208);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitForState(209);
        Emulator.choose(31); // disconnect
        Emulator.waitForState(102);
        // Disconnecting must clear the client so that test f starts a fresh one.
        assertNull(GameState.networkClient);
    }

    @Test
    public void f_multiplayerAgainRightAfterDisconnectingThenLeavingAGameTellsTheOther() throws Exception {
        // Connects again right after the disconnect of test e.
        Emulator.choose(7);
        Emulator.waitForState(206);
        // the last client ends when the server's next packet wakes its receiver
        Emulator.waitFor("the stand-in to see the last client quit", () -> serverLog.stream().anyMatch(l -> l.contains(" quit (") && !l.endsWith("(Peer)")), 10000);
        // A further 500 ms during which the new client must stay up.
        Emulator.pause(500);
        assertNotNull("the new client is still there", GameState.networkClient);
        logIn();
        Emulator.waitForState(208);

        // The first peer quit in test e; a new socket and Peer start with fresh sequence counters.
        peer.sock.close();
        peer = new Peer();
        peer.login("Peer2", "pw");
        peer.findRoom();
        // expect drops any other message types it meets before type 60.
        peer.expect(60);
        // The player joins the peer's room, as in test c.
        Emulator.choose(29);
        Emulator.waitForState(253);
        Emulator.key(Emulator.SOFT_LEFT); // ready
        peer.send(43);
        Emulator.waitForState(1);
        Emulator.key(Emulator.SOFT_RIGHT); // pause menu > main menu > yes
        Emulator.waitForState(9);
        Emulator.choose(35);
        Emulator.waitForState(10);
        long left = System.currentTimeMillis();
        // Confirming leaves the game; the timer started just before it.
        Emulator.choose(36);
        assertEquals(1, peer.expect(85).readInt()); // the player in slot 1 left the room
        // The other player must be told within 5 s of the confirmation.
        assertTrue(System.currentTimeMillis() - left < 5000);
        assertNull(GameState.networkClient);
    }

    // ---- the player's side ----

    /** Name and password through the lobby's input dialog, then Log in. */
    static void logIn() throws Exception {
        // Actions 26 and 27 each open an input dialog that type fills; action 28 logs in.
        Emulator.choose(26);
        type("Игрок");
        Emulator.choose(27);
        type("secret");
        Emulator.choose(28);
    }

    /** Types into the open input dialog and presses its OK command, as the phone's form does. */
    static void type(String text) throws Exception {
        // Waits up to 5 s until the dialog object exists and is showing.
        Emulator.waitFor("the input dialog", () -> GameState.dialog != null && GameState.dialog.isShowing(), 5000);
        // The current display is a Form whose first item is the TextField to fill.
        Form form = (Form) GameMidlet.display.getCurrent();
        ((TextField) form.get(0)).setString(text);
        // okCommand is private, so reflection fetches it to fire the same command a user would.
        Field ok = TextInputScreen.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        GameState.dialog.commandAction((Command) ok.get(GameState.dialog), form);
        // Gives the dialog's result time to reach the game before the caller goes on.
        Emulator.pause(300);
    }

    /**
     * back counts from the end of the text panel's messages: 0 is the newest line and 1 the one
     * before it.
     */
    static String lastLine(int back) {
        String[] lines = GameState.textPanel.messages;
        return lines[lines.length - 1 - back];
    }

    static int[] visibleBuildCell() {
        Emulator.pause(500); // the view settles on the start
        // Only rows 6 and 10, columns 2 to 12, are searched, row 6 first.
        for (int y : new int[] {6, 10}) {
            for (int x = 2; x <= 12; x++) {
                // Gives the cell's centre in screen pixels: its map centre minus the camera's left
                // or top, as tapCell computes it. For example, tileSize 16, halfTileSize 8, x 5
                // and view left 40 give 80 + 8 - 40 = 48.
                int sx = x * TowerMap.tileSize + TowerMap.halfTileSize - Camera.viewRect.left;
                int sy = y * TowerMap.tileSize + TowerMap.halfTileSize - Camera.viewRect.top;
                // A candidate is a reserved cell without a turret. Its centre must lie more than
                // 20 px from the left, right and top edges and more than 70 px above the bottom.
                if (GameState.world.map.isReserved(x, y) && TowerMap.towerIndexGrid[x][y] < 0
                        && sx > 20 && sx < Screen.screenWidth - 20 && sy > 20 && sy < Screen.screenHeight - 70) {
                    return new int[] {x, y};
                }
            }
        }
        // If no such cell is in view, the test fails and reports the camera's offset.
        throw new AssertionError("no build cell in view " + Camera.viewRect.left + "," + Camera.viewRect.top);
    }

    static void tapCell(int[] cell) {
        Emulator.tap(cell[0] * TowerMap.tileSize + TowerMap.halfTileSize - Camera.viewRect.left,
            cell[1] * TowerMap.tileSize + TowerMap.halfTileSize - Camera.viewRect.top);
        Emulator.pause(300);
    }

    // ---- the wire ----

    static DatagramSocket bindServerPort() throws IOException {
        // Binding the client's server address on loopback makes this socket receive what the
        // client sends.
        DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.1", PORT));
        // A missing datagram then fails the receive with SocketTimeoutException instead of hanging
        // the test.
        s.setSoTimeout(20000);
        return s;
    }

    static void startServer() throws Exception {
        File root = new File(System.getProperty("project.root", "."));
        // Runs the server's source file directly with java in the project root. Its errors are
        // merged into the output read below.
        server = new ProcessBuilder("java", "stubs/GameServer.java", "" + PORT).directory(root).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        // A daemon thread copies each output line into serverLog, so waits can poll it and the JVM
        // can still exit.
        Thread t = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) serverLog.add(line);
            } catch (IOException ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
        // The first line means the server is up. The 30 s allow for the source being compiled at
        // launch.
        Emulator.waitFor("the stand-in server", () -> !serverLog.isEmpty(), 30000);
        assertTrue(serverLog.get(0), serverLog.get(0).startsWith("GameServer lobby"));
    }

    static boolean hasSequence(int type) {
        // The message types that carry no 4-byte sequence number. packet, the Peer's receiver and
        // expect all use this list to place the fields.
        return type != 1 && type != 2 && type != 3 && type != 7 && type != 20 && type != 21 && type != 22 && type != 27 && type != 28;
    }

    /** type, the sequence number if the type has one, then ints, bytes and strings (byte count + UTF-16BE). */
    static byte[] packet(int type, int seq, Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        // For the other types the seq argument is dropped, so callers pass -1.
        if (hasSequence(type)) out.writeInt(seq);
        for (Object f : fields) {
            // The boxed type picks the encoding: a Byte is written as one byte, an Integer as
            // four.
            if (f instanceof Byte) out.writeByte((Byte) f);
            else if (f instanceof Integer) out.writeInt((Integer) f);
            else {
                // The byte count comes first, two per char, so "Игрок" writes 10 and then ten
                // bytes.
                out.writeInt(((String) f).length() * 2);
                out.writeChars((String) f);
            }
        }
        return bytes.toByteArray();
    }

    static void send(DatagramSocket s, SocketAddress to, byte[] data) throws IOException {
        s.send(new DatagramPacket(data, data.length, to));
    }

    static byte[] receive(DatagramSocket s) throws IOException {
        // 512 bytes bounds one datagram; the result is trimmed to the received length.
        DatagramPacket p = new DatagramPacket(new byte[512], 512);
        s.receive(p);
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    static DataInputStream in(byte[] data, int skip) {
        // skip is 1 to pass the type byte alone, or 5 to pass the sequence number too.
        return new DataInputStream(new ByteArrayInputStream(data, skip, data.length - skip));
    }

    static String string(DataInputStream in) throws IOException {
        // The stored count is in bytes, so it is halved into chars.
        char[] chars = new char[in.readInt() / 2];
        for (int i = 0; i < chars.length; i++) chars[i] = in.readChar();
        return new String(chars);
    }

    static int[] ints(DataInputStream in, int n) throws IOException {
        int[] v = new int[n];
        for (int i = 0; i < n; i++) v[i] = in.readInt();
        return v;
    }

    /** The other player: a plain UDP client of the stand-in, numbering, acknowledging and resending as the game's client does. */
    static final class Peer {
        /**
         * Port 0 lets the system pick a free port.
         */
        final DatagramSocket sock = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        final LinkedBlockingQueue<byte[]> inbox = new LinkedBlockingQueue<>();
        /**
         * Starts as the lobby's address; findRoom repoints it to the room's port.
         */
        volatile SocketAddress server = new InetSocketAddress("127.0.0.1", PORT);
        /**
         * acked is the highest acknowledged number and inNext the next number to take in. The
         * receiver thread writes both and the test thread reads them, hence volatile.
         */
        volatile int acked = -1, inNext = 0;
        /**
         * Only the test thread numbers outgoing messages.
         */
        int outSeq = 0;

        Peer() throws IOException {
            Thread t = new Thread(() -> {
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(new byte[512], 512);
                        sock.receive(p);
                        if (!p.getSocketAddress().equals(server)) continue; // the lobby's late resends after the room switch
                        byte[] d = Arrays.copyOf(p.getData(), p.getLength());
                        // Acknowledgements raise acked and are not queued.
                        if (d[0] == 3) acked = Math.max(acked, in(d, 1).readInt());
                        else if (d[0] == 1) MultiplayerIT.send(sock, server, new byte[] {2});
                        else if (!hasSequence(d[0])) inbox.add(d);
                        else {
                            // A sequenced message whose number is at most inNext is acknowledged
                            // by echoing its four bytes. Only the one equal to inNext is queued,
                            // so an out-of-order message waits for a resend.
                            int seq = in(d, 1).readInt();
                            if (seq <= inNext) MultiplayerIT.send(sock, server, new byte[] {3, d[1], d[2], d[3], d[4]});
                            if (seq == inNext) {
                                inNext++;
                                inbox.add(d);
                            }
                        }
                    }
                } catch (IOException closed) {
                }
            });
            t.setDaemon(true);
            t.start();
        }

        void send(int type, Object... fields) throws Exception {
            // Numbers come from outSeq, which findRoom resets to 0 when it switches servers.
            int seq = outSeq++;
            byte[] data = packet(type, seq, fields);
            // Resends every 250 ms until acknowledged, at most 40 times, so about 10 s.
            for (int i = 0; i < 40 && acked < seq; i++) {
                MultiplayerIT.send(sock, server, data);
                Thread.sleep(250);
            }
            assertTrue("message " + type + " acknowledged", acked >= seq);
        }

        DataInputStream expect(int type) throws Exception {
            long end = System.currentTimeMillis() + 20000;
            // Polls until 20 s have passed; messages of other types are taken and dropped.
            for (byte[] d; (d = inbox.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
                // For sequenced types the sequence number is skipped too, so the stream starts at
                // the first field.
                if (d[0] == type) return in(d, hasSequence(type) ? 5 : 1);
            }
            throw new AssertionError("no message " + type + " for the other player");
        }

        void login(String name, String password) throws Exception {
            // Type 3 followed by eight zero bytes; its length tells it apart from a five-byte
            // acknowledgement.
            MultiplayerIT.send(sock, server, new byte[] {3, 0, 0, 0, 0, 0, 0, 0, 0}); // hello
            // Type 22 answers the hello without a sequence number.
            expect(22);
            send(5, name, password);
            // Type 23's result byte must be 0 for success.
            assertEquals(0, expect(23).readByte());
        }

        void findRoom() throws Exception {
            // Type 6 asks for a room, and type 26 answers with the room's port and a session
            // number.
            send(6);
            DataInputStream room = expect(26);
            int port = room.readInt(), session = room.readInt();
            server = new InetSocketAddress("127.0.0.1", port);
            // A new server address restarts numbering in both directions, so the counters are
            // reset before the first message there.
            outSeq = 0;
            acked = -1;
            inNext = 0;
            // Type 40 presents the session to the room.
            send(40, session);
        }

        void quit() throws IOException {
            // One unacknowledged type-7 byte, as the game's client sends when it quits.
            MultiplayerIT.send(sock, server, new byte[] {7});
        }
    }
}
