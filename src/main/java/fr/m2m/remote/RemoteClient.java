/*
 * Client side of a two-channel protocol. connect opens a TCP socket, and the constructor reads the
 * ask and stream ports the server sends on it, closes it and opens a TCP ask socket. ask sends one
 * length-prefixed command and reads the server's echo of that command followed by the reply.
 * startStream opens the stream socket (UDP or TCP) on first use and sends START; on a matching
 * STARTOK it starts a thread that hands each STREAM payload to the Receiver until another frame
 * arrives. endStream sends END, and the ENDOK reply is consumed by that thread. All integers on
 * the wire are little-endian.
 */
package fr.m2m.remote;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import fr.m2m.remote.ISocketFactory.SocketType;

public class RemoteClient implements IRemoteClient {

	/**
	 * Temporary socket used only to learn the two ports; the constructor closes it once they are
	 * read.
	 */
	public ISocket client;
	
	public ISocket clientAsk;
	/**
	 * Null until the first startStream, then reused by later streams and by endStream.
	 */
	public ISocket clientStream;

	private final InetAddress remoteAddr;
	private final int portStream;
	private final boolean useStreamUDP;

	/**
	 * An IOException while opening the socket becomes a RuntimeException; the constructor does the
	 * rest of the handshake.
	 */
	final public static IRemoteClient connect(final InetAddress remoteAddress, final int remotePort, final boolean useStreamUDP) {
		
		try {
			
			final ISocket socket = SocketFactory.getInstance().create(SocketType.TCP, remoteAddress, remotePort);
			return new RemoteClient(socket, useStreamUDP);
		
		} catch (IOException e) { throw new RuntimeException(e);}
	}

	/**
	 * Expects the server to send two ints on clientSocket, the ask port first and then the stream
	 * port. Both reads must happen before the close, and the ask socket goes to the same remote
	 * address.
	 */
	public RemoteClient(ISocket clientSocket, boolean useUDP) {

		try	{
			
			client = clientSocket;
			this.useStreamUDP = useUDP;
	
			ByteBuffer cmdBufPort = ByteBuffer.allocate(4);
			cmdBufPort.order(ByteOrder.LITTLE_ENDIAN);
			
			// Reading straight into array() leaves the buffer position at 0, so the getInt calls
			// below decode from the first byte.
			client.read(cmdBufPort.array());
			
			final ByteBuffer cmdBufStreamPort = ByteBuffer.allocate(4);
			cmdBufStreamPort.order(ByteOrder.LITTLE_ENDIAN);

			client.read(cmdBufStreamPort.array());
			
			this.remoteAddr = clientSocket.getRemoteInetAddress();
			this.portStream = cmdBufStreamPort.getInt();
			
			/* close temporary client socket */
			client.close();
			
			/* Create ASK Remote socket */
			clientAsk = SocketFactory.getInstance().create(SocketType.TCP, remoteAddr, cmdBufPort.getInt());
			
		} catch (IOException e) { throw new RuntimeException(e);}
	}

