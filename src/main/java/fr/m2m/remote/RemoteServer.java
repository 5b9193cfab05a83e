/*
 * Server side of the protocol. accept waits for a first TCP connection on localPort, sends the ask
 * and stream ports on it, then accepts one client on each of those ports. Ask requests are handled
 * on the caller's thread by waitAskRequest and answer. A background thread reads the stream
 * socket, replies STARTOK or ENDOK itself and stores START and END commands, which the wait
 * methods consume under a shared lock and its conditions. stream writes payload frames under the
 * same lock. CLOSE or a read error sets connectionClientLost, wakes all waiters and closes every
 * socket.
 */
package fr.m2m.remote;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import fr.m2m.remote.ISocketFactory.SocketType;

public class RemoteServer implements IRemoteServer {

	private int portAsk, portStream;
	
	private IServerSocket server;

	private ISocket socketAsk;
	private ISocket socketStream;
	private IServerSocket serverStream;

	/**
	 * Last command parsed by the stream thread; only that thread writes this field.
	 */
	private Command commandReceive;
	/* requests received and not yet returned by a wait */
	private Command commandStartReceive, commandEndReceive;
	
	/**
	 * Set by the stream thread on CLOSE or on a read error, and never reset. Once set, every wait
	 * method throws LostClientConnectionException.
	 */
	private boolean connectionClientLost = false;

	/**
	 * Guards the pending commands and the lost flag. It also keeps writes to the stream socket
	 * from stream() and from the stream thread apart.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	public Condition waitStartStreamSignal = lock.newCondition();
	public Condition waitEndStreamSignal 	= lock.newCondition();
	public Thread threadStream;

	/**
	 * Pending accept listeners keyed by local port and shared by all instances. This lets cancel
	 * close one from another thread and refuses a second accept on the same port.
	 */
	private static Map<Integer, IServerSocket> serverSocketMap = new ConcurrentHashMap<Integer, IServerSocket>();

	/**
	 * Blocks until a client connects on localPort, then runs the rest of the handshake in the
	 * constructor. A port that is already waiting makes it throw RuntimeException. On failure the
	 * entry is removed only if it still maps to this listener, and the listener is closed.
	 */
	public static IRemoteServer accept(final int localPort, final int askPort, final int streamPort, final boolean useStreamUDP) throws IOException {

		if(serverSocketMap.containsKey(localPort))
			throw new RuntimeException();
		
		/*
		 * Socket Cliente To Receve
		 * Parameter ASK_PORT(int),STREAM_PORT(int)
		 */
		final IServerSocket serverSocket_Ask = SocketFactory.getInstance().createServer(SocketType.TCP, null, localPort);		

		serverSocketMap.put(localPort, serverSocket_Ask);
		try {
			final ISocket socketAsk = serverSocket_Ask.accept();
			// Removed once a client is accepted, so cancel no longer reaches this listener; the
			// listener stays open in the server field until close.
			serverSocketMap.remove(localPort);

			return new RemoteServer(socketAsk, serverSocket_Ask, askPort, streamPort, useStreamUDP);
		} catch(IOException | RuntimeException e) {
			/* frees localPort for the next accept */
			serverSocketMap.remove(localPort, serverSocket_Ask);
			serverSocket_Ask.close();
			throw e;
		}
	}

	/**
	 * Closes and forgets the listener of a pending accept on localPort. It does nothing if none is
	 * registered and only prints a close failure.
	 */
	public static void cancel(final int localPort) {
		
		final IServerSocket serverSocket = serverSocketMap.remove(localPort);
		
		if(serverSocket != null) {
			
			try {
				
				serverSocket.close();
				
			} catch (IOException e) { e.printStackTrace(); }
		}
		
	}
	
