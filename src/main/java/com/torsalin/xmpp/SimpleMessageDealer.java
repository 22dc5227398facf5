/*
 * Wraps one Smack XMPPConnection for a single send. The constructor only configures the
 * connection; login connects, authenticates and stores the username, which sendRoomMessage reuses
 * as the room nickname. Calls must therefore go constructor, login, one send, then disconnect. Any
 * XMPPException ends the process with status 1.
 */
package com.torsalin.xmpp;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class SimpleMessageDealer implements MessageListener {

	private XMPPConnection connection;
	private String username = "";

	/**
	 * Receives messages that arrive on chats opened by sendUserMessage, which registers this
	 * object as the chat listener.
	 */
	public void processMessage(Chat chat, Message message) {
		System.out.println(message.getBody());
	}

	public SimpleMessageDealer(final String server, final int port) {
		ConnectionConfiguration config = new ConnectionConfiguration(server,
				port);
		connection = new XMPPConnection(config);
	}

	public void login(final String username, final String password) {
		try {
			connection.connect();
			connection.login(username, password);
			this.username = username;
		} catch (XMPPException e) {
			abortAndExit(e);
		}

	}

	public void sendUserMessage(final String message, final String toJID) {
		try {
			Chat chat = connection.getChatManager().createChat(toJID, this);
			chat.sendMessage(message);
		} catch (XMPPException e) {
			abortAndExit(e);
		}
	}

	public void sendRoomMessage(final String message, final String toJID) {
		try {
			MultiUserChat muc = new MultiUserChat(connection, toJID);
			// Joining is needed before sending to the room; the nickname is the login username.
			muc.join(username);
			muc.sendMessage(message);
			muc.leave();
		} catch (XMPPException e) {
			abortAndExit(e);
		}
	}
	
	public void disconnect() {
		connection.disconnect();
	}

	public static void abortAndExit(final XMPPException e) {
		System.out.println("Could not send message to xmpp server. " + e.getMessage());
		System.exit(1);		
	}

}
