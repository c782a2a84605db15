package tornetix.net.telnetd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each test serves one client through a real TelnetServer on a free port; the client writes raw
 * bytes, and what comes back is read as ISO-8859-1 so each byte is one char.
 */
@Timeout(20)
class TelnetTest {

	static final String IAC_WILL_ECHO = "\u00ff\u00fb\u0001";

	/** The connection a server subclass hands out, completing a few words. */
	static class WordsConnection extends TelnetConnection {
		WordsConnection(Socket socket) throws IOException {
			super(socket);
		}

		@Override
		protected List<String> getCommandCandidates(String currentLine) {
			List<String> candidates = new ArrayList<>();
			for (String word : Arrays.asList("hello", "help", "hi", "quit"))
				if (word.startsWith(currentLine))
					candidates.add(word);
			return candidates;
		}
	}

	private TelnetServer server;
	private Socket client;
	private TelnetConnection connection;
	private final StringBuilder received = new StringBuilder();

	@BeforeEach
	void connect() throws IOException {
		server = new TelnetServer(0) {
			@Override
			protected TelnetConnection newTelnetConnection(Socket socket) throws IOException {
				return new WordsConnection(socket);
			}
		};
		client = new Socket("127.0.0.1", server.getServerSocket().getLocalPort());
		client.setSoTimeout(5000);
		connection = server.getNextConnection();
	}

	@AfterEach
	void disconnect() throws IOException {
		client.close();
		connection.close();
		server.close();
	}

	private void send(String bytes) throws IOException {
		client.getOutputStream().write(bytes.getBytes(StandardCharsets.ISO_8859_1));
		client.getOutputStream().flush();
	}

	/** Reads until text has arrived, and returns all that came before it and the text itself. */
	private String expect(String text) throws IOException {
		InputStream in = client.getInputStream();
		int at;
		while ((at = received.indexOf(text)) < 0) {
			int b = in.read();
			assertNotEquals(-1, b, "the stream ended before " + text);
			received.append((char) b);
		}
		String upTo = received.substring(0, at + text.length());
		received.delete(0, at + text.length());
		return upTo;
	}

