package com.eg.diagnostics;

import java.net.Socket;

/**
 * A socket to the eG agent that carries whether it may still be used.
 */
public class AgentSocket extends Socket {

	private volatile boolean valid = false;

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
}
