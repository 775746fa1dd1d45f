// A stand-in for the eG monitoring agent, not the agent itself: it takes the connections that
// SocketConnector makes and prints the Java-serialized objects that arrive on them.
// Start it with: java stubs/AgentStandIn.java PORT

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;

public class AgentStandIn {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("Agent stand-in listening on " + server.getLocalSocketAddress());
			while (true) {
				try (Socket peer = server.accept()) {
					System.out.println("Connection from " + peer.getRemoteSocketAddress());
					// The stream header goes out at once, as the connector's input stream waits for it.
					ObjectOutputStream out = new ObjectOutputStream(peer.getOutputStream());
					out.flush();
					ObjectInputStream in = new ObjectInputStream(peer.getInputStream());
					while (true) {
						print(in.readObject());
					}
				} catch (EOFException closed) {
					System.out.println("Connection closed");
				} catch (Exception e) {
					System.out.println("Connection ended: " + e);
				}
			}
		}
	}

	private static void print(Object received) {
		if (received instanceof Map) {
			System.out.println("Received map:");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) received).entrySet()) {
				System.out.println("  " + entry.getKey() + " = " + text(entry.getValue()));
			}
		} else {
			System.out.println("Received: " + text(received));
		}
	}

	/** Prints arrays by their contents. */
	private static String text(Object value) {
		String wrapped = Arrays.deepToString(new Object[] { value });
		return wrapped.substring(1, wrapped.length() - 1);
	}
}