	/**
	 * Both listeners, on askPort and inside ThreadStream on streamPort, are created before the
	 * ports are written, so the client can connect as soon as it reads them. portStream must be
	 * set before ThreadStream is built, because its constructor reads it.
	 */
	private RemoteServer(ISocket socketAsk, IServerSocket serverSocket_Ask, int askPort, int streamPort, boolean useStreamUDP) {

		try {

			this.portAsk = askPort;
			this.portStream = streamPort;
	
			final ByteBuffer cmdSettingsAsk = ByteBuffer.allocate(8);
			cmdSettingsAsk.order(ByteOrder.LITTLE_ENDIAN);
	
			cmdSettingsAsk.putInt(askPort);
			cmdSettingsAsk.putInt(streamPort);
	
			final IServerSocket serverSocket = SocketFactory.getInstance().createServer(SocketType.TCP, socketAsk.getRemoteInetAddress(), portAsk);
	
			/*
			 * Socket To Receve STREAM
			 */	
			threadStream = new Thread(new ThreadStream(socketAsk.getRemoteInetAddress(), useStreamUDP));

			socketAsk.write(cmdSettingsAsk.array());
			server = serverSocket_Ask;
	
			// Exactly one ask client is accepted on this port.
			this.socketAsk = serverSocket.accept();
	
			/* Fermeture de la socketTemp */
			serverSocket.close();
	
			threadStream.setName("Capture - Remote Stream");
			threadStream.start();
	
			// The first connection only carried the two ports and is no longer needed.
			socketAsk.close();
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads one frame written by the client's ask: a length covering id and settings, then the id,
	 * with the remaining bytes sliced off as settings. Blocks until a frame arrives.
	 */
	public Command waitAskRequest() throws IOException {

		final ByteBuffer cmdBufLen = ByteBuffer.allocate(4);
		cmdBufLen.order(ByteOrder.LITTLE_ENDIAN);

		socketAsk.read(cmdBufLen.array());

		final ByteBuffer cmdBuf = ByteBuffer.allocate(cmdBufLen.getInt());
		cmdBuf.order(ByteOrder.LITTLE_ENDIAN);
		socketAsk.read(cmdBuf.array());

		return new Command(cmdBuf.getInt(), cmdBuf.slice());
	}

	/**
	 * Writes the layout that the client's ask reads: the command echoed behind its own length
	 * prefix, then the reply length and bytes. For example, a command with 6 settings bytes and a
	 * 3-byte reply are sent as 14 and then 7 bytes.
	 */
	public void answer(Command cmd, ByteBuffer reply) {

		try {
			
			final ByteBuffer cmdBufCommand = ByteBuffer.allocate(8 + cmd.getSettings().array().length);
			cmdBufCommand.order(ByteOrder.LITTLE_ENDIAN);
			cmdBufCommand.putInt(cmdBufCommand.capacity() - 4); /* length command + settings */
			cmdBufCommand.putInt(cmd.getID());
			cmdBufCommand.put(cmd.getSettings());

			socketAsk.write(cmdBufCommand.array());

			final ByteBuffer cmdBuf = ByteBuffer.allocate(4 + reply.array().length);
			cmdBuf.order(ByteOrder.LITTLE_ENDIAN);
			cmdBuf.putInt(cmdBuf.capacity() - 4);
			cmdBuf.put(reply);
			socketAsk.write(cmdBuf.array());
			
		} catch(IOException exception) { throw new RuntimeException(exception); }
	}

	/**
	 * Blocks until the stream thread stores a START command, then clears it so that each one is
	 * returned once. A lost connection takes precedence over a pending command and throws.
	 */
	public Command waitStartStreamRequest() throws LostClientConnectionException, InterruptedException {

		lock.lock();

		try {

				// The loop re-checks after every wakeup, because signalAll also fires on
				// connection loss and await may return spuriously.
				while(commandStartReceive == null && !connectionClientLost)
					waitStartStreamSignal.await();
	
				if(connectionClientLost) {
					System.out.println("throw a LostClientConnectionException");
					throw new LostClientConnectionException("Connexion client perdue");
				}
	
				final Command commandStart = commandStartReceive;
				commandStartReceive = null;
				return commandStart;
		}
		finally { lock.unlock(); }
	}
	
	/**
	 * Same as waitStartStreamRequest, but for END commands.
	 */
	public Command waitEndStreamRequest() throws InterruptedException, LostClientConnectionException {
		
		lock.lock();
		
		try {
			
			while(commandEndReceive == null && !connectionClientLost)
				waitEndStreamSignal.await();
			
			if(connectionClientLost) {
				System.out.println("throw a LostClientConnectionException");
				throw new LostClientConnectionException("Connexion client perdue");
			}
			
			final Command commandEnd = commandEndReceive;
			commandEndReceive = null;
			return commandEnd;
		}
		finally { lock.unlock(); }
	}

	/**
	 * Discards END commands that do not equal endCommand until a matching one arrives. An
	 * interruption is turned into a RuntimeException.
	 */
	public void waitEndStreamRequest(Command endCommand) throws LostClientConnectionException {

		lock.lock();

		try {
			
			boolean cmdEquals = false;
	
			while (!cmdEquals) {
				
				while(commandEndReceive == null && !connectionClientLost)
					waitEndStreamSignal.await();

				if(connectionClientLost)
					throw new LostClientConnectionException("Connexion client perdue");
				
				cmdEquals = endCommand.equals(commandEndReceive);
				commandEndReceive = null;
			}
		} catch(InterruptedException e) { 
			throw new RuntimeException("Thread interrompu dans la methode waitEndStreamRequest ");
		} finally { lock.unlock(); }
	}

	/**
	 * Sends one STREAM frame: code, length, startCommand id and settings, then the payload length
	 * and the payload, matching what the client's receiver thread reads. Returns at once if the
	 * stream socket is closed.
	 */
	public void stream(final Command startCommand, final ByteBuffer streamBytes) {

		if(socketStream.isClosed()) return;
		
		try {
			
			final ByteBuffer cmdBuf	= ByteBuffer.allocate(12 + startCommand.getSettings().capacity());
			cmdBuf.order(ByteOrder.LITTLE_ENDIAN);
	
			final int paquetLen = cmdBuf.capacity() - 8;
	
			cmdBuf.putInt(EStreamCommand.STREAM.getValue());
			cmdBuf.putInt(paquetLen);
			cmdBuf.putInt(startCommand.getID());
			cmdBuf.put(startCommand.getSettings().array());
	
			// The whole frame is written under the lock so that the stream thread's STARTOK or
			// ENDOK replies cannot be interleaved with it.
			lock.lock();
	
			socketStream.write(cmdBuf.array());
	
			final ByteBuffer cmdBufStreamLen = ByteBuffer.allocate(4);
			cmdBufStreamLen.order(ByteOrder.LITTLE_ENDIAN);
			// The length sent is the payload's capacity, not its remaining bytes.
			cmdBufStreamLen.putInt(streamBytes.capacity());
	
			socketStream.write(cmdBufStreamLen.array());
			socketStream.write(streamBytes);
	
			lock.unlock();
			
		} catch(IOException exception) {
			// Releases the lock if it was taken, then closes every socket.
			if (lock.isHeldByCurrentThread())
				lock.unlock();
			close();
		}
	}

	/**
	 * Each socket is closed in its own try, so one failure, reported on stderr, does not skip the
	 * others. The ask socket and the localPort listener are nulled so that a repeated close skips
	 * them.
	 */
	public void close() {
		
		try {
			
			if(socketStream != null && !socketStream.isClosed())
				socketStream.close();
			
		} catch(IOException e) { System.err.println("Erreur sur la fermeture de la socket STREAM"); }
		
		try {
			
			if(socketAsk != null) {
				socketAsk.close();
				socketAsk = null;
			}
			
		} catch(IOException e) { System.err.println("Erreur sur la fermeture de la socket ASK"); }
		
		try {
			
			if(server != null) {
				server.close();
				server = null;
			}
			/* stream port, still open when no stream was started */
			serverStream.close();
			
		} catch(IOException e) { System.err.println("Erreur sur la fermeture de la socket Server"); }
	}
	
	/**
	 * Owns the stream port. The constructor opens its listener on the caller's thread; run accepts
	 * a single client, closes the listener and then reads frames until the stream socket is
	 * closed.
	 */
	public class ThreadStream implements Runnable {

		public ThreadStream(InetAddress inetAddress, boolean useStreamUDP) {
			
			try {
			
				SocketType socketType = (useStreamUDP) ? SocketType.UDP : SocketType.TCP;
				
				/* Doit etre en TCP ou UDP ? */
				serverStream = SocketFactory.getInstance().createServer(socketType, inetAddress, portStream);
				
			} catch(IOException e) { throw new RuntimeException(e); }
		}

		@Override
		public void run() {
			
			try { 
				
				socketStream = serverStream.accept();
				serverStream.close();
				
			} catch (IOException e) { throw new RuntimeException(e); }
			
			// Each frame starts with a 4-byte code read with absolute getInt(0). START and END
			// carry a length and a command (id plus settings), and codes not handled below consume
			// only those 4 bytes.
			while (!socketStream.isClosed()) {
				
				final ByteBuffer cmdBufSocketStream = ByteBuffer.allocate(4);
				cmdBufSocketStream.order(ByteOrder.LITTLE_ENDIAN);

				try {
					
					socketStream.read(cmdBufSocketStream.array());

					if (cmdBufSocketStream.getInt(0) == EStreamCommand.START.getValue()) {

						/* StreamCommand */
						final ByteBuffer cmdBufSocketStreamLen = ByteBuffer.allocate(4);
						cmdBufSocketStreamLen.order(ByteOrder.LITTLE_ENDIAN);

						socketStream.read(cmdBufSocketStreamLen.array());

						final int cmdLen = cmdBufSocketStreamLen.getInt();

						/* Command */
						final ByteBuffer cmdBufStream = ByteBuffer.allocate(cmdLen);
						cmdBufStream.order(ByteOrder.LITTLE_ENDIAN);

						socketStream.read(cmdBufStream.array());

						cmdBufStream.position(0);
						final int cmdID = cmdBufStream.getInt();

						commandReceive = new Command(cmdID, cmdBufStream.slice());

						final ByteBuffer cmdBufStreamSend = ByteBuffer.allocate(8+cmdLen);
						cmdBufStreamSend.order(ByteOrder.LITTLE_ENDIAN);

						cmdBufStreamSend.putInt(EStreamCommand.STARTOK.getValue());
						cmdBufStreamSend.putInt(cmdLen);
						cmdBufStreamSend.put(cmdBufStream.array());

						// The reply echoes the command bytes after STARTOK and the length, so a
						// cmdLen of 10 gives an 18-byte reply. The write and the publish share one
						// lock hold, so waiters see the command only after the reply is sent.
						lock.lock();
						socketStream.write(cmdBufStreamSend.array());
						commandStartReceive = commandReceive;
						waitStartStreamSignal.signalAll();
						lock.unlock();

					} else if (cmdBufSocketStream.getInt(0) == EStreamCommand.END.getValue()) {

						/* StreamCommand */
						final ByteBuffer cmdBufSocketStreamLen = ByteBuffer.allocate(4);
						cmdBufSocketStreamLen.order(ByteOrder.LITTLE_ENDIAN);

						socketStream.read(cmdBufSocketStreamLen.array());

						final int cmdLen = cmdBufSocketStreamLen.getInt();							

						/* Command */
						final ByteBuffer cmdBufStream = ByteBuffer.allocate(cmdLen);
						cmdBufStream.order(ByteOrder.LITTLE_ENDIAN);

						socketStream.read(cmdBufStream.array());

						// Reading into the array leaves the position at 0, so getInt takes the id
						// from the first four bytes.
						commandReceive = new Command(cmdBufStream.getInt(), cmdBufStream.slice());

						/* CommandReply */
						final ByteBuffer cmdBufStreamSend = ByteBuffer.allocate(8+cmdLen);
						cmdBufStreamSend.order(ByteOrder.LITTLE_ENDIAN);

						// ENDOK is the frame that ends the client's receiver loop.
						cmdBufStreamSend.putInt(EStreamCommand.ENDOK.getValue());
						cmdBufStreamSend.putInt(cmdLen);
						cmdBufStreamSend.put(cmdBufStream.array());

						lock.lock();
						System.out.println("Envoi du paquet END_OK");
						socketStream.write(cmdBufStreamSend.array());
						commandEndReceive = commandReceive;
						waitEndStreamSignal.signalAll();
						lock.unlock();
						
					} else if (cmdBufSocketStream.getInt(0) == EStreamCommand.CLOSE.getValue()) {
						
						// CLOSE and a read error both set the lost flag, wake every waiter and
						// close all sockets. Closing socketStream ends the loop.
						lock.lock();
						connectionClientLost = true;
						
						waitStartStreamSignal.signalAll();
						waitEndStreamSignal.signalAll();
						lock.unlock();
						
						System.out.println("Fermeture des sockets ");
						close();
					}

				} catch (IOException e) {

					lock.lock();
					connectionClientLost = true;
					
					waitStartStreamSignal.signalAll();
					waitEndStreamSignal.signalAll();
					lock.unlock();
					
					System.out.println("SocketException levée fermeture des sockets");
					close();
				}
			}
		}
	}
}
