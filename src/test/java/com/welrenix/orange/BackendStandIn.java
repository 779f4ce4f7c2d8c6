package com.welrenix.orange;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the backend stand-in (stubs/backend/Backend.java) as a child process, once per JVM,
 * unless something already answers on port 80 of the address that stubs/hosts gives the backend's
 * host name (127.0.0.1); waits until it answers. The child stops when
 * this JVM ends (its stdin closes). Its log goes to target/backend.log.
 */
public final class BackendStandIn {

	private static Process process;

	private BackendStandIn() {
	}

	public static synchronized void start() throws Exception {
		if (process != null || answers()) {
			return;
		}
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		process = new ProcessBuilder(java, "stubs/backend/Backend.java", "--exit-with-stdin",
				"--address", address())
				.redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/backend.log")))
				.start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		// the source launcher compiles the file first
		for (int i = 0; i < 600 && !answers(); i++) {
			if (!process.isAlive()) {
				throw new IllegalStateException("backend stand-in ended, see target/backend.log");
			}
			Thread.sleep(100);
		}
	}

	/** Stops the stand-in this JVM started, as a backend that can't be reached; start() brings it back. */
	public static synchronized void stop() throws InterruptedException {
		if (process != null) {
			process.destroy();
			process.waitFor();
			process = null;
		}
	}

	private static String address() throws IOException {
		return InetAddress.getByName("androidphone.backend.example").getHostAddress();
	}

	private static boolean answers() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(address(), 80), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