	@Test
	void servesClientsAndHangsUp() throws Exception {
		assertEquals(WordsConnection.class, connection.getClass());
		assertEquals(IAC_WILL_ECHO, expect(IAC_WILL_ECHO));
		connection.close();
		assertEquals(-1, client.getInputStream().read());
		// Neither readLine nor the connection's own threads are left waiting once it is closed
		assertThrows(EOFException.class, connection::readLine);
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().startsWith(TelnetConnection.class.getName() + "$")))
			Thread.sleep(10);

		int port = server.getServerSocket().getLocalPort();
		server.close();
		assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
	}

	@Test
	void negotiatesOptions() throws IOException {
		PrintStream stdout = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			expect(IAC_WILL_ECHO);
			// DO ECHO gets no reply, so the reply to WILL ECHO is the first thing that comes.
			send("\u00ff\u00fd\u0001" + "\u00ff\u00fb\u0001" + "\u00ff\u00fb\u0018" + "\u00ff\u00fc\u001f" + "\u00ff\u00fd\u0003" + "\u00ff\u00fe\u0005");
			assertEquals("\u00ff\u00fd\u0001", expect("\u00ff\u00fd\u0001"));
			assertEquals("\u00ff\u00fe\u0018", expect("\u00ff\u00fe\u0018"));
			assertEquals("\u00ff\u00fe\u001f", expect("\u00ff\u00fe\u001f"));
			assertEquals("\u00ff\u00fc\u0003", expect("\u00ff\u00fc\u0003"));
			assertEquals("\u00ff\u00fc\u0005", expect("\u00ff\u00fc\u0005"));
		} finally {
			System.setOut(stdout);
		}
		String n = System.lineSeparator();
		assertEquals("*** IAC WILL 24 ***" + n + "*** IAC WON'T 31 ***" + n + "*** IAC DO 3 ***" + n + "*** IAC DON'T 5 ***" + n, log.toString());
	}

	@Test
	void readsLinesEndedByCrLfLfOrCr() throws IOException {
		send("one\r\ntwo\nthree\r\u0000four\rfive\n");
		assertEquals("one", connection.readLine());
		assertEquals("two", connection.readLine());
		assertEquals("three", connection.readLine());
		assertEquals("four", connection.readLine());
		assertEquals("five", connection.readLine());
		expect("one\r\ntwo\r\nthree\r\nfour\r\nfive\r\n");
	}

	@Test
	void editsTheLine() throws IOException {
		// Backspace; Ctrl-A then Ctrl-E; Ctrl-B, Ctrl-F and typing mid-line; Ctrl-D; Ctrl-K; Ctrl-G ignored
		send("abc\bd\n" + "bc\u0001a\u0005d\n" + "ac\u0002\u0002\u0006b\n" + "xab\u0001\u0004\n" + "abcd\u0002\u0002\u000b\u0007\n");
		assertEquals("abd", connection.readLine());
		assertEquals("abcd", connection.readLine());
		assertEquals("abc", connection.readLine());
		assertEquals("ab", connection.readLine());
		assertEquals("ab", connection.readLine());
		expect("abc\b \bd\r\n");
		expect("bc\b\babc\b\bbcd\r\n");
		expect("ac\b\babc\b\r\n");

		// BEL at either end; a character of two bytes takes two columns
		send("\u0002x\u0006\u0001\u0002\u00c3\u00a9\u0002\n");
		assertEquals("\u00e9x", connection.readLine());
		expect("x\u0007\b\u0007\u00c3\u00a9x\b\b\b\r\n");
		// A character of three bytes takes two columns too
		send("\u00e4\u00b8\u00ad\u0002x\u0006\b\n");
		assertEquals("x", connection.readLine());
		expect("\u00e4\u00b8\u00ad\b\bx\u00e4\u00b8\u00ad\b\b\u00e4\u00b8\u00ad\b\b  \b\b\r\n");
	}

	@Test
	void recallsHistory() throws IOException {
		send("one\n\ntwo\n" + "\u0010\n" + "\u0010\u0010\u0010\n" + "\u0010\u0010\u0010\u0010\u0010\n");
		assertEquals("one", connection.readLine());
		assertEquals("", connection.readLine());
		assertEquals("two", connection.readLine());
		assertEquals("two", connection.readLine());
		assertEquals("one", connection.readLine());
		assertEquals("one", connection.readLine());

		connection.resetCommandHistory();
		send("\u0010x\n");
		assertEquals("x", connection.readLine());
	}

	@Test
	void completesWithTab() throws IOException {
		send("h\t\n" + "h\t\t\t\t\t\n" + "he\t\b\t\n" + "z\t\n");
		assertEquals("hello", connection.readLine());
		assertEquals("help", connection.readLine());
		assertEquals("hello", connection.readLine());
		assertEquals("z", connection.readLine());
	}

	@Test
	void movesWithArrowKeys() throws IOException {
		send("xy\u001b[Dz\n" + "two\n" + "\u001b[A\u001b[A\u001b[B\n" + "\u001b[Z\n");
		assertEquals("xzy", connection.readLine());
		assertEquals("two", connection.readLine());
		assertEquals("two", connection.readLine());
		assertEquals("", connection.readLine());
		expect("\r\n\u001b[Z\r\n");
	}

	@Test
	void printsLinesWithCrLfAtOnce() throws IOException {
		connection.getOut().println("hi");
		expect("hi\r\n");
	}

	@Test
	void turnsEchoOffAndOn() throws IOException {
		connection.setEchoEnabled(false);
		send("secret\n");
		assertEquals("secret", connection.readLine());
		connection.getOut().println("hidden");
		connection.setEchoEnabled(true);
		connection.getOut().println("shown");
		String all = expect("shown\r\n");
		assertFalse(all.contains("secret") || all.contains("hidden"), all);
	}
}
