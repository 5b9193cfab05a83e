/*
 * Registry of ISocketFactory implementations found by ServiceLoader through the context class
 * loader, with one per SocketType. It is reached through a single instance created on first use,
 * and create and createServer delegate to the factory for the requested type.
 */
package fr.m2m.remote;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import fr.m2m.remote.ISocketFactory.SocketType;

public class SocketFactory {

	private static SocketFactory INSTANCE = null;

	public static SocketFactory getInstance() {

		if (INSTANCE == null)
			INSTANCE = new SocketFactory();

		return INSTANCE;
	}

	private final Map<SocketType, ISocketFactory> socketFactoryMap = new HashMap<SocketType, ISocketFactory>();

	private SocketFactory() {

		this(Thread.currentThread().getContextClassLoader());
	}

	private SocketFactory(final ClassLoader classLoader) {

		// A second implementation for the same type makes construction throw.
		for (ISocketFactory socketFactory : ServiceLoader.load(ISocketFactory.class, classLoader)) {

			if (socketFactoryMap.containsKey(socketFactory.getSocketType()))
				throw new RuntimeException("Multiple Socket <" + socketFactory.getSocketType()
						+ "> is not allowed !");

			socketFactoryMap.put(socketFactory.getSocketType(), socketFactory);
		}
	}

	public boolean isAvailable(final SocketType socketType) {

		return socketFactoryMap.containsKey(socketType);
	}

	public ISocket create(final SocketType socketType, final InetAddress remoteAddr, final int remotePort)
			throws IOException {

		// isAvailable tells whether a type is registered; for an unregistered type get returns
		// null and this call throws NullPointerException.
		return socketFactoryMap.get(socketType).createSocket(remoteAddr, remotePort);
	}

	public IServerSocket createServer(final SocketType socketType, final InetAddress remoteAddr,
			int remotePort) throws IOException {

		return socketFactoryMap.get(socketType).createSocketServer(remoteAddr, remotePort);
	}
}
