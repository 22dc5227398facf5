/*
 * Integration tests that drive the sms program end to end against a live XMPP server on
 * localhost:5222. Most tests launch MainClass in a child JVM with command-line flags and check its
 * exit code and output, while bob's own connection confirms that messages really arrive. One test
 * uses SimpleMessageDealer in-process. Each body carries System.nanoTime so a test can pick out
 * its own message among older traffic still queued for bob.
 */
package com.torsalin.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;

/**
 * Runs each job against the local XMPP server that stubs/xmpp-server.sh starts (alice and bob,
 * password secret).
 */
public class SmsTest {

	/** Runs the program's main in a child JVM as its users do; returns its output and exit code. */
	private static Object[] runMain(String... args) throws Exception {
		// The child reuses this JVM's java binary and class path, so it loads the same classes the
		// tests were built against.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home")
				+ "/bin/java", "-cp", System.getProperty("java.class.path"), MainClass.class.getName()));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout puts error and usage text in the one returned string.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The "\A" delimiter makes next() return the whole stream as one token, and reading it to
		// the end before waitFor keeps the child from blocking on a full pipe; no output yields
		// "".
		Scanner output = new Scanner(process.getInputStream()).useDelimiter("\\A");
		return new Object[] { output.hasNext() ? output.next() : "", process.waitFor() };
	}

	/**
	 * Every send logs in as alice; the tests use mode "u" for a user JID and "c" for a room JID.
	 */
	private static Object[] send(String mode, String password, String target, String message)
			throws Exception {
		return runMain("-mode", mode, "-s", "localhost", "-port", "5222", "-u", "alice", "-p",
				password, "-targetJID", target, "-message", message);
	}

	/**
	 * The caller owns the returned connection and must disconnect it.
	 */
	private static XMPPConnection bob() throws Exception {
		XMPPConnection bob = new XMPPConnection(new ConnectionConfiguration("localhost", 5222));
		bob.connect();
		bob.login("bob", "secret");
		return bob;
	}

	/** The first message with this body, skipping older ones still queued for bob. */
	private static Message awaitBody(PacketCollector collector, String body) {
		Message message;
		do {
			// nextResult gives null after 5000 ms without a packet, which ends the loop and is
			// returned to the caller.
			message = (Message) collector.nextResult(5000);
		} while (message != null && !body.equals(message.getBody()));
		return message;
	}

	@Test
	public void sendsMessageToUser() throws Exception {
		XMPPConnection bob = bob();
		// The collector exists before the child runs, so a message that arrives while main is
		// still running is not missed.
		PacketCollector collector = bob.createPacketCollector(new PacketTypeFilter(Message.class));
		String body = "to bob " + System.nanoTime();
		assertEquals(0, send("u", "secret", "bob@localhost", body)[1]);
		Message message = awaitBody(collector, body);
		assertTrue(message.getFrom().startsWith("alice@localhost/"));
		bob.disconnect();
	}

	@Test
	public void sendsMessageToRoom() throws Exception {
		XMPPConnection bob = bob();
		MultiUserChat room = new MultiUserChat(bob, "lobby@conference.localhost");
		// Bob joins before alice sends, so the room broadcast reaches him.
		room.join("bob");
		String body = "to room " + System.nanoTime();
		assertEquals(0, send("c", "secret", "lobby@conference.localhost", body)[1]);
		Message message;
		do {
			message = room.nextMessage(5000);
		} while (!body.equals(message.getBody()));
		// Room messages come from the room JID with the sender's nickname, here alice, as
		// resource.
		assertEquals("lobby@conference.localhost/alice", message.getFrom());
		bob.disconnect();
	}

	@Test
	public void printsRepliesInChat() throws Exception {
		XMPPConnection bob = bob();
		PacketCollector collector = bob.createPacketCollector(new PacketTypeFilter(Message.class));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Capturing System.out shows what the dealer prints for incoming replies; the finally
		// restores it even when a step throws.
		System.setOut(new PrintStream(printed, true));
		try {
			SimpleMessageDealer dealer = new SimpleMessageDealer("localhost", 5222);
			dealer.login("alice", "secret");
			String body = "ping " + System.nanoTime();
			dealer.sendUserMessage(body, "bob@localhost");
			Message ping = awaitBody(collector, body);
			// The reply goes to alice's full JID on the same thread, so it lands in the chat the
			// dealer opened.
			Message reply = new Message(ping.getFrom(), Message.Type.chat);
			reply.setThread(ping.getThread());
			reply.setBody("pong");
			bob.sendPacket(reply);
			// Polls up to 50 times at 100 ms, about 5 seconds, because printing happens on another
			// thread.
			for (int i = 0; i < 50 && !printed.toString().contains("pong"); i++) {
				Thread.sleep(100);
			}
			dealer.disconnect();
		} finally {
			System.setOut(out);
		}
		// Trimmed output must be exactly "pong", so the dealer may print nothing else.
		assertEquals("pong", printed.toString().trim());
		bob.disconnect();
	}

	@Test
	public void refusesBadInputWithUsage() throws Exception {
		Object[] badMode = send("x", "secret", "bob@localhost", "hello");
		// A bad mode still exits 0; only the printed usage shows the error.
		assertEquals(0, badMode[1]);
		assertTrue(badMode[0].toString().contains("Usage mode was x"));
		assertTrue(badMode[0].toString().contains("usage: sms - simple message sender, version 0.1"));
		Object[] missing = runMain("-mode", "u");
		assertEquals(0, missing[1]);
		assertTrue(missing[0].toString().contains("Parsing parameter failed, Missing required options"));
		assertTrue(missing[0].toString().contains("usage: sms"));
	}

	@Test
	public void reportsXmppFailure() throws Exception {
		Object[] result = send("u", "wrong", "bob@localhost", "hello");
		// A failed login exits with 1, unlike the usage errors above.
		assertEquals(1, result[1]);
		assertTrue(result[0].toString().startsWith("Could not send message to xmpp server. "));
	}
}
