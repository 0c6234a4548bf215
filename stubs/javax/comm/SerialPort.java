// Stands in for the Java Communications API (javax.comm), which no registry serves: hands on to jSerialComm.
package javax.comm;

public class SerialPort extends CommPort {
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_2 = com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS;
    public static final int PARITY_NONE = com.fazecast.jSerialComm.SerialPort.NO_PARITY;

    SerialPort(com.fazecast.jSerialComm.SerialPort port) {
        super(port);
    }

    public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity)
            throws UnsupportedCommOperationException {
        if (!port.setComPortParameters(baud, dataBits, stopBits, parity))
            throw new UnsupportedCommOperationException();
    }
}
