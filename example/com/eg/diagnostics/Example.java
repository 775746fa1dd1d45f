/*
 * Runs one full pass against the eG agent. It loads the config file named by the first argument,
 * lets ContainerUtils look for a Docker host, prints the settings the load derived, and records
 * three flow timings for one node. It then sends that node's details as one serialized map to the
 * agent at the port named by the second argument. The order matters, because every getter reads
 * what load() stored.
 */
package com.eg.diagnostics;

import java.io.ObjectOutputStream;

/**
 * The caller's part: loads config.props, then sends one node's flow timings to the eG agent.
 * Arguments: the path of config.props and the agent's port.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// This must run first: it fills the properties that every getter below reads, and it also
		// loads ExceptionConfig and the custom pointcut registry.
		AgentConfig.load(args[0]);
		ContainerUtils.discoverDockerHost();

		System.out.println("Agent address : " + AgentConfig.getAgentIp() + ", connect timeout : " + AgentConfig.getSocketConnectTimeout() + " ms, streaming : " + AgentConfig.isStreamingEnabled());
		System.out.println("Capture cause : " + ExceptionConfig.getCaptureCause() + ", max cause depth : " + ExceptionConfig.getMaxCauseDepth());
		String pointCut = CustomPointCutRegistry.resolveType("com.shop.OrderService", "placeOrder", "42");
		System.out.println("Pointcut : " + pointCut + " of type " + CustomPointCutRegistry.getCustomPointCutType(pointCut));

		TransactionFlowStats stats = new TransactionFlowStats("OrderService", "guid-1", true);
		// The same key twice adds up. Per the tests, a timed key's count and total grow with each
		// call, so this key ends with 2 calls and 20 ms.
		stats.recordTimed("SQL:select * from orders", 12.5, false);
		stats.recordTimed("SQL:select * from orders", 7.5, false);
		stats.recordCounted("HTTP:http://payments/charge", 30, true, false);

		SocketConnector connector = new SocketConnector();
		// A failed connect does not throw. It gives back a closed socket whose isValid() is false,
		// so it has to be checked.
		AgentSocket socket = connector.connect(false, Integer.parseInt(args[1]));
		if (!socket.isValid()) {
			System.out.println("connect() gave an invalid socket: is the agent stand-in running?");
			return;
		}
		// This is null when PUSH_TO_AGENT_MODE is not true, and then nothing is sent.
		ObjectOutputStream out = connector.createOutputStreamIfEnabled(socket, "[Example]");
		if (out != null) {
			out.writeObject(stats.getNodeDetails(100, false, "HTTPSERVLET"));
			out.flush();
			System.out.println("Sent the node details to the agent");
		}
		// This is called whether or not a stream was made, and closing the stream also closes the
		// socket.
		connector.closeOutputStream(out, "[Example]");
	}
}
