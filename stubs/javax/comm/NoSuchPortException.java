// Stands in for the Java Communications API (javax.comm), which no registry serves: hands on to jSerialComm.
package javax.comm;

public class NoSuchPortException extends Exception {
}
