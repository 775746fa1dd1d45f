/*
 * Tests AgentConfig end to end against a config file written into a JUnit temporary directory. The
 * tests check that loading passes the settings on to ExceptionConfig, CustomPointCutRegistry and
 * the shared metadata table, and that storing rewrites the file with its order and comments kept.
 * Container detection is compared with the real /proc and /etc files. AgentConfig and the
 * registries hold static state, so each test loads its own config before asserting. The CONFIG
 * text and the loadConfig helper are reused by SocketConnectorTest.
 */
package com.eg.diagnostics;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentConfigTest {

	/**
	 * Each line targets one rule. The space in ' Yes' tests trimming, b.Dropped has only two
	 * parts, POINTCUT_2's value starts with '#', and the bare POINTCUT key yields no type name. In
	 * POINTCUT_ORDERS, the text before '#' becomes the type ORDERS, registered as Custom_ORDERS.
	 */
	static final String CONFIG = "# agent settings\n"
			+ "AGENT_IP=127.0.0.1\n"
			+ "AGENT_SOCKET_TIMEOUT=2500\n"
			+ "PUSH_TO_AGENT_MODE=true\n"
			+ "\n"
			+ "MAX_EXCEPTION_CAUSE_DEPTH=7\n"
			+ "CAPTURE_CAUSE_OF_EXCEPTION= Yes\n"
			+ "POINTCUT_ORDERS=ORDERS#a.Orders:place:10,a.Orders:cancel:20,b.Dropped:run\n"
			+ "POINTCUT_2=#c.Lead:m:1\n"
			+ "POINTCUT=d.NoName:m:1\n";

	@TempDir
	Path dir;

	/**
	 * Writes the text as UTF-8 to config.props and loads it, which replaces AgentConfig's static
	 * state. It returns the path so callers can read the file again.
	 */
	static Path loadConfig(Path dir, String text) throws Exception {
		Path file = dir.resolve("config.props");
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
		AgentConfig.load(file.toString());
		return file;
	}

	@Test
	void loadHandsSettingsToEveryPart() throws Exception {
		loadConfig(dir, CONFIG);

		assertEquals("127.0.0.1", AgentConfig.getAgentIp());
		assertEquals(2500, AgentConfig.getSocketConnectTimeout());
		assertTrue(AgentConfig.isStreamingEnabled());
		// A value of ' Yes', leading space included, turns capture on.
		assertTrue(ExceptionConfig.getCaptureCause());
		assertEquals(7, ExceptionConfig.getMaxCauseDepth());

		// Only the two well-formed entries for a.Orders register, in file order, and b.Dropped is
		// left out.
		assertEquals(Arrays.asList("place", "cancel"), CustomPointCutRegistry.getMethods("a.Orders"));
		assertEquals("ORDERS", CustomPointCutRegistry.getCustomPointCutType("Custom_ORDERS"));
		assertEquals("Custom_ORDERS", CustomPointCutRegistry.resolveType("a.Orders", "cancel", "20"));
		assertEquals("ORDERS", ((Hashtable<?, ?>) MetadataHolder.getMetadata().get("CustomPC")).get("Custom_ORDERS"));
		// The registry's type table is the very object stored under CustomPC, so a change to one
		// shows in the other.
		assertSame(CustomPointCutRegistry.getCustomPointCutTypes(), MetadataHolder.getMetadata().get("CustomPC"));
	}

	@Test
	void customPointCutRules() throws Exception {
		loadConfig(dir, CONFIG);
		// an entry without three parts and a key with no name are dropped
		assertFalse(CustomPointCutRegistry.containsClass("b.Dropped"));
		assertFalse(CustomPointCutRegistry.containsClass("d.NoName"));
		// a leading '#' names no type and stays part of the class
		assertTrue(CustomPointCutRegistry.containsClass("#c.Lead"));
		// With '#' at the start there is no text before it, so no type name is registered for
		// Custom_2. Yet resolveType still gives Custom_2.
		assertNull(CustomPointCutRegistry.getCustomPointCutType("Custom_2"));
		assertEquals("Custom_2", CustomPointCutRegistry.resolveType("#c.Lead", "m", "1"));
		// another line of a known method falls back to POJO
		assertEquals("POJO", CustomPointCutRegistry.resolveType("a.Orders", "place", "11"));
	}

	@Test
	void exceptionConfigIgnoresBadValues() {
		Properties props = new Properties();
		props.setProperty("MAX_EXCEPTION_CAUSE_DEPTH", "4");
		props.setProperty("CAPTURE_CAUSE_OF_EXCEPTION", "on");
		ExceptionConfig.loadConfig(props);

		// Each bad depth (negative, non-numeric or blank) leaves the last good value, 4, in place.
		for (String bad : new String[] { "-2", "abc", " " }) {
			props.setProperty("MAX_EXCEPTION_CAUSE_DEPTH", bad);
			ExceptionConfig.loadConfig(props);
			assertEquals(4, ExceptionConfig.getMaxCauseDepth());
		}
		// A blank capture flag keeps the earlier true, while a word the loader does not accept,
		// such as "enabled", turns capture off.
		props.setProperty("CAPTURE_CAUSE_OF_EXCEPTION", " ");
		ExceptionConfig.loadConfig(props);
		assertTrue(ExceptionConfig.getCaptureCause());
		props.setProperty("CAPTURE_CAUSE_OF_EXCEPTION", "enabled");
		ExceptionConfig.loadConfig(props);
		assertFalse(ExceptionConfig.getCaptureCause());
	}

	@Test
	void storePropertiesRewritesFileKeepingOrderAndComments() throws Exception {
		// Keeps only the lines before the first POINTCUT key, so the stored file has no pointcut
		// entries to compare.
		String settings = CONFIG.substring(0, CONFIG.indexOf("POINTCUT"));
		Path file = loadConfig(dir, settings);
		HashMap<String, String> changes = new HashMap<>();
		changes.put("AGENT_IP", "127.0.0.2");
		changes.put("AGENT_PORT", "4711");
		AgentConfig.storeProperties(changes);

		// In the expected file, the changed value is replaced where it stood and the new key is
		// appended at the end. The space after '=' is gone, because the properties format skips
		// whitespace before a value on load.
		String expected = settings.replace("127.0.0.1", "127.0.0.2").replace("= Yes", "=Yes") + "AGENT_PORT=4711\n";
		// Line endings are normalised because store writes the platform line separator.
		assertEquals(expected, new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n"));
		assertEquals("127.0.0.2", AgentConfig.getAgentIp());
	}

	@Test
	void dockerDiscoveryOutsideContainerLeavesConfigAlone() throws Exception {
		// This check only means something outside Docker, so the test is skipped there.
		assumeFalse(ContainerUtils.isRunningInDocker());
		Path file = loadConfig(dir, CONFIG);
		byte[] before = Files.readAllBytes(file);

		ContainerUtils.discoverDockerHost();

		assertArrayEquals(before, Files.readAllBytes(file));
		assertEquals("127.0.0.1", AgentConfig.getAgentIp());
	}

	@Test
	void containerFacts() throws Exception {
		// Reads Linux files directly, so this test needs /proc/1/cgroup and /etc/hostname to
		// exist.
		String cgroup = new String(Files.readAllBytes(Paths.get("/proc/1/cgroup")), StandardCharsets.UTF_8);
		assertEquals(cgroup.contains("docker"), ContainerUtils.isRunningInDocker());
		// The hostname is expected with a trailing newline.
		assertEquals(Files.readAllLines(Paths.get("/etc/hostname")).get(0) + "\n", ContainerUtils.getContainerHostname());
		String ipv4 = "(\\d{1,3}\\.){3}\\d{1,3}";
		// The container IP may be empty, but if present it must look like a dotted IPv4 address.
		// The Docker host IP must always look like one.
		assertTrue(ContainerUtils.getContainerIp().matches("(" + ipv4 + ")?"));
		assertTrue(ContainerUtils.getDockerHostIp().matches(ipv4));
	}
}
