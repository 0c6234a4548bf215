/**
 * Builds fixed-layout byte frames for a serial fiscal device and hands them to a FiscalSerialProc
 * created in the constructor, returning its status code unchanged. Keypress methods reuse one
 * 5-byte frame, and single-byte queries reuse a 1-byte frame. Replies go into one 112-byte buffer
 * and are decoded from fixed offsets into strings and numbers. Calls overwrite these shared
 * arrays, so two calls must not run at the same time.
 */
public class GeneratorClick  {
/**
 * Keypress frame: bytes 0 to 2 are set once in the constructor, and every click_ method overwrites
 * bytes 3 and 4 before sending.
 */
byte [] entryClick;
byte [] entry_1;
/**
 * entryFree is replaced by a new array on each call, 56 bytes in prog_SendArtikal and 14 in
 * del_barCode.
 */
byte [] entryFree, entryPayment;
private FiscalSerialProc fisSer;
private int greska;
/**
 * Reply buffer shared by get_displayFirst and getArt; each call overwrites it, and the returned
 * strings copy the bytes out, so earlier results stay valid.
 */
private byte [] buffer;
private StateOfCash stOfCash;
private Parametars param;

public GeneratorClick(Parametars param) {
  entry_1 = new byte [1];
  entryClick = new byte [5];
  buffer = new byte [112];
  this.param = param;
  entryPayment = new byte[14];
  fisSer  = new FiscalSerialProc ();
  entryClick [0] = 0x6D;
  entryClick [1] = 0x30;
  entryClick [2] = 0x31;
  entryPayment [1] = 0x31;
  entryPayment [2] = 0x30;
  }
public FiscalSerialProc getClassFisSer() {
    return fisSer;
    }
public int openPort(int numPort, int speed) {
  return fisSer.OpenPort(numPort, speed);
}
public int closePort() {
  return fisSer.closePort();
}
public String get_displayFirst() {
    entry_1[0] = 0x72;
    // Only a negative status is failure here; zero or more still yields the first 16 reply bytes
    // as text in the platform default charset.
    greska = fisSer.receive_frame(entry_1, 1, buffer);
    if (greska < 0) return "Ne";
    String izlaz = new String(buffer, 0, 16);
    return izlaz;
}
public ArtikalRead getArt(byte[] barCode) {
   int len = barCode.length;
   greska = fisSer.receive_frame(barCode, len, buffer);
   // Unlike get_displayFirst, a zero status also counts as failure here.
   if (greska <= 0) return null;

   // Fields come from fixed offsets: 12 chars at 1, 28 chars at 15, and digit bytes at 14, 52 and
   // 53 made numeric by subtracting 0x30, with byte 51 passed raw. The 8-char field at 43 is
   // divided by 100 ("00012345" gives 123.45), the 9-char field at 66 by 1000, and the 11-char
   // field at 55 is used as is; a malformed number throws NumberFormatException to the caller.
   ArtikalRead arRd = new ArtikalRead(new String(buffer, 1, 12), new String(buffer, 15, 28), (byte)(buffer[52]-0x30)
                                    , (byte)(buffer[53]-0x30), (byte)(buffer[14]-0x30),
                                    Double.parseDouble(new String(buffer, 43, 8))/100.,
                                    buffer[51], Double.parseDouble
                                    (new String (buffer, 66, 9))/1000., Double.parseDouble(new String (buffer, 55, 11)),
                                     param);
   return arRd;
}
public int fiscal_DailyReport() {
  entry_1[0] = 0x78;
  return fisSer.send_frame(entry_1, 1);
}

public int prog_getState(byte [] inArr) {
    entry_1[0] = 0x6E;
    return  fisSer.receive_frame (entry_1, 1, inArr);
}

public int TestConn() {
   entry_1[0] = 0x54;
   return fisSer.send_frame(entry_1, 1);
}
public int prog_SendArtikal(byte[] barCode, byte[] des, byte dep, byte [] price, byte vat, byte mes) {
   // Frame layout: 2 command bytes, a 12-byte bar code at 2, a digit at 14, the department digit
   // at 15, a 28-byte description at 16, an 8-byte price at 44, then digit bytes with VAT at 53
   // and measure at 54.
   entryFree = new byte [56];
   entryFree[0] = 0x50;
   entryFree[1] = 0x52;
   try {
     for (int i = 0; i < 12; i++) entryFree[i+2] = barCode[i];
     entryFree [14] = 0x30;
     // Single-digit values become ASCII digits, e.g. dep 3 gives '3'; values above 9 give
     // non-digit bytes.
     entryFree [15] = (byte) ('0' + dep);
     for (int i = 0; i < 28; i++) entryFree[16+i] = des[i];
     for (int i = 0; i < 8; i++) entryFree[44+i] = price[i];
     entryFree [52] = 0x30;
     entryFree [53] = (byte) ('0' + vat);
     entryFree [54] = (byte) ('0' + mes);
     entryFree [55] = 0x30;

   }
   catch (IndexOutOfBoundsException ex) {
     // Reached when barCode, des or price is shorter than 12, 28 or 8 bytes; nothing is sent.
     // Longer arrays are cut to those lengths.
     return -25;
   }
   return fisSer.send_frame(entryFree, 56);
}
public int del_barCode(byte[] barCode) {
  entryFree = new byte [14];
  entryFree[0] = 0x50;
  entryFree[1] = 0x44;
   try {
     for (int i = 0; i < 12; i++) entryFree[i+2] = barCode[i];
   }
   catch (IndexOutOfBoundsException ex) {
     // A bar code shorter than 12 bytes gives -25 and nothing is sent; only the first 12 bytes of
     // a longer one are used.
     return -25;
   }
  return fisSer.send_frame(entryFree, 14);
}

/**
 * The caller supplies the request frame, its length and a reply array big enough for the answer.
 */
public int get_barCode(byte[] entry, int len,  byte[] outByte){
  return fisSer.receive_frame(entry, len, outByte);
}

public int click_SubTotal() {
   // The click_ methods differ only in these two bytes; the 3-byte prefix from the constructor
   // stays as it is.
   entryClick[3] = 0x38;
   entryClick[4] = 0x38;
   return fisSer.send_frame(entryClick, 5);
}
public int click_Total() {
   entryClick[3] = 0x38;
   entryClick[4] = 0x37;
   return fisSer.send_frame(entryClick, 5);
}
public int click_Kartica() {
   entryClick[3] = 0x38;
   entryClick[4] = 0x41;
   return fisSer.send_frame(entryClick, 5);
}
public int click_Cek() {
   entryClick[3] = 0x38;
   entryClick[4] = 0x43;
   return fisSer.send_frame(entryClick, 5);
}
public int click_Operator() {
   entryClick[3] = 0x38;
   entryClick[4] = 0x44;
   return fisSer.send_frame(entryClick, 5);
}
public int click_PLU() {
   entryClick[3] = 0x39;
   entryClick[4] = 0x34;
   return fisSer.send_frame(entryClick, 5);
}
public int click_racunOut() {
   entryClick[3] = 0x39;
   entryClick[4] = 0x37;
   return fisSer.send_frame(entryClick, 5);
}
public int click_C() {
   entryClick[3] = 0x38;
   entryClick[4] = 0x36;
   return fisSer.send_frame(entryClick, 5);
}
public int click_Storno() {
   entryClick[3] = 0x39;
   entryClick[4] = 0x30;
   return fisSer.send_frame(entryClick, 5);
}
public int click_Comma() {
   entryClick[3] = 0x32;
   entryClick[4] = 0x43;
   return fisSer.send_frame(entryClick, 5);
}
public int click_zero() {
   entryClick[3] = 0x33;
   entryClick[4] = 0x30;
   return fisSer.send_frame(entryClick, 5);
}
public int click_one() {
   entryClick[3] = 0x33;
   entryClick[4] = 0x31;
   return fisSer.send_frame(entryClick, 5);
}
public int click_two() {
   entryClick[3] = 0x33;
   entryClick[4] = 0x32;
   return fisSer.send_frame(entryClick, 5);
}
public int click_three() {
   entryClick[3] = 0x33;
   entryClick[4] = 0x33;
   return fisSer.send_frame(entryClick, 5);
}
public int click_four() {
   entryClick[3] = 0x33;
   entryClick[4] = 0x34;
   return fisSer.send_frame(entryClick, 5);
}
public int click_five() {
   entryClick[3] = 0x33;
   entryClick[4] = 0x35;
   return fisSer.send_frame(entryClick, 5);
}
public int click_six() {
   entryClick[3] = 0x33;
   entryClick[4] = 0x36;
   return fisSer.send_frame(entryClick, 5);
}
public int click_seven() {
   entryClick[3] = 0x33;
   entryClick[4] = 0x37;
   return fisSer.send_frame(entryClick, 5);
}
public int click_eight() {
   entryClick[3] = 0x33;
   entryClick[4] = 0x38;
   return fisSer.send_frame(entryClick, 5);
}
public int click_nine() {
   entryClick[3] = 0x33;
   entryClick[4] = 0x39;
   return fisSer.send_frame(entryClick, 5);
}
public int click_per() {
   entryClick[3] = 0x39;
   entryClick[4] = 0x35;
   return fisSer.send_frame(entryClick, 5);
}
/**
 * The caller builds the whole frame; duz is passed on with no check against b.length.
 */
public int sendItem (byte[] b, int duz) {
  return fisSer.send_frame(b, duz);
}
}
