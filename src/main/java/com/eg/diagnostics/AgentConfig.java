package com.eg.diagnostics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * The agent configuration read from config.props, which is written back with its order and
 * comments kept.
 */
public final class AgentConfig {

	/**
	 * Used when config.props has no AGENT_SOCKET_TIMEOUT.
	 */
	private static final String DEFAULT_SOCKET_TIMEOUT_MS = "5000";

	private static OrderedProperties props = new OrderedProperties();

	private static File configFile = null;

	private static volatile boolean streamingActive = false;

	private AgentConfig() {
	}

	/**
	 * Reads the given config.props and hands its properties to the exception and custom pointcut
	 * settings.
	 */
	public static synchronized void load(String configPath) throws IOException {
		OrderedProperties loaded = new OrderedProperties();
		try (InputStream in = new FileInputStream(configPath)) {
			loaded.load(in);
		}
		props = loaded;
		configFile = new File(configPath);
		AppLogger.LOGGER.info("Loaded agent configuration from {}", configPath);
		ExceptionConfig.loadConfig(props);
		CustomPointCutRegistry.loadCustomPointCuts(props);
	}

	public static String getAgentIp() {
		return props.getProperty(AgentConfigKeys.AGENT_IP);
	}

	/**
	 * @return AGENT_SOCKET_TIMEOUT in milliseconds, or -1 if it is not a number
	 */
	public static int getSocketConnectTimeout() {
		return AppUtils.parseIntOrDefault(props.getProperty(AgentConfigKeys.AGENT_SOCKET_TIMEOUT, DEFAULT_SOCKET_TIMEOUT_MS).trim());
	}

	public static boolean isStreamingEnabled() {
		return Boolean.parseBoolean(props.getProperty(AgentConfigKeys.PUSH_TO_AGENT_MODE, "false").trim());
	}

	public static void setStreamingActive(boolean active) {
		streamingActive = active;
		AppLogger.LOGGER.debug("Streaming to eG agent active : {}", active);
	}

	/**
	 * Puts the given entries into the configuration and writes config.props back.
	 */
	public static synchronized void storeProperties(HashMap<String, String> properties) throws IOException {
		props.putAll(properties);
		try (OutputStream out = new FileOutputStream(configFile)) {
			props.store(out, null);
		}
		AppLogger.LOGGER.info("Stored {} into {}", properties.keySet(), configFile);
	}
}
