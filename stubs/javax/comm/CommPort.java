// Stands in for the Java Communications API (javax.comm), which no registry serves: hands on to jSerialComm.
// Reads do not block until enableReceiveTimeout is called; then a read waits at most that long.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CommPort {
    protected final com.fazecast.jSerialComm.SerialPort port;

    CommPort(com.fazecast.jSerialComm.SerialPort port) {
        this.port = port;
    }

    public InputStream getInputStream() throws IOException {
        return port.getInputStreamWithSuppressedTimeoutExceptions();
    }

    public OutputStream getOutputStream() throws IOException {
        return port.getOutputStream();
    }

    public void enableReceiveTimeout(int ms) throws UnsupportedCommOperationException {
        if (!port.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING, ms, 0))
            throw new UnsupportedCommOperationException();
    }

    public void close() {
        port.closePort();
    }
}
