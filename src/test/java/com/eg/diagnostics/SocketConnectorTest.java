/*
 * Tests SocketConnector against a real ServerSocket on the loopback address, after loading a small
 * config through AgentConfigTest.loadConfig. The cases cover an exchange of serialized objects in
 * both directions, streaming switched off with a peer that never sends a stream header, and a
 * connect to a port with no listener.
 */
package com.eg.diagnostics;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SocketConnectorTest {

	@TempDir
	Path dir;

	@Test
	void connectsToConfiguredAgentAndStreamsBothWays() throws Exception {
		AgentConfigTest.loadConfig(dir, "AGENT_IP=127.0.0.1\nAGENT_SOCKET_TIMEOUT=2000\nPUSH_TO_AGENT_MODE=true\n");
		SocketConnector connector = new SocketConnector();
		// A backlog of 1 is enough, as each test accepts one connection.
		try (ServerSocket agent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			AgentSocket socket = connector.connect(true, agent.getLocalPort());
			assertTrue(socket.isValid());
			try (Socket peer = agent.accept()) {
				// The peer's stream header is flushed before the connector opens its input stream,
				// because the ObjectInputStream constructor first reads that header from the other
				// side.
				ObjectOutputStream peerOut = new ObjectOutputStream(peer.getOutputStream());
				peerOut.flush();
				ObjectInputStream in = connector.createObjectInputStream(socket, true, "[test]");
				ObjectOutputStream out = connector.createOutputStreamIfEnabled(socket, "[test]");

				out.writeObject("ping");
				out.flush();
				assertEquals("ping", new ObjectInputStream(peer.getInputStream()).readObject());
				peerOut.writeObject("pong");
				peerOut.flush();
				assertEquals("pong", in.readObject());

				// Closing the output stream also closes the underlying socket.
				connector.closeOutputStream(out, "[test]");
				assertTrue(socket.isClosed());
			}
		}
	}

	@Test
	void streamingOffAndSilentAgent() throws Exception {
		AgentConfigTest.loadConfig(dir, "AGENT_IP=127.0.0.1\nPUSH_TO_AGENT_MODE=false\n");
		SocketConnector connector = new SocketConnector();
		try (ServerSocket agent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			AgentSocket socket = connector.connect(false, agent.getLocalPort());
			try (Socket peer = agent.accept()) {
				// With PUSH_TO_AGENT_MODE=false the optional output stream is null, though asking
				// for one directly still yields it.
				assertNull(connector.createOutputStreamIfEnabled(socket, "[test]"));
				assertNotNull(connector.createObjectOutputStream(socket, "[test]", agent.getLocalPort()));
				// no stream header from the agent within the read timeout invalidates the socket
				assertNull(connector.createObjectInputStream(socket, true, "[test]"));
				assertFalse(socket.isValid());
			}
		}
	}

	@Test
	void connectWithNothingListeningGivesClosedInvalidSocket() throws Exception {
		AgentConfigTest.loadConfig(dir, "AGENT_IP=127.0.0.1\nAGENT_SOCKET_TIMEOUT=2000\n");
		int port;
		// The server is closed at once, leaving a port that just had a listener and now has none.
		try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = gone.getLocalPort();
		}
		AgentSocket socket = new SocketConnector().connect(false, port);
		assertFalse(socket.isValid());
		assertTrue(socket.isClosed());
	}
}
