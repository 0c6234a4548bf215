/*
 * Writes text to a stream line by line, starting each new line with two spaces per indent level
 * set by indent and unindent; strings are encoded in the platform default charset.
 */
import java.io.IOException;
import java.io.OutputStream;

public class XmlWriter {
	private OutputStream out;
        private boolean newLine = true;

	private static final byte [] LINE_SEPARATOR = System.getProperty("line.separator").getBytes();
	private static final byte [] INDENT = "  ".getBytes();

	private int currentIndent;

	public XmlWriter (OutputStream newOut) {
		out = newOut;
	}

	public void indent () {
		currentIndent++;
	}

	public void unindent () { currentIndent--; }

	public void write (String s) throws IOException {
	// Indentation is added only for the first write on a line; writeLn sets newLine so the next
	// write indents again.
	if (newLine) {
	for (int i = 0; i < currentIndent; i++)
		out.write (INDENT);
	}
	out.write(s.getBytes());
        newLine = false;
        }

	public void writeLn (String s) throws IOException {
		write (s);
		out.write (LINE_SEPARATOR);
                newLine = true;
	}

	}
