package tornetix.net.telnetd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.PushbackReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class TelnetConnection {

	public static final int IAC = 255;
	public static final int WILL = 251;
	public static final int WONT = 252;
	public static final int DO = 253;
	public static final int DONT = 254;
	public static final int NOP = 241;
	public static final int ECHO = 1;

	private Socket socket;
	private DataInputStream input;
	private DataOutputStream output;
	private PrintStream out;
	private PrintStream echoOut;
	private PushbackReader reader;
	private List<String> history;
	private StringBuffer lineBuffer;
	private int cursor;
	private int historyIndex;

	private static class CandidateCycler {
		private int index;
		private final List<String> candidates;
		
		CandidateCycler(List<String> source) {
			this.candidates = new ArrayList<>(source);
			this.index = 0;
		}

		String next() {
			return
				candidates.size() == 0 ? ""
				: candidates.get(index++ % candidates.size());
		}
	}

	public TelnetConnection(Socket socket) throws IOException {
		this.socket = socket;

		this.input = new DataInputStream(new BufferedInputStream(this.socket.getInputStream()));
		this.output = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));

		PipedInputStream pipedIn = new PipedInputStream();
        final PipedOutputStream pipedOut = new PipedOutputStream();
        // The reader sees only the bytes the input thread forwards from the socket, with IAC
        // sequences already stripped out.
        this.reader = new PushbackReader(new InputStreamReader(new BufferedInputStream(new PipedInputStream(pipedOut))));
        // Everything printed here goes through the pipe to the output thread, which copies it to
        // the socket; println always ends with CR LF and flushes so each line reaches the client
        // at once.
        echoOut = new PrintStream(new BufferedOutputStream(new PipedOutputStream(pipedIn))) {
        	@Override
        	public void println(String text) {
        		super.print(text);
        		println();
        	}

			@Override
			public void println() {
				super.print("\r\n");
				flush();
			}};
		setEchoEnabled(true);

        this.history = new ArrayList<>();
        Thread inputThread = new Thread() {
        	@Override
			public void run() {
        		try 
        		{
        			// Announcing WILL ECHO tells the client that the server echoes typed
        			// characters, so the editing below can redraw the line itself.
        			output.write(IAC);
        			output.write(WILL);
        			output.write(ECHO);
        			output.flush();
					while (true) 
					{
						// Reading stops only when an exception ends the loop, for example when the
						// socket is closed or the client disconnects.
						int value = input.readUnsignedByte();
						if (value == IAC)
	    					handleIac();
						else {
	    					pipedOut.write(value);
	    					pipedOut.flush();
						}
					}
    				
				} catch (EOFException e) {
					// Eat exception
				} catch (SocketException e) {
					// Eat exception
				} catch (IOException e) {
					// Eat exception
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closing the pipe lets readLine see the end of the stream.
					try {
						pipedOut.close();
					} catch (IOException e) {
						// Eat exception
					}
				}
        	}

        	// Reads a command, and an option after WILL, WONT, DO or DONT; IAC IAC is a data byte
        	// of 255, and any other command is skipped.
        	private void handleIac() throws IOException {
				int command = input.readUnsignedByte();
				if (command == IAC)
					pipedOut.write(IAC);
				if (command < WILL || command == IAC)
					return;
        		int option = input.readUnsignedByte();
        		int reply = -1;

        		// DO ECHO confirms the WILL ECHO sent on connect, so it gets no reply.
        		if (command == DO && option == ECHO) 
        		{
        			return;
        		} else if (command == WILL && option == ECHO) 
        		{
        			output.write(IAC);
        			output.write(DO);
        			output.write(ECHO);
        			output.flush();
        			return;
        		} else if (command == WILL || command == WONT) 
        		{
        			// Any other option the client offers is refused, and any option it asks for is
        			// declined.
        			reply = DONT;
        		} else if (command == DO || command == DONT) 
        		{
        			reply = WONT;
        		}

        		logCommand(command, option);

        		output.write(IAC);
        		output.write(reply);
        		output.write(option);
        		output.flush();
			}

			private void logCommand(int command, int option) {
				String commandString = (
						command == WILL ? "WILL"
						: command == WONT ? "WON'T"
						: command == DO ? "DO"
						: command == DONT ? "DON'T"
						: "*Invalid*"
						);
				System.out.println("*** IAC " + commandString + " " + option + " ***");
			}
        };
        
        Thread outputThread = new Thread() {
        	@Override
			public void run() {
        		try 
        		{
					while (true) 
					{
						// read returns -1 once close() has closed the pipe; the socket is closed by
						// then, so the flush throws and ends the loop.
						output.write(pipedIn.read());
						output.flush();
					}
    				
				} catch (EOFException e) {
					// Eat exception
				} catch (SocketException e) {
					// Eat exception
				} catch (IOException e) {
					// Eat exception
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        };
        		
        inputThread.start();
        outputThread.start();
	}
	
	public void close() throws IOException {
		this.socket.close();
		this.echoOut.close();
	}

	public PrintStream getOut() {
		return this.out;
	}

	/**
	 * Synchronized so that only one caller edits the shared line buffer and cursor at a time.
	 */
	public synchronized String readLine() throws IOException {
		lineBuffer = new StringBuffer();
		cursor = 0;
		// Ctrl-P steps back from the newest entry; it does not wrap around past the oldest.
		historyIndex = history.size() - 1;
		CandidateCycler cycler = null;

		for (;;) {
			this.out.flush();
			int c = reader.read();
			if (c < 0)
				throw new EOFException();
			if (c == '\t') {
				// The candidate list is fetched once per run of Tab presses; any other key resets
				// the cycler, so the next Tab asks again.
				if (cycler == null) {
					List<String> candidates = getCommandCandidates(lineBuffer.toString());
					if (candidates == null || candidates.size() == 0)
						continue;
					else
						cycler = new CandidateCycler(candidates);
				}
				replaceLine(cycler.next());
			}
			else {
				cycler = null;
				if (c == '\n')
					break;
				else if (c == '\r') {
					// CR LF and a CR alone both end the line; a byte after a lone CR is pushed
					// back for the next call.
					c = reader.read();
					if (c != '\n')
						reader.unread(c);
					break;
				}
				else if (c == 0)
					continue;
				else if (c == 0x01) {
					// Ctrl-A (Go to the beginning of the line)
					moveHome();
					continue;
				}
				else if (c == 0x05) {
					// Ctrl-E (Go to the end of the line)
					moveEnd();
					continue;
				}
				else if (c == '\b') {
					// Backspace
					backspace();
					continue;
				}
				else if (c == 0x04) {
					// Ctrl-D
					deleteChar();
					continue;
				}
				else if (c == 0x02) {
					// Ctrl-B (Cursor left)
					moveLeft();
					continue;
				}
				else if (c == 0x06) {
					// Ctrl-F (Cursor right)
					moveRight();
					continue;
				}
				else if (c == 0x0B) {
					// Ctrl-K (Delete to the end)
					int count = lineBuffer.length() - cursor;
					for (int i = 0; i < count; i++)
						moveRight();
					for (int i = 0; i < count; i++)
						backspace();
					continue;
				}
				else if (c == 0x10) {
					// Ctrl-P ("recall" previous item from history)
					if (historyIndex < 0)
						continue;
					replaceLine(history.get(historyIndex--));
				}
				else if (0x01 <= c && c <= 0x1a) {
					// Ignore other Ctrl-chars
					continue;
				}
				else if (c == 0x1b) {
					// ESC (Remaining chars)
					handleEscape();
				}
				else {
					// Inserting in the middle needs the tail redrawn, so that case goes through
					// insertChar.
					if (lineBuffer.length() != cursor)
						insertChar((char)c);
					else {
						lineBuffer.append((char)c);
						out.print((char)c);
						cursor++;
						if (cursor != lineBuffer.length())
							throw new IllegalStateException();
					}
				}
			}
		}

		out.println();
		out.flush();

		String line = lineBuffer.toString();
		// Empty lines are never added to the history.
		if (!line.equals(""))
			history.add(line);
		
		return line;
	}

	private void backspace() {
		if (cursor == 0)
			return;
		cursor--;
		// A character whose byte length in the default charset is two or more is treated as two
		// columns wide, so two backspace bytes are sent.
		int width = charWidthAtCursor();
		for (int i = 0; i < width; i++) 
		{
			this.out.write(8);
		}
		deleteChar();
	}

	private void moveHome() {
		while (cursor > 0)
			moveLeft();
	}

	private void moveEnd() {
		while (cursor < lineBuffer.length())
			moveRight();
	}

	private void moveLeft() {
		if (lineBuffer.length() == 0)
			return;
		else if (cursor == 0) {
			// Sends BEL when the cursor is already at the start of a non-empty line.
			out.write(7);
			return;
		}

		out.write(8);
		cursor--;

		if (isFullWidthAtCursor()) {
			out.write(8);
		}
	}

	private void moveRight() {
		if (cursor >= lineBuffer.length()) {
			out.write(7);
			return;
		}

		out.print(lineBuffer.charAt(cursor));
		cursor++;
	}

	private void deleteChar() {
		if (lineBuffer.length() == 0)
			return;
		else if (lineBuffer.length() == cursor) {
			return;
		}

		// Save character widths
		int removedWidth = charWidthAtCursor();
		int tailWidth = 0;

		lineBuffer.deleteCharAt(cursor);
		for (int i = cursor; i < lineBuffer.length(); i++) {
			char c = lineBuffer.charAt(i);
			out.print(c);
			tailWidth += charWidth(c);
		}
		// The blanks clear the columns the removed character freed at the end of the line; the
		// backspaces then return the terminal cursor to its logical position.
		for (int i = 0; i < removedWidth; i++)
			out.write(' ');
		for(int i = 0; i < tailWidth; i ++)
			out.write(8);
		for(int i = 0; i < removedWidth; i ++)
			out.write(8);
	}

	private void insertChar(char c) {
		lineBuffer.insert(cursor, c);
		out.print(c);
		cursor ++;
		int tailWidth = 0;
		// Redraws the tail after the inserted character, then moves the terminal cursor back over
		// it.
		for (int i = cursor; i < lineBuffer.length(); i++) {
			char tailChar = lineBuffer.charAt(i);
			out.print(tailChar);
			tailWidth += charWidth(tailChar);
		}
		for(int i = 0; i < tailWidth; i ++)
			out.write(8);
	}

	private void handleEscape() throws IOException {
		int bracket = reader.read();
		int code = reader.read();
		// Only ESC [ A to ESC [ D reach handleArrowKey; any other pair of bytes is written back
		// out unchanged.
		if (!(bracket == '[' && ('A' <= code && code <= 'D')))
		{
			out.write(0x1b);
			out.write(bracket);
			out.write(code);
			return;
		}
		else
			handleArrowKey(code);
	}

	private void handleArrowKey(int code) {
		// Up recalls as Ctrl-P does; Down steps forward to the entry after the one shown.
		if (code == 'A' && historyIndex >= 0)
			replaceLine(history.get(historyIndex--));
		else if (code == 'B' && historyIndex + 2 < history.size())
			replaceLine(history.get(++historyIndex + 1));
		else if (code == 'C')
			moveRight();
		else if (code == 'D')
			moveLeft();
	}

	// -----------------------------------------------------------------------
	// Multi-byte character support
	// -----------------------------------------------------------------------

	private int charWidthAtCursor() {
		return charWidth(lineBuffer.charAt(cursor));
	}

	private int charWidth(char c) {
		// Width is the byte length in the platform default charset, capped at two columns, so the
		// result depends on the JVM's encoding; for example, a single ASCII letter gives 1.
		return Math.min(2, (new String(new char[] { c })).getBytes().length);
	}

	private boolean isFullWidth(char c) {
		return charWidth(c) == 2;
	}

	private boolean isFullWidthAtCursor() {
		return isFullWidth(lineBuffer.charAt(cursor));
	}

 // -----------------------------------------------------------------------
	// Helper functions
	// -----------------------------------------------------------------------

	@SuppressWarnings("unused")
	private boolean isLineBreak(int c) {
		return c == '\n' || c == '\r';
	}

	// -----------------------------------------------------------------------
	// Settings
	// -----------------------------------------------------------------------

	public void setEchoEnabled(boolean value) {
		// Turning echo off sends output into an in-memory buffer that is never read, so nothing
		// reaches the client.
		if (value)
			this.out = echoOut;
		else
			this.out = new PrintStream(new ByteArrayOutputStream());
	}

	// -----------------------------------------------------------------------
	// TCP settings and information
	// -----------------------------------------------------------------------

	public InetAddress getClientAddress() {
		return socket.getInetAddress();
	}

	public int getClientPort() {
		return socket.getPort();
	}

	// -----------------------------------------------------------------------
	// Command history management
	// -----------------------------------------------------------------------

	public void resetCommandHistory() {
		history.clear();
	}

	// -----------------------------------------------------------------------
	// Auto-completion
	// -----------------------------------------------------------------------

	/**
	 * Return list of possible values for auto-complete feature.
	 * Derived classes can override this method to provide auto-complete values.
	 *
	 * @param currentLine	Current line content when the Tab key is hit.
	 * @return List of possible values for auto-completion.
	 */
	protected List<String> getCommandCandidates(String currentLine) {
		return null;
	}

	private void replaceLine(String newContent) {
		// Each pass erases one character from the right end of the line: deleteChar does nothing
		// at the end of the buffer, and backspace then removes the last character.
		while (lineBuffer.length() > 0) {
			deleteChar();
			backspace();
		}
		lineBuffer.append(newContent);
		out.print(newContent);
		cursor = newContent.length();
	}
}
