/*
 * Runs a game client over a UDP datagram connection, with its own acknowledgement layer, and a
 * separate background HTTP request for statistics. Sequenced messages are framed as an opcode byte
 * followed by a four-byte sequence number and put on a queue; retryQueued sends only the head of
 * that queue until an acknowledgement (opcode 3) carrying its number removes it. The receiver
 * thread, built by the constructor and started by startReceiver, acknowledges in-order packets,
 * drops duplicates and gaps, and hands the rest to processDatagram, which updates GameState, the
 * map and the chat panel. disconnect clears the running flag and wakes a blocked receive; the
 * receiver thread then leaves its loop and runs cleanup.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.UDPDatagramConnection;

public final class NetworkClient
{
	/**
	 * Checked by the receiver loop before each receive; disconnect clears it and it is never set
	 * back.
	 */
	private boolean running = true;
	private Thread receiverThread = null;
	/**
	 * Running total of bytes sent and received, shared by every instance and including the HTTP
	 * statistics traffic.
	 */
	public static long byteCount = 0;
	/**
	 * Bit set: 1 socket not opened, 2 send datagram not created, 32 any failure while opening, and
	 * 4, 8 and 16 when the constructor left the output buffer, queue or receiver thread null.
	 * openConnection zeroes it first, so a later room connection starts it again.
	 */
	public static int errorFlags = 0;

	// JAD properties Server-Host and Server-Port replace the game server's address
	private String serverHost = getSetting("Server-Host", "203.0.113.10");
	/**
	 * A Server-Port value that is not a number makes parseInt throw while the instance is being
	 * built.
	 */
	private int serverPort = Integer.parseInt(getSetting("Server-Port", "7001"));

	private UDPDatagramConnection socket = null;
	private ByteArrayOutputStream outBuffer = null;
	private Datagram sendDatagram = null;

	/**
	 * Holds fully framed outgoing messages in send order; only element 0 is ever transmitted, so
	 * each message waits until all earlier ones are acknowledged.
	 */
	private Vector pendingQueue = null;
	/**
	 * True only while the receiver is blocked in receive, which tells disconnect that a wake
	 * datagram is needed.
	 */
	private boolean receiving = false;

	/**
	 * Sequence number the next queued message will carry; restarted at 0 for each new server
	 * connection.
	 */
	private int sequenceNumber = 0;
	/**
	 * Sequence number of the queue head as last transmitted, or -1 when nothing is awaiting
	 * acknowledgement.
	 */
	private int pendingSeq = -1;
	/**
	 * Highest incoming sequence number delivered in order; starting at -1 means the first packet
	 * accepted must carry 0.
	 */
	private int lastSeq = -1;

	private long lastSendTime = 0;
	/**
	 * Set when a message is queued so retryQueued sends at once instead of waiting out its 700 ms
	 * interval.
	 */
	private boolean queueChanged = false;

	public String playerName = "";
	public String password = "";
	public int roomId = -1;
	public String roomName = "room";
	public String serverInfo = "";
	public boolean leaveRequested = false;
	public int playerIndex = 0;
	public int mapId = 0;
	public boolean inRoom = false;
	public boolean inGame = false;
	public String opponentName = "plr";

	/**
	 * Size of every receive datagram, and the send length used when the connection reports no
	 * usable nominal length.
	 */
	public static int bufferSize = 512;
	private static String statsUrl = "";
	private static String statsPostData = "";
	private static boolean statsPostBinary = false;
	private static boolean statsEnabled = false;
	public static boolean statsBusy = false;
	public static String statsResult = "";

	private static final boolean DEBUG_ENABLED = false;
	// taken when the class is first used, at start-up (GameState.loadRegistration)
	private static final long launchTime = System.currentTimeMillis();

	/**
	 * When the socket cannot be opened, the buffer, queue and thread stay null and the error bits
	 * 4, 8 and 16 are added to those set by openConnection.
	 */
	public NetworkClient()
	{
		if (openConnection(serverHost, serverPort))
		{
			try
			{
				this.outBuffer = new ByteArrayOutputStream();
				this.pendingQueue = new Vector();

				// The thread is only created here; startReceiver must start it, and it owns the
				// receive side of the socket for the client's whole life.
				this.receiverThread = new Thread()
				{
					public final void run()
					{
						Datagram dgram = null;
						while (NetworkClient.isActive(NetworkClient.this))
						{
							boolean deliver = true;

							try
							{
								// A fresh datagram each pass, so data from the previous packet
								// cannot leak into the next read position.
								dgram = NetworkClient.getConnection(NetworkClient.this).newDatagram(NetworkClient.bufferSize);
								NetworkClient.setReceiving(NetworkClient.this, true);
								NetworkClient.getConnection(NetworkClient.this).receive(dgram);
								NetworkClient.byteCount += dgram.getLength();
								NetworkClient.setReceiving(NetworkClient.this, false);

								int seq = 0;
								// -1 means the opcode carries no sequence number and the packet is
								// delivered as is; -2 means the array is too short for the
								// five-byte header.
								if ((seq = NetworkClient.parseSequence(dgram.getData())) > -1)
								{
									// opcode 3 acknowledges the packet waiting at the head of the queue
									if (dgram.getData()[0] == 3)
									{
										// Only an acknowledgement for the number retryQueued last
										// sent removes the head; a late acknowledgement for an
										// older number is ignored. The next message then waits for
										// retryQueued's 700 ms interval, because queueChanged is
										// not set here.
										if (NetworkClient.getPendingSeq(NetworkClient.this) == seq)
										{
											NetworkClient.getQueue(NetworkClient.this).removeElementAt(0);
											NetworkClient.setPendingSeq(NetworkClient.this, -1);
										}

										deliver = false;
									}
									else if (seq <= NetworkClient.getLastSeq(NetworkClient.this))
									{
										// A packet already delivered arrives again when the server
										// missed our acknowledgement, so it is acknowledged again
										// but not processed twice.
										NetworkClient.this.sendAck(seq);
										deliver = false;
									}
									else if (seq > NetworkClient.getLastSeq(NetworkClient.this) + 1)
									{
										// A gap gets no acknowledgement, so the server resends;
										// with lastSeq 4, packet 7 is dropped until 5 and 6 have
										// arrived in turn.
										deliver = false;
									}
									else if (seq == NetworkClient.getLastSeq(NetworkClient.this) + 1)
									{
										// The in-order case: with lastSeq 4, packet 5 raises
										// lastSeq to 5, is acknowledged and then delivered.
										NetworkClient.setLastSeq(NetworkClient.this, seq);
										NetworkClient.this.sendAck(seq);
									}
								}
								else if (seq == -2)
								{
									deliver = false;
								}
							}
							catch (Throwable t)
							{
								// Any receive failure, including one from a socket closed under
								// it, just skips this pass; the loop only ends through the running
								// flag.
								String info = "Failed I/O: " + t;
								deliver = false;
							}

							if ((dgram != null) && deliver)
							{
								try
								{
									// Runs on this thread, so a handler that reopens the socket
									// (room info) is picked up by the next getConnection call.
									NetworkClient.this.processDatagram(dgram);
								}
								catch (Throwable t)
								{
									t.printStackTrace();
								}
							}

							Thread.yield();
						}

						// Cleanup happens here, on the receiver thread, only after the loop has
						// seen the running flag cleared.
						NetworkClient.shutdown(NetworkClient.this);
					}
				};

				this.running = true;
			}
			catch (Throwable ignored)
			{
			}
		}

		if (outBuffer == null)
		{
			errorFlags |= 4;
		}
		if (pendingQueue == null)
		{
			errorFlags |= 8;
		}
		if (receiverThread == null)
		{
			errorFlags |= 16;
		}

		inRoom = false;
	}

	/**
	 * Requires a successful constructor; receiverThread is null when the socket could not be
	 * opened.
	 */
	public final void startReceiver()
	{
		this.receiverThread.start();
	}

	public final void disconnect()
	{
		// Makes repeated calls harmless; only the first one stops the receiver.
		if (!this.running)
		{
			return;
		}

		this.running = false;

		// wake the blocked receiver by sending it a terminating datagram
		if (receiving)
		{
			try
			{
				// The datagram goes to this client's own local port, so the blocked receive
				// returns; processDatagram ignores its single -1 byte and the loop then sees
				// running is false.
				String url = "datagram://localhost:" + socket.getLocalPort();
				UDPDatagramConnection wakeConnection = (UDPDatagramConnection) Connector.open(url);
				Datagram dg = wakeConnection.newDatagram(10);
				dg.reset();
				dg.write(-1);
				wakeConnection.send(dg);
				wakeConnection.close();
			}
			catch (Exception ignored)
			{
			}
		}
	}

	/**
	 * Sends the quit packet before closing, because transmit needs the open socket; the queue is
	 * dropped so nothing more can be resent.
	 */
	private void cleanup()
	{
		try
		{
			sendQuit();
			outBuffer.close();
			pendingQueue.removeAllElements();
			pendingQueue = null;
			closeConnection();
		}
		catch (Throwable ignored)
		{
		}

		// a client the game already let go (Disconnect) ends late, when the server's next packet
		// wakes its receiver: the one the game made since is not this one's to release
		if (GameState.networkClient == this)
			GameState.releaseNetworkClient();
	}

	private void closeConnection()
	{
		try
		{
			if (socket != null)
			{
				// Socket is set to null afterwards so a second call, or openConnection, skips
				// closing it again.
				sendDatagram.reset();
				socket.close();
				socket = null;
			}
		}
		catch (Throwable ignored)
		{
		}
	}

	/**
	 * Used both for the first server and again for the room port, closing any earlier socket
	 * first; returns true only when both the socket and the send datagram exist.
	 */
	private boolean openConnection(String host, int port)
	{
		errorFlags = 0;

		try
		{
			closeConnection();

			String url = "datagram://" + host + ":" + port;
			socket = (UDPDatagramConnection) Connector.open(url);

			int nominalLength = socket.getNominalLength();
			// A negative nominal length, or one not below the maximum, falls back to bufferSize,
			// so the send datagram gets 512 bytes by default.
			if ((nominalLength < 0) || (nominalLength >= socket.getMaximumLength()))
				nominalLength = bufferSize;

			sendDatagram = socket.newDatagram(nominalLength);

			return true;
		}
		catch (Throwable t)
		{
			if (socket == null)
				errorFlags |= 1;

			if (sendDatagram == null)
				errorFlags |= 2;

			errorFlags |= 32;
		}

		return false;
	}

	/**
	 * Synchronized because the single send datagram is shared by the game thread and the receiver
	 * thread, which sends acknowledgements.
	 */
	private synchronized void transmit(byte[] data)
	{
		try
		{
			// The datagram is pointed at the caller's array for this send; its length becomes the
			// array's length.
			sendDatagram.setData(data, 0, data.length);

			socket.send(sendDatagram);

			byteCount += sendDatagram.getLength();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void enqueue(byte[] bytes)
	{
		try
		{
			pendingQueue.addElement(bytes);
			queueChanged = true;
		}
		catch (Throwable ignored)
		{
		}
	}

	/**
	 * Framing matches parseSequence, which reads the sequence from bytes 1 to 4. The message is
	 * only queued; retryQueued transmits it.
	 */
	public final synchronized boolean sendMessage(byte[] data, byte opcode)
	{
		try
		{
			outBuffer.reset();
			outBuffer.write(opcode);
			outBuffer.write(encodeInt(sequenceNumber));
			// Callers build their payload in this same buffer, but pass outBuffer.toByteArray(), a
			// copy taken before the reset above, so the payload survives.
			outBuffer.write(data);
			enqueue(outBuffer.toByteArray());
			// Incremented after queuing, so the first message after a reset carries 0, the next 1,
			// and so on.
			sequenceNumber += 1;
			return true;
		}
		catch (Throwable t)
		{
		}

		return false;
	}

	/**
	 * Same framing as sendMessage with an empty payload; a new stream replaces outBuffer on every
	 * call.
	 */
	private synchronized boolean sendSimple(byte opcode)
	{
		this.outBuffer = new ByteArrayOutputStream();
		try
		{
			outBuffer.reset();
			outBuffer.write(opcode);
			outBuffer.write(encodeInt(sequenceNumber));
			enqueue(outBuffer.toByteArray());
			sequenceNumber += 1;
			return true;
		}
		catch (Throwable t)
		{
		}
		return false;
	}

	private void sendPacket(byte[] data)
	{
		transmit(data);
	}

	/**
	 * Sent straight away and never queued or retried; if it is lost, the server's resend reaches
	 * the duplicate branch and is acknowledged again.
	 */
	public final synchronized void sendAck(int sequence)
	{
		try
		{
			outBuffer.reset();
			outBuffer.write(3);
			outBuffer.write(encodeInt(sequence));
			transmit(outBuffer.toByteArray());
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Sends only when something was queued or 700 ms have passed: a last send at 1000 ms and a
	 * call at 1500 ms with nothing new returns, while a call at 1700 ms resends the head.
	 */
	public final void retryQueued()
	{
		if (!queueChanged && ((System.currentTimeMillis() - lastSendTime) < 700))
		{
			return;
		}

		lastSendTime = System.currentTimeMillis();
		queueChanged = false;

		synchronized (pendingQueue)
		{
			if (!pendingQueue.isEmpty())
			{
				byte[] data = null;

				try
				{
					data = (byte[]) pendingQueue.elementAt(0);
					transmit(data);
					// Recorded after each transmit so the receiver can match the acknowledgement
					// to exactly this message.
					pendingSeq = parseSequence(data);
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Used when moving to a room server, which numbers its packets from 0 again; queued messages
	 * meant for the old server are discarded.
	 */
	private synchronized void resetState()
	{
		sequenceNumber = 0;
		pendingSeq = -1;
		lastSeq = -1;
		lastSendTime = 0L;
		pendingQueue.removeAllElements();
		outBuffer.reset();
	}

	/**
	 * Sent directly and only once, not queued, so it gets no sequence number and no retry.
	 */
	public final synchronized void sendHello()
	{
		sequenceNumber = 0;
		pendingSeq = -1;
		lastSeq = -1;
		lastSendTime = 0;
		queueChanged = false;

		try
		{
			outBuffer.reset();
			outBuffer.write(3);

			// Text fields are written as a byte length followed by two bytes per character, so
			// "1;X" would be preceded by 6.
			byte[] encoded = encodeString(Midlet.inst.getAppProperty("MIDlet-Version") + ";" + GameState.deviceModel, true);
			if (encoded != null)
			{
				outBuffer.write(encodeInt(GameState.settings[2]));
				outBuffer.write(encodeInt(encoded.length));
				outBuffer.write(encoded);
				// Whole seconds since the class was loaded, e.g. 125300 ms gives 125.
				outBuffer.write(encodeInt((int) ((System.currentTimeMillis() - launchTime) / 1000L)));
				outBuffer.write(encodeInt(GameState.settings[1]));
				outBuffer.write(encodeInt(GameState.settings[0]));

				String locale = System.getProperty("microedition.locale");
				// Only a locale beginning with "ru" sends 1.
				int flag = locale.startsWith("ru") ? 1 : 0;
				outBuffer.write(encodeInt(flag));
				outBuffer.write(encodeInt(GameState.settings[7]));
				outBuffer.write(encodeInt(DEBUG_ENABLED ? 1 : 0));

				// The product and registration codes are each added only when non-empty, since
				// encodeString returns null for an empty string.
				encoded = encodeString(LicenseChecker.productCode, true);
				if (encoded != null)
				{
					outBuffer.write(encodeInt(encoded.length));
					outBuffer.write(encoded);
				}

				encoded = encodeString(GameState.registrationCode, true);
				if (encoded != null)
				{
					outBuffer.write(encodeInt(encoded.length));
					outBuffer.write(encoded);
				}

				String msg = "Size of statistic packet = " + outBuffer.size();

				sendPacket(outBuffer.toByteArray());
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Opcode 7 is unsequenced, so it is sent once with no acknowledgement expected.
	 */
	private synchronized void sendQuit()
	{
		try
		{
			outBuffer.reset();
			outBuffer.write(7);
			sendPacket(outBuffer.toByteArray());
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Returns false without sending when the name or password is null or empty; otherwise both are
	 * queued as length-prefixed UTF-16 fields under opcode 5.
	 */
	public final synchronized boolean sendCredentials()
	{
		if ((playerName == null) || (password == null) || (playerName.equals("")) || (password.equals(""))){
			return false;
		}

		try
		{
			outBuffer.reset();

			byte[] encoded = encodeString(playerName, true);
			if (encoded == null){
				return false;
			}
			outBuffer.write(encodeInt(encoded.length));
			outBuffer.write(encoded);
			encoded = encodeString(password, true);
			if (encoded == null){
				return false;
			}
			outBuffer.write(encodeInt(encoded.length));
			outBuffer.write(encoded);

			sendMessage(outBuffer.toByteArray(), (byte) 5);
			return true;
		}
		catch (Throwable t)
		{
		}
		return false;
	}

	public final void sendPing(){
		try
		{
			sendSimple((byte) 9);
		}
		catch (Throwable ignored)
		{
		}
	}

	/**
	 * Room state is cleared before queuing opcode 6, so a room info packet arriving later is no
	 * longer ignored as a duplicate.
	 */
	public final void sendLeaveRoom(){
		roomId = -1;
		inRoom = false;
		sendSimple((byte) 6);
	}

	public final synchronized void sendChatMessage(String text){
		if ((text == null) || (text.equals(""))){
			return;
		}

		try
		{
			outBuffer.reset();

			byte[] encoded = encodeString(text, true);
			if (encoded == null){
				return;
			}

			outBuffer.write(encodeInt(encoded.length));
			outBuffer.write(encoded);
			// The local echo below is added whenever the text encodes, without waiting for the
			// server.
			sendMessage(outBuffer.toByteArray(), (byte) 42);
		}
		catch (Exception ignored)
		{
		}

		if (GameState.textPanel != null)
		{
			GameState.textPanel.addIndented(text);
		}
	}

	public final void sendReady()
	{
		leaveRequested = true;
		sendSimple((byte) 43);
	}

	/**
	 * The eleven integers, level then both sides' values field by field, must stay in the order
	 * readWave reads them.
	 */
	public final synchronized void sendWaveEnd(){
		try{
			outBuffer.reset();
			LevelState side1 = GameState.world.map.sides[0];
			LevelState side2 = GameState.world.map.sides[1];
			outBuffer.write(encodeInt(WaveState.level));
			outBuffer.write(encodeInt(side1.money));
			outBuffer.write(encodeInt(side2.money));
			outBuffer.write(encodeInt(side1.countdown));
			outBuffer.write(encodeInt(side2.countdown));
			outBuffer.write(encodeInt(side1.bonus));
			outBuffer.write(encodeInt(side2.bonus));
			outBuffer.write(encodeInt(side1.penalty));
			outBuffer.write(encodeInt(side2.penalty));
			outBuffer.write(encodeInt(side1.credit));
			outBuffer.write(encodeInt(side2.credit));
		}
		catch (Exception ex){
			ex.printStackTrace();
		}

		sendMessage(outBuffer.toByteArray(), (byte)83);
		String msg = "SendWaveEnd: sending wave end #" + WaveState.level;
	}

	/**
	 * Reads exactly the layout sendWaveEnd writes; side 0 values come before side 1 for each
	 * field.
	 */
	private static void readWave(Datagram dgram) throws Throwable
	{
		LevelState side1 = GameState.world.map.sides[0];
		LevelState side2 = GameState.world.map.sides[1];
		WaveState.level = dgram.readInt();
		side1.money = dgram.readInt();
		side2.money = dgram.readInt();
		side1.countdown = dgram.readInt();
		side2.countdown = dgram.readInt();
		side1.bonus = dgram.readInt();
		side2.bonus = dgram.readInt();
		side1.penalty = dgram.readInt();
		side2.penalty = dgram.readInt();
		side1.credit = dgram.readInt();
		side2.credit = dgram.readInt();
	}

	/**
	 * Reads the opcode, skips the sequence number for sequenced types (the receiver already
	 * checked it), then dispatches; opcodes without a case are read and ignored.
	 */
	public final void processDatagram(Datagram dgram) throws Throwable{
		if ((dgram == null) || (dgram.getLength() == 0))
			return;

		byte msgType = dgram.readByte();
		// The one-byte -1 datagram sent by disconnect to wake the receiver.
		if (msgType == -1){
			return;
		}

		if (hasSequence(msgType))
		{
			dgram.readInt();
		}

		int i = 0;
		switch (msgType){
			case 1:
				// Answered with an unsequenced opcode 2 straight away.
				sendPacket(new byte[]{2});
				return;
			case 27:
				GameState.setErrorMessage(readString(dgram, dgram.readInt(), true), -1);
				String closeMsg = "ProcessDatagram: server close connection. Message = " + GameState.errorMessage;

				disconnect();
				return;
			case 21:
				GameState.setErrorMessage(null, 21);
				disconnect();
				return;
			case 22:
				String serverName = readString(dgram, dgram.readInt(), true);
				// Stored as the reported count less one.
				int playersCount = dgram.readInt() - 1;
				FontText.lines[145][0] = serverName;
				serverInfo = FontText.getLineTextSeparated(144) + ": " + playersCount;
				GameState.state = 205;

				String infoMsg = "ProcessDatagram: server info: ServerName = " + serverName + "; players = " + serverInfo;
				return;
			case 23:
				byte replyType = dgram.readByte();
				String loginMsg = "ProcessDatagram: login error = " + replyType;

				// Reply 0 moves on; 4 gives error 22, 1 and 2 give error 20, any other value error
				// 23, and each failure disconnects.
				if (replyType == 0){
					GameState.state = 208;
				}else if (replyType == 4){
					GameState.setErrorMessage(null, 22);
					disconnect();
				}else{
					GameState.setErrorMessage(null, (replyType == 1) || (replyType == 2) ? 20 : 23);
					disconnect();
				}
				return;
			case 24:
				GameState.setErrorMessage(null, 130);
				return;
			case 61:
				GameState.setErrorMessage(null, 24);
				disconnect();
				return;
			case 25:
				GameState.setErrorMessage("Room is full!", -1);
				disconnect();
				return;
			case 62:
				disconnect();
				return;
			case 26:
				// Ignored once in a room, so a resent room info packet cannot reopen the
				// connection.
				if (inRoom)
				{
					return;
				}
				int port = dgram.readInt();
				int sessionId = dgram.readInt();
				roomId = dgram.readInt();
				roomName = readString(dgram, dgram.readInt(), true);
				mapId = dgram.readInt();

				String roomMsg = "ProcessDatagram: Room info: port = " + port + "; sessionId = " + sessionId + "; room = " + roomId + "(" + roomName + "); map = " + mapId;

				// Same host, new port from the packet. resetState must follow the reopen and
				// precede sendMessage, so the session message (opcode 40) is queued as sequence 0
				// for the room server.
				if (openConnection(serverHost, port)){
					GameState.loadArg = mapId;
					GameState.loadMode = 1;
					GameState.world = new MapLoader(GameState.loadArg, 1);
					resetState();
					sendMessage(encodeInt(sessionId), (byte)40);
					inRoom = true;
					inGame = false;
					leaveRequested = false;
					GameState.state = 252;
				}else{
					GameState.setErrorMessage(null, 19);
					disconnect();
				}
				return;
			case 20:
				GameState.setErrorMessage(readString(dgram, dgram.readInt(), true), -1);
				String unavailableMsg = "ProcessDatagram: server unavailable. Message = " + GameState.errorMessage;

				disconnect();
				return;
			case 84:
				int joinerIndex = dgram.readInt();
				opponentName = readString(dgram, dgram.readInt(), true);
				String data = FontText.fillPlaceholders(FontText.getLineTextSeparated(135), opponentName, "", "");
				if (GameState.textPanel != null){
					GameState.textPanel.addInfo(data);
					if (inGame){
						HudPanel.spawnText(data);
					}
				}

				String joinMsg = "ProcessDatagram: Game process: player #" + joinerIndex + " join room";
				return;
			case 85:
				int leaverIndex = dgram.readInt();
				String leaveText = FontText.fillPlaceholders(FontText.getLineTextSeparated(136), opponentName, "", "");
				if (GameState.textPanel != null){
					GameState.textPanel.addInfo(leaveText);
					if (inGame){
						HudPanel.spawnText(leaveText);
					}
				}

				String leaveMsg = "ProcessDatagram: Game process: player #" + leaverIndex + " leave room";
				return;
			case 60:
				if (GameState.textPanel != null)
				{
					GameState.textPanel.clear();
					String header = FontText.fillPlaceholders(FontText.getLineTextSeparated(132), "\"" + roomName + "\"", "", "");
					GameState.textPanel.addInfo(header);
					GameState.textPanel.addInfo(FontText.getLineTextSeparated(133));
				}
				GameState.state = 253;

				int opponentsCount = dgram.readInt();
				// The identifier of each entry is skipped; after the loop opponentName holds the
				// last name in the list.
				for (i = 0; i < opponentsCount; i++)
				{
					dgram.readInt();
					opponentName = readString(dgram, dgram.readInt(), true);
				}
				return;
			case 63:
				int sender = dgram.readInt();
				String chatText = readString(dgram, dgram.readInt(), true);
				if (GameState.textPanel != null)
				{
					// A non-negative sender is shown with the opponent's name; -1 marks a server
					// notice.
					if (sender > -1)
					{
						chatText = GameState.textPanel.addPrefixed(chatText, opponentName);
					}
					else
					{
						chatText = GameState.textPanel.addInfo(chatText);
					}

					if (inGame)
					{
						HudPanel.spawnText(chatText);
					}
				}

				String chatMsg = "ProcessDatagram: chat: " + chatText;
				return;
			case 90:
				int side = dgram.readInt();
				int cellX = dgram.readInt();
				int cellY = dgram.readInt();
				int turretType = dgram.readInt();
				// Read only for the log text; the tower is placed on arrival.
				int tickOfPlacement = dgram.readInt();

				GameState.world.map.placeTower(side, cellX, cellY, turretType);
				String spawnMsg = "ProcessDatagram: Game process: spawn turret " + side + "(#" + turretType + ") at updateN=" + tickOfPlacement + " (Current updateN=" + GameState.world.map.updateCount + ")";
				return;
			case 80:
				int ownIndex = dgram.readInt();
				// An index outside the sides array drops the packet before any wave data is read.
				if ((ownIndex < 0) || (ownIndex >= GameState.world.map.sides.length))
				{
					return;
				}
				playerIndex = ownIndex;
				readWave(dgram);
				if (GameState.state != 1){
					GameState.playerSide = GameState.world.map.sides[playerIndex];
					// The opponent is the other of the two sides: 0 gives 1, 1 gives 0.
					i = playerIndex == 0 ? 1 : 0;
					GameState.enemySide = GameState.world.map.sides[i];
					GameState.state = 1010;
					inGame = true;
					MessageBox.reset();
				}
				return;
			case 81:
				int buildFlag = dgram.readInt();
				readWave(dgram);
				// -1 means no one; otherwise the report says whether the flag names this player.
				TowerMap.sendPlacementReport(true, buildFlag != -1, buildFlag == playerIndex);
				inGame = false;
				return;
			case 82:
				readWave(dgram);
				// Tested after readWave, so it reflects the level just received; level 0 is the
				// first wave and sends no placement report.
				boolean firstWave = WaveState.level == 0;
				GameState.world.map.updateCount = 1;
				// The tick counter restarts at 1, putting the next wave at tick 301.
				WaveState.nextWaveAt = GameState.world.map.updateCount + 300;
				WaveState.phase = 1;

				String waveMsg = "ProcessDatagram: Game process: Wave start #" + WaveState.level;

				if (!firstWave){
					TowerMap.sendPlacementReport(false, false, false);
				}

				// The level is shown one-based: level 0 reads as wave 1.
				String waveStart = FontText.getLineTextSeparated(50) + (WaveState.level + 1);
				HudPanel.spawnText(waveStart);
				return;
			case 94:
				// Its integer is consumed and nothing else is done.
				dgram.readInt();
				return;
			case 91:
				i = dgram.readInt();
				// An index outside the turret array, or no array at all, leaves the packet without
				// effect.
				if (!isTurretIndex(i))
				{
					return;
				}
				TowerMap.upgradeTurretPower(i);

				String damageMsg = "ProcessDatagram: Game process: upgrade turret DAMAGE at [" + TowerMap.turrets[i].gridPos.x + "; " + TowerMap.turrets[i].gridPos.y + "]";
				return;
			case 92:
				i = dgram.readInt();
				if (!isTurretIndex(i))
				{
					return;
				}
				TowerMap.upgradeTurretRange(i);
				String rangeMsg = "ProcessDatagram: Game process: upgrade turret RANGE at [" + TowerMap.turrets[i].gridPos.x + "; " + TowerMap.turrets[i].gridPos.y + "]";
				return;
			case 93:
				i = dgram.readInt();
				if (!isTurretIndex(i))
				{
					return;
				}
				TowerMap.upgradeTurretRate(i);
				String rateMsg = "ProcessDatagram: Game process: upgrade turret RATE at [" + TowerMap.turrets[i].gridPos.x + "; " + TowerMap.turrets[i].gridPos.y + "]";
				return;
		}

		String msg = "Not recognized Message = " + msgType;
	}

	private static boolean isTurretIndex(int index){
		return (TowerMap.turrets != null) && (index >= 0) && (index < TowerMap.turrets.length);
	}

	public static byte[] encodeInt(int value){
		return MathUtil.intToBytes(value);
	}

	private static int decodeInt(byte b1, byte b2, byte b3, byte b4){
		return MathUtil.bytesToInt(b1, b2, b3, b4);
	}

	/**
	 * Opcodes 1, 2, 3, 7, 20, 21, 22, 27 and 28 carry no sequence number; every other value, -1
	 * included, is treated as sequenced.
	 */
	private static boolean hasSequence(byte msgType){
		return (msgType != 1) && (msgType != 2) && (msgType != 3) && (msgType != 7) && (msgType != 20) && (msgType != 21) && (msgType != 22) && (msgType != 27) && (msgType != 28);
	}

	public static int parseSequence(byte[] data){
		// an acknowledgement (3) carries the sequence number it acknowledges
		if (!hasSequence(data[0]) && (data[0] != 3)){
			return -1;
		}

		if ((data == null) || (data.length < 5)){
			return -2;
		}

		return decodeInt(data[1], data[2], data[3], data[4]);
	}

	/**
	 * The length is in bytes; in wide mode each character takes two, so 6 gives three characters,
	 * and an odd length returns "". In narrow mode each byte becomes one character.
	 */
	private static String readString(DataInput input, int length, boolean wide) throws Throwable{
		if ((input == null) || (length <= 0) || ((wide) && ((!wide) || (length % 2 != 0)))){
			return "";
		}

		StringBuffer buffer = new StringBuffer();
		int offset = 0;
		for (int index = 0; index < length; index++)
		{
			char character = '\000';
			if (wide)
			{
				character = input.readChar();
				index++;
			}
			else
			{
				character = (char) input.readByte();
			}
			buffer.append(character);
		}
		return buffer.toString();
	}

	public static String decodeString(byte[] data, int offset, int length, boolean wide){
		// Returns "" for a null array, a negative offset, a non-positive length, a range past the
		// end, or an odd length in wide mode.
		if ((data == null) || (offset < 0) || (length <= 0) || (offset + length > data.length) || ((wide) && ((!wide) || (length % 2 != 0)))){
			return "";
		}

		StringBuffer buffer = new StringBuffer();
		int index = 0;
		for (int i = 0; i < length; i++)
		{
			char character;
			if (wide)
			{
				// Big-endian pair: bytes 0x00 and 0x41 give the character 'A'.
				character = (char) (((data[(offset + i)] & 0xFF) << 8) + (data[(offset + i + 1)] & 0xFF));
				i++;
			}
			else
			{
				character = (char) data[(offset + i)];
			}
			buffer.append(character);
		}
		return buffer.toString();
	}

	/**
	 * Returns null for null or empty input. Wide mode writes each character as high byte then low
	 * byte, so "Hi" gives four bytes; otherwise the platform's default encoding is used.
	 */
	public static byte[] encodeString(String value, boolean wide){
		byte[] bytes = null;
		if ((value != null) && (!value.equals("")))
		{
			try
			{
				if (wide)
				{
					bytes = new byte[value.length() * 2];
					int j = 0;
					for (int i = 0; (i < value.length()) && (j < bytes.length); i++)
					{
						char character = value.charAt(i);
						bytes[(j++)] = (byte)((character & 0xFF00) >> 8);
						bytes[(j++)] = (byte)(character & 0xFF);
					}
				}
				else
				{
					bytes = value.getBytes();
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		return bytes;
	}

	/**
	 * Shows one truncated decimal: 500 gives "500b", 1536 gives "1.5kb" (512 * 10 / 1024 = 5), and
	 * 3500000 gives "3.3mb".
	 */
	public static String formatBytes(long value)
	{
		if (value >= 1024L)
		{
			if (value >= 1048576L)
			{
				return value / 1024L / 1024L + "." + value % 1048576L * 10L / 1048576L + "mb";
			}
			return value / 1024L + "." + value % 1024L * 10L / 1024L + "kb";
		}
		return value + "b";
	}

	/**
	 * The request settings live in static fields read by the worker thread; statsBusy stays true
	 * until setStatsResult records the response or "".
	 */
	public static void postStatistics(String url, String postData, boolean binary, boolean enabled)
	{
		statsUrl = url;
		statsPostData = postData;
		statsPostBinary = binary;
		statsEnabled = enabled;
		statsBusy = true;

		new Thread()
		{
			public final void run()
			{
				HttpConnection conn = null;
				InputStream inStream = null;
				ByteArrayOutputStream outStream = null;
				DataOutputStream dataOutStream = null;

				try
				{
					conn = (HttpConnection) Connector.open(NetworkClient.getStatsUrl(), Connector.READ_WRITE, true);
					byteCount += NetworkClient.getStatsUrl().toCharArray().length;

					// A POST body is written only when postData is non-empty; otherwise the
					// connection keeps HttpConnection's default GET.
					if ((NetworkClient.getStatsPostData() != null) && (!NetworkClient.getStatsPostData().equals("")))
					{
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						conn.setRequestMethod("POST");

						dataOutStream = conn.openDataOutputStream();
						if (!NetworkClient.isStatsBinary())
						{
							// Narrow mode writes only the low byte of each character; binary mode
							// writes two bytes per character, which the byte count below reflects.
							for (int i = 0; i < NetworkClient.getStatsPostData().length(); i++)
							{
								dataOutStream.writeByte((byte) NetworkClient.getStatsPostData().charAt(i));
							}
						}
						else
						{
							dataOutStream.writeChars(NetworkClient.getStatsPostData());
						}

						byteCount += NetworkClient.getStatsPostData().length() * (NetworkClient.isStatsBinary() ? 2 : 1);
						dataOutStream.close();
					}

					// With reading disabled, the exception skips the response and the request ends
					// with an empty result.
					if (!NetworkClient.isStatsEnabled())
					{
						throw new Exception();
					}

					inStream = conn.openInputStream();
					outStream = new ByteArrayOutputStream();

					if ((conn == null) || (inStream == null))
					{
						throw new Exception("Error 1");
					}

					int i;
					while ((i = inStream.read()) != -1)
					{
						outStream.write(i);
						byteCount += 1L;
					}

					NetworkClient.setStatsResult(outStream.toString());

					outStream.close();
					if (inStream != null)
					{
						inStream.close();
					}

					if (conn != null)
					{
						conn.close();
					}
				}
				catch (Exception e)
				{
					try
					{
						if (outStream != null)
						{
							outStream.close();
						}
						if (inStream != null)
						{
							inStream.close();
						}
						if (conn != null)
						{
							conn.close();
						}
					}
					catch (Exception ignored)
					{
					}

					// Every failure path ends with an empty result and clears statsBusy.
					NetworkClient.setStatsResult("");
				}
			}
		}.start();
	}

	// the JAD property of that name, or the code's value where the JAD has none
	public static String getSetting(String name, String defaultValue){
		String value = GameMidlet.inst.getAppProperty(name);
		return value == null ? defaultValue : value;
	}

	public static void setStatsResult(String result){
		statsBusy = false;
		statsResult = result;
	}

	/**
	 * These static accessors are how the anonymous receiver and statistics threads reach the
	 * private state; the setters return the value they store.
	 */
	public static boolean isActive(NetworkClient client){
		return client.running;
	}

	public static UDPDatagramConnection getConnection(NetworkClient client){
		return client.socket;
	}

	public static boolean setReceiving(NetworkClient client, boolean value){
		client.receiving = value;
		return value;
	}

	public static int getPendingSeq(NetworkClient client){
		return client.pendingSeq;
	}

	public static Vector getQueue(NetworkClient client){
		return client.pendingQueue;
	}

	public static int setPendingSeq(NetworkClient client, int value){
		client.pendingSeq = value;
		return value;
	}

	public static int getLastSeq(NetworkClient client){
		return client.lastSeq;
	}

	public static int setLastSeq(NetworkClient client, int value){
		client.lastSeq = value;
		return value;
	}

	public static void shutdown(NetworkClient client){
		client.cleanup();
	}

	public static String getStatsUrl(){
		return statsUrl;
	}

	public static String getStatsPostData(){
		return statsPostData;
	}

	public static boolean isStatsBinary(){
		return statsPostBinary;
	}

	public static boolean isStatsEnabled(){
		return statsEnabled;
	}
}
