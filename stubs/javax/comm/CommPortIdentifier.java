// Stands in for the Java Communications API (javax.comm), which no registry serves: hands on to jSerialComm.
// The device file of COMn comes from the system property javax.comm.COMn, else /dev/ttyS(n-1).
package javax.comm;

import java.io.File;

public class CommPortIdentifier {
    private final String device;

    private CommPortIdentifier(String device) {
        this.device = device;
    }

    public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
        String device = System.getProperty("javax.comm." + name,
                "/dev/ttyS" + (Integer.parseInt(name.substring(3)) - 1));
        if (!new File(device).exists()) throw new NoSuchPortException();
        return new CommPortIdentifier(device);
    }

    public CommPort open(String owner, int timeout) throws PortInUseException {
        com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(device);
        if (!port.openPort(0)) throw new PortInUseException();
        return new SerialPort(port);
    }
}
