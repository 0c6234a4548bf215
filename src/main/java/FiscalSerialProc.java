/*
 * Drives a serial link through javax.comm. OpenPort opens COM1 to COM4 at the given speed with 8
 * data bits, 2 stop bits and no parity. send_frame and receive_frame wrap the caller's bytes in an
 * STX, two-character checksum, ETX frame and poll for up to 7 seconds: send_frame waits for one
 * ACK or 21 byte, while receive_frame gathers a reply ending in ETX into outB and answers ACK. The
 * port fields are static, so every instance shares the last opened port, but only the instance
 * that opened it holds its streams.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

public class FiscalSerialProc {

 private static CommPortIdentifier portId;
 private static SerialPort sPort;
 private OutputStream outStrm;
 private InputStream inpStrm;
 public final static byte STX=2;
 public final static byte ETX=3;
 public final static byte ACK=6;

 private byte[] currB;
 private int readBytes;
 private boolean receiveFlag;

 static final String com1="COM1";
 static final String com2="COM2";
 static final String com3="COM3";
 static final String com4="COM4";


public FiscalSerialProc(){

   currB=new byte[112];

}

/**
 * Returns 0 on success, -3 for an unknown number or missing port, -4 if another owner holds it
 * past the 2000 ms wait, -5 on a stream failure, or -6 if the parameters are refused.
 */
public int OpenPort(int numPort,int speed){

String port;

switch(numPort){

  case 1:
        port=com1;
        break;
  case 2:
        port=com2;
        break;
  case 3:
        port=com3;
        break;
  case 4:
        port=com4;
        break;
 default:
         return -3;
}



try{

    portId=CommPortIdentifier.getPortIdentifier(port);
    sPort=(SerialPort)portId.open("",2000);
    outStrm=sPort.getOutputStream();
    inpStrm=sPort.getInputStream();
    sPort.setSerialPortParams(speed,sPort.DATABITS_8,sPort.STOPBITS_2,sPort.PARITY_NONE);
}catch (NoSuchPortException e1){

 return -3;
}catch(PortInUseException e2){

 return -4;

}catch(IOException e3){

 return -5;
}catch(UnsupportedCommOperationException e4){

 return -6;
}

  return 0;

}

 /*
    Salje ram i aktivno ceka odgovor do 7s, bez provere sume

    Povratne vrednosti

    broj primljenih bajtova u outB
    -1 ako nema odgovora ili greske na portu
    -2 u slucaju NullPointerException
 */

 public synchronized int receive_frame(byte []entry,int len,byte[] outB){

 byte currArr[]=new byte[112];

 byte []frmForSend=new byte[len+4];
 int i;

 frmForSend[0]=STX;

 // Sums the signed payload bytes, inverts the low eight bits and sends each nibble as 0x30 plus
 // its value, low nibble first; e.g. a sum of 0x41 becomes 0xBE, sent as 0x3E then 0x3B.
 int ck=0;
 for(i=1;i<len+1;i++){

          frmForSend[i]=entry[i-1];
          ck+=entry[i-1];
 }

 ck=ck^0xff;
 frmForSend[len+1]=(byte)((ck&0x0f)|0x30);
 frmForSend[len+2]=(byte)(((ck&0xf0)>>4)|0x30);
 frmForSend[len+3]=ETX;

 int readInt=-1;
 readBytes=0;

 try{
   outStrm.write(frmForSend);
 }catch (IOException e){

  return -1;

 }catch(NullPointerException np){

  return -2;

}


 long time=System.currentTimeMillis();

   // Only the last byte of each chunk is tested for ETX; outB stops filling at 112 bytes, so it
   // must hold at least that many.
   while((System.currentTimeMillis()-time)<=7000){

      try{
           //Ako nema nicega nema read-a
           if(inpStrm.available()>0){
              readInt=inpStrm.read(currArr);

            if(readInt==-1)
                continue;

           for(i=0;i<readInt;i++){

             if(readBytes==112)
                   break;
               outB[readBytes++]=currArr[i];

           }
            if(currArr[readInt-1]!=ETX)
               continue;

           else
                break;

           }

      }catch(IOException f){

               readBytes=1;
               currB[0]=(byte)-1;
            return -1;

      }

  }

 /*
  Ako nije pristigla poruka vrati -1
 */

  if(readBytes==0)
      return -1;

 /*
     Salji potvrdu
 */

  frmForSend[0] =ACK;
  try{

    // Byte 0 now holds ACK, so only that single byte is sent as the acknowledgement.
    outStrm.write(frmForSend,0,1);
  }catch (IOException afe){

    return -1;

  }

  return readBytes;
}


 /* Funkcija za slanje ramova, ne proverava checkSum-u
  Vraca 0 u slucaju uspesnog slanja
  Vraca 1 u slucaju neuspesnog slanja
  Vraca -1 u slucaju greske na portu ili isteka vremena
  Vraca -2 u slucaju NullPointerException
 */

 public synchronized int send_frame(byte []entry,int len){

 byte []frmForSend=new byte[len+4];
 int i;

 int readInt=0;

 frmForSend[0]=STX;

 int ck=0;
 for(i=1;i<len+1;i++){

          frmForSend[i]=entry[i-1];
          ck+=entry[i-1];
 }

 ck=ck^0xff;
 frmForSend[len+1]=(byte)((ck&0x0f)|0x30);
 frmForSend[len+2]=(byte)(((ck&0xf0)>>4)|0x30);
 frmForSend[len+3]=ETX;

 try{
   outStrm.write(frmForSend);
 }catch (IOException e){

  return -1;

 }catch(NullPointerException np){

  return -2;

}

/*
   Aktivno cekanje na odgovor 7s
*/

long time=System.currentTimeMillis();

  // Bytes other than ACK or 21 are skipped and read errors are swallowed, so only the 7-second
  // limit ends the wait otherwise.
  while(true){

      if((System.currentTimeMillis()-time)>7000){

            return -1;
      }
      try{

           if(inpStrm.available()>0){
           readInt=inpStrm.read();
              if(readInt!=-1){

                      if((readInt==ACK)||(readInt==21)){
                                 break;
                     }

              }
           }
      }catch(IOException f){

      }

  }

  if(readInt==0)
      return -1;

  // ACK gives 0; the only other way out of the loop is byte 21, which gives 1.
  if(readInt==ACK)
      return 0;

  return 1;

}

/**
 * Returns -2 when no port has been opened yet, because sPort is still null.
 */
public int closePort(){

  try{
       sPort.close();
  }catch(NullPointerException rtt){

        return -2;
  }
  return 0;

}


/**
 * Sums entry[1] up to entry[readData-4], skipping STX and the trailing checksum pair and ETX, then
 * compares both nibbles; returns 0 on a match, -1 otherwise.
 */
private int checkSum(byte[] entry,int readData){

   int i;
   int ck=0;

   byte byt;

   for( i=1;i<readData-3;i++){

          ck+=entry[i];
 }
   ck=ck^0xff;

 byt=(byte)((ck&0x0f)|0x30);

 if(byt!=entry[readData-3])
        return -1;

 byt=(byte)(((ck&0xf0)>>4)|0x30);
 if(byt!=entry[readData-2])
        return -1;

 return 0;

 }

}
