/*
 * Command-line entry point that sends one XMPP message, either to a single user or to a chatroom,
 * and then exits. setUpOptions must fill the shared static options before main parses the
 * arguments or printHelp uses them. main checks the mode and reads the port, then hands the parsed
 * line to sendMessage. sendMessage logs in, sends and disconnects through SimpleMessageDealer.
 */
package com.torsalin.xmpp;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class MainClass {
	private static Options options = new Options();

	public static void main(String[] args) {
		setUpOptions();
		CommandLineParser parser = new GnuParser();
		String mode = "";
		CommandLine line;
		try {
			line = parser.parse(options, args);
			mode = line.getOptionValue("mode");
			// mode is a required option, so a missing value already fails in parse; this catches
			// values other than "u" and "c", such as "x", printing them before the help text.
			if (!"u".equals(mode) && !"c".equals(mode)) {
				System.err.println("Usage mode was "
						+ line.getOptionValue("mode"));
				printHelp();
				System.exit(0);
			}
			// Because the port option was built with type Number, commons-cli converts the text,
			// e.g. "5222" to a Number whose intValue is 5222; text that is not numeric throws
			// ParseException, which the catch below handles.
			int port = ((Number)line.getParsedOptionValue("port")).intValue(); 
			sendMessage(line, port);
		} catch (ParseException e) {
			System.err.println("Parsing parameter failed, " + e.getMessage());
			printHelp();
			System.exit(0);
		}

	}

	private static void sendMessage(CommandLine line, int port) {
		SimpleMessageDealer dealer;
		dealer = new SimpleMessageDealer(line.getOptionValue("s"), port);
		dealer.login(line.getOptionValue("u"), line.getOptionValue("p"));
		String chatJID = line.getOptionValue("targetJID");
		String message = line.getOptionValue("message");

		// Mode was already limited to "u" or "c" in main, so the else branch only runs for
		// chatroom mode.
		if ("u".equals(line.getOptionValue("mode"))) {
			dealer.sendUserMessage(message, chatJID);
		} else {
			dealer.sendRoomMessage(message, chatJID);
		}
		dealer.disconnect();
	}

	@SuppressWarnings("static-access")
	private static void setUpOptions() {
		List<Option> myOptions = new ArrayList<Option>();

		OptionBuilder.withArgName("mode");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("u - simple message to user, c - message to chatroom");
		OptionBuilder.isRequired();
		myOptions.add(OptionBuilder.create("mode"));

		OptionBuilder.withArgName("server");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("hostname of chatserver");
		OptionBuilder.isRequired();
		myOptions.add(OptionBuilder.create("s"));

		OptionBuilder.withArgName("port");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("port of chatserver");
		OptionBuilder.isRequired();
		OptionBuilder.withType(Number.class);
		myOptions.add(OptionBuilder.create("port"));

		OptionBuilder.withArgName("username");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("user name to login at chatserver");
		OptionBuilder.isRequired();
		myOptions.add(OptionBuilder.create("u"));

		OptionBuilder.withArgName("password");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("password to login at chatserver");
		OptionBuilder.isRequired();
		myOptions.add(OptionBuilder.create("p"));

		OptionBuilder.withArgName("targetJID");
		OptionBuilder.hasArg();
		OptionBuilder
				.withDescription("JID (Jabber ID) to talk to (user or chatroom)");
		OptionBuilder.isRequired();
		myOptions.add(OptionBuilder.create("targetJID"));

		OptionBuilder.withArgName("message");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("message to send");
		OptionBuilder.isRequired();
		myOptions.add(OptionBuilder.create("message"));

		for (Option option : myOptions) {
			options.addOption(option);
		}
	}

	private static void printHelp() {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("sms - simple message sender, version 0.1", options);
	}

}
