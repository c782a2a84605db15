package tornetix.net.telnetd.example;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tornetix.net.telnetd.TelnetConnection;
import tornetix.net.telnetd.TelnetServer;

/**
 * Writes each line a telnet client types back to it; Tab completes the words below, and the line
 * quit hangs up.
 */
public class EchoServer {

	private static final List<String> WORDS = Arrays.asList("hello", "help", "history", "quit");

	public static void main(String[] args) throws IOException {
		// The port defaults to 2323; an argument that is not a number stops startup with a
		// NumberFormatException.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2323;
		TelnetServer server = new TelnetServer(port) {
			@Override
			protected TelnetConnection newTelnetConnection(Socket socket) throws IOException {
				return new TelnetConnection(socket) {
					@Override
					protected List<String> getCommandCandidates(String currentLine) {
						List<String> candidates = new ArrayList<>();
						// An empty line matches every word, and "h" matches hello, help and
						// history.
						for (String word : WORDS)
							if (word.startsWith(currentLine))
								candidates.add(word);
						return candidates;
					}
				};
			}
		};

		while (true) {
			final TelnetConnection connection = server.getNextConnection();
			// Each client is served on its own thread, so the others go on while one types.
			new Thread() {
				@Override
				public void run() {
					try {
						connection.getOut().println("Hello, " + connection.getClientAddress() + " port " + connection.getClientPort());
						for (;;) {
							connection.getOut().print("> ");
							String line = connection.readLine();
							// Only the exact line quit, with the same case and no spaces, hangs
							// up; any other line, even an empty one, is echoed back.
							if (line.equals("quit"))
								break;
							connection.getOut().println(line);
						}
						connection.close();
					} catch (IOException e) {
						// The client went away
					}
				}
			}.start();
		}
	}
}