	public ByteBuffer ask(Command cmd) throws LostServerConnectionException {

		// The frame is length, id, settings, and the length counts the id and settings but not
		// itself. For example, 6 settings bytes give a capacity of 14 and a length field of 10.
		final ByteBuffer cmdBuf = ByteBuffer.allocate(8 + cmd.getSettings().array().length);
		cmdBuf.order(ByteOrder.LITTLE_ENDIAN);

		final ByteBuffer cmdBufLen = ByteBuffer.allocate(4);
		cmdBufLen.order(ByteOrder.LITTLE_ENDIAN);

		final ByteBuffer cmdBufReplyLen = ByteBuffer.allocate(4);
		cmdBufReplyLen.order(ByteOrder.LITTLE_ENDIAN);

		final ByteBuffer replyBuf;

		cmdBuf.putInt(cmdBuf.capacity() - 4); /* length command + settings */
		cmdBuf.putInt(cmd.getID());
		cmdBuf.put(cmd.getSettings());

		try {
			
			clientAsk.write(cmdBuf.array());
			// The server first echoes the command behind its own length prefix. That prefix is
			// rebuilt into a Command and compared with cmd before the reply length and body are
			// read.
			clientAsk.read(cmdBufLen.array());
			
			final ByteBuffer cmdBufReplyPrefix = ByteBuffer.allocate(cmdBufLen.getInt());
			cmdBufReplyPrefix.order(ByteOrder.LITTLE_ENDIAN);
			clientAsk.read(cmdBufReplyPrefix.array());
	
			if(cmd.equals(new Command(cmdBufReplyPrefix.getInt(), cmdBufReplyPrefix.slice()))) {

				clientAsk.read(cmdBufReplyLen.array());
	
				replyBuf = ByteBuffer.allocate(cmdBufReplyLen.getInt());
				replyBuf.order(ByteOrder.LITTLE_ENDIAN);
	
				clientAsk.read(replyBuf.array());
	
				replyBuf.rewind();
				
			}
			else {
				/* reply to another command: read past it */
				clientAsk.read(cmdBufReplyLen.array());
				clientAsk.read(new byte[cmdBufReplyLen.getInt()]);
				// Callers get null when the echoed command does not equal cmd.
				replyBuf = null;
			}

		} catch(SocketException e) {
			
			// SocketException is caught before its superclass IOException. Only it closes all
			// sockets and becomes LostServerConnectionException; other I/O errors become
			// RuntimeException.
			disconnect();
			throw new LostServerConnectionException("Connexion serveur perdue");
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		return replyBuf;
	}

	public void startStream(final Command startCommand, final Receiver streamReceive) throws LostServerConnectionException {

		final SocketType socketType;
		
		// Only the first call opens the stream socket; whether it is UDP or TCP is fixed by the
		// constructor's flag.
		if(clientStream == null) {
		
			socketType = (useStreamUDP) ? SocketType.UDP : SocketType.TCP;
			
			try {
				
				clientStream = SocketFactory.getInstance().create(socketType, remoteAddr, portStream);
				
			} catch (IOException e) { throw new RuntimeException(e); }
		}
		
		// The START frame is command code, length, id, settings, and paquetLen excludes the first
		// 8 bytes. For example, 6 settings bytes give a capacity of 18 and a length of 10.
		final ByteBuffer cmdBuf		 = ByteBuffer.allocate(12 + startCommand.getSettings().capacity());
		final ByteBuffer cmdBufReply = ByteBuffer.allocate(4);	

		cmdBuf.order(ByteOrder.LITTLE_ENDIAN);
		cmdBufReply.order(ByteOrder.LITTLE_ENDIAN);

		final int paquetLen = cmdBuf.capacity() - 8;

		cmdBuf.putInt(EStreamCommand.START.getValue());
		cmdBuf.putInt(paquetLen);
		cmdBuf.putInt(startCommand.getID());
		cmdBuf.put(startCommand.getSettings().array());
		
		try {
		
			// The measured round trip covers only the write and the read of the 4-byte status, and
			// it is printed to stdout.
			long start = System.nanoTime();
			clientStream.write(cmdBuf.array());
			clientStream.read(cmdBufReply.array());
			long timeRoundTrip = System.nanoTime() - start;
			
			System.out.println("Stream channel: Round-trip delay: " + timeRoundTrip/1e6 + " ms");
	
			final ByteBuffer cmdBufReplyLen = ByteBuffer.allocate(4);
			cmdBufReplyLen.order(ByteOrder.LITTLE_ENDIAN);
	
			clientStream.read(cmdBufReplyLen.array());
	
			final ByteBuffer cmdBufReplyPref = ByteBuffer.allocate(cmdBufReplyLen.getInt());
			cmdBufReplyPref.order(ByteOrder.LITTLE_ENDIAN);
			clientStream.read(cmdBufReplyPref.array());
	
			// If the status is not STARTOK or the echoed command differs, the method returns
			// without starting a receiver thread and without any error.
			if (cmdBufReply.getInt() == EStreamCommand.STARTOK.getValue()) {
				if (startCommand.equals(new Command(cmdBufReplyPref.getInt(), cmdBufReplyPref.slice()))) {
	
					final Thread streamTh = new Thread(new Runnable() {
	
						public void run() {
	
							boolean streamFinish = false;
	
							try {
	
								// Each frame is status, length and the echoed command. A STREAM
								// frame for startCommand is followed by a payload length and the
								// payload.
								while (!streamFinish) {
	
									final ByteBuffer cmdBufCmdAsk = ByteBuffer.allocate(4);
									cmdBufCmdAsk.order(ByteOrder.LITTLE_ENDIAN);
	
									final ByteBuffer cmdBufCmdAskLen = ByteBuffer.allocate(4);
									cmdBufCmdAskLen.order(ByteOrder.LITTLE_ENDIAN);
	
									clientStream.read(cmdBufCmdAsk.array());
									clientStream.read(cmdBufCmdAskLen.array());
	
									final ByteBuffer cmdBufCmdAskPrefix = ByteBuffer.allocate(cmdBufCmdAskLen.getInt());
									cmdBufCmdAskPrefix.order(ByteOrder.LITTLE_ENDIAN);
									clientStream.read(cmdBufCmdAskPrefix.array());
	
									cmdBufCmdAsk.position(0);
									cmdBufCmdAskPrefix.position(0);
	
									final int cmdID = cmdBufCmdAskPrefix.getInt();
	
									final Command cmdEndRxReply = new Command(cmdID, cmdBufCmdAskPrefix.slice());
	
									// Any other frame, such as the server's ENDOK reply to
									// endStream, ends the loop and the thread.
									if (startCommand.equals(cmdEndRxReply)
											&& cmdBufCmdAsk.getInt() == EStreamCommand.STREAM.getValue()) {
	
										final ByteBuffer cmdBufCmdStream = ByteBuffer.allocate(4);
										cmdBufCmdStream.order(ByteOrder.LITTLE_ENDIAN);
	
										clientStream.read(cmdBufCmdStream.array());
	
										final int streamLen = cmdBufCmdStream.getInt();
	
										final ByteBuffer streamBuf = ByteBuffer.allocate(streamLen);
	
										streamBuf.order(ByteOrder.LITTLE_ENDIAN);
	
										clientStream.read(streamBuf.array());
	
										streamBuf.position(0);
	
										// The payload buffer is little-endian, with position 0 and
										// its limit at the payload length.
										streamReceive.receive(streamBuf);
	
									} else {
										/* End Stream */
										System.out.println("Reception du packet END_OK");
										streamFinish = true;
									}
								}
	
							} catch (IOException e) {
								// On a read failure the thread closes all sockets and ends without
								// reporting anything to the caller.
								disconnect();
							}
						}
					});
	
					streamTh.setName("Capture Client - Stream Rx");
					streamTh.start();
				}
	
			}
		} catch(SocketException e) {
			
			disconnect();
			throw new LostServerConnectionException("Connexion serveur perdue");
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sends an END frame in the same layout as START and returns at once. The ENDOK reply is read
	 * by the receiver thread from startStream, which also opens clientStream, so startStream must
	 * be called first.
	 */
	public void endStream(final Command endCommand) throws LostServerConnectionException {

		final ByteBuffer cmdBuf		 = ByteBuffer.allocate(12 + endCommand.getSettings().capacity());

		cmdBuf.order(ByteOrder.LITTLE_ENDIAN);

		final int paquetLen = cmdBuf.capacity() - 8;

		cmdBuf.putInt(EStreamCommand.END.getValue());
		cmdBuf.putInt(paquetLen);
		cmdBuf.putInt(endCommand.getID());
		cmdBuf.put(endCommand.getSettings().array());

		try {
			
			clientStream.write(cmdBuf.array());
			
		} catch(SocketException e) {
			
			disconnect();
			throw new LostServerConnectionException("Connexion serveur perdue");
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Closes the stream socket if it was opened, then the ask socket and the initial socket. An
	 * IOException becomes a RuntimeException and stops the remaining closes.
	 */
	public void disconnect() {
		
		try {
		
			System.out.println("Fermeture des flux d'entree/sortie avec le server");
			/* stream socket only exists once a stream has been started */
			if (clientStream != null)
				clientStream.close();
			clientAsk.close();
			client.close();
			
		} catch (IOException e) { throw new RuntimeException(e); }
	}
}
