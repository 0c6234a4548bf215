/*
 * Runs a background loop that polls MainIn.dat every 25 ms and, when its modification time
 * changes, reads the first line as a command, dispatches it to ImplementationFun or the XML bill
 * classes, and writes the numeric result to MainOut.dat through Parametars. The command is the
 * first byte minus 0x30, so a digit character gives codes 0 to 9. One DocumentBuilder from the
 * constructor is shared by every Artikals and Racun made here, and the parsed Artikals is kept
 * between commands. The serial port is closed after each processed command.
 */
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

public class MainThread implements Runnable {
/**
 * Created at construction but only started by start(); run and sleepT compare it with the current
 * thread, and stop clears it so the loop ends at its next check.
 */
private Thread runner = new Thread (this);
private Parametars prm;
private ImplementationFun  impFun;
private DocumentBuilder db;
private int greska;
private Parametars param = new Parametars ();
private Artikals arts;
int num = 0;

public MainThread() {
 impFun =  new ImplementationFun(param);
 try {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // external entities are not resolved
    try {
       dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
       dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }
    catch (ParserConfigurationException exf) {
    }
    // Reached even when a feature is unsupported, since that exception is swallowed just above.
    db = dbf.newDocumentBuilder();
 }
 catch (FactoryConfigurationError er) {
      // On failure db stays null and construction ends here; impFun is already set.
      return;
 }
 catch (ParserConfigurationException ex) {
      return;
 }
}

public void start () {
  runner.start();
}
public void stop () {
  runner = null;
}
public void sleepT (long time) {
 Thread myThread =  Thread.currentThread();
 if (runner == myThread ) {
   try {
      // sleep is static, so it pauses the calling thread, which the guard has shown to be runner;
      // an interrupt only ends the pause early.
      runner.sleep(time);
   }
   catch (InterruptedException ex) {
   }
}
}

public void run() {
   Thread myThread =  Thread.currentThread();
   if (runner == myThread ) {
      // One half-second pause before polling starts.
      sleepT (500);
   }
 while (runner == myThread) {
   sleepT (25);
   if (param.isChangeInFile() == false) continue;
    String inData = param.getInfFileIn();
    // Replaces the command in the input file; that write changes the file's timestamp, so the next
    // call takes in the change and the loop does not react to its own write.
    param.safeFileIn();
    param.isChangeInFile();
    try {
        // An empty file makes readLine return null and getBytes throw NullPointerException, and a
        // line too short for the indexes read throws ArrayIndexOutOfBoundsException; both report
        // -25.
        byte [] inDataByte = inData.getBytes();
        switch (inDataByte[0]-0x30) {
             case (Parametars.TEST_CONN):
             // This command reads code, port and speed digits at bytes 0, 2 and 4, e.g. "0,2,3"
             // sets port 2 and speed 3, which is 38400 baud. Port 0 instead clears the cirilic
             // flag and reports 0 without opening the port, and ports above 4 give -35.
             if ((inDataByte[2]-0x30) == 0) {
                param.setCirilic (false);
                param.setOutDataFileOut (0);
                break;
             }
            if (((inDataByte[2]-0x30) < 1) || ((inDataByte[2]-0x30) > 4)) {
                  param.setOutDataFileOut (-35);
                    break;
            }
             byte speed = 0;
            // A line of 4 bytes or fewer leaves speed at 0, which fails the range check with -38.
            if (inDataByte.length > 4) {
               try {speed = (byte)(inDataByte[4]-0x30);}
               catch (ArrayIndexOutOfBoundsException ex) {speed = 0;}
               }
             if ((speed < 1) | (speed > 4)) {
                  param.setOutDataFileOut (-38);
                    break;
            }
              param.setSpeed(speed);

              param.setPort (inDataByte[2]-0x30);
            // A nonzero result from isBillinCash is reported and the port is not opened.
            greska = impFun.isBillinCash();
            if (greska != 0) {
                  param.setOutDataFileOut (greska); break;}
             greska = impFun.OpenPort();
             if (greska != 0) {
                   param.setOutDataFileOut (greska);
                   break;
             }
             greska = impFun.testConn();
                    // The port is closed right after the test, and the finally block closes it
                    // again.
                    impFun.closePort();
                    param.setOutDataFileOut (greska);
                    break;
        // System.exit does not return, so control never falls through into START_PRG.
        case (Parametars.EXIT_APP): System.exit(0);
        case (Parametars.START_PRG):
            // Parses the article list into arts, replacing any earlier one; on error the detail
            // text goes to Greska.dat and the code to MainOut.dat.
            arts = new Artikals(db, param);
            StringBuffer strb = new StringBuffer ();
            greska = arts.parseDoc(strb);
            if (greska != 0) {
                    param.setOutErrorCode(strb.toString());
            }
            param.setOutDataFileOut(greska);
        break;
        case (Parametars.BILL_RAP):
            greska = impFun.isBillinCash();
            if (greska != 0) {
                   param.setOutDataFileOut (greska);
                   break;
            }
             Racun rr = new Racun(db);
             // Articles are parsed here only if no START_PRG has run; that result is written out
             // and then overwritten by the bill's result.
             if (arts == null)  {
                  arts = new Artikals (db, param);
                  StringBuffer strb1 =  new StringBuffer();
                  greska = arts.parseDoc(strb1);
                  if (greska != 0) {
                     param.setOutErrorCode(strb1.toString());
                  }
                  param.setOutDataFileOut(greska);
                  }
              // A new Racun is made for each bill, so its item and payment vectors start empty.
              greska = rr.createRacun (arts);
            if (greska != 0) {
                  rr = null;
                  param.setOutDataFileOut (greska);
                  break;
            }
            greska = impFun.RacunOut(arts, rr, this);
            rr = null;
             param.setOutDataFileOut (greska);
             System.gc ();
        break;
        case (Parametars.DAILY_RAP):
            greska = impFun.fiscal_DailyReport(this);
              param.setOutDataFileOut (greska);
        break;
        case (Parametars.CURR_RAP):
             greska = impFun.fiscal_presekStanje();
               param.setOutDataFileOut (greska);
        break;
        case (Parametars.FINISH_BILL):
            greska = impFun.finishBill();
              param.setOutDataFileOut(greska);
        break;
        case (Parametars.STORNO_BILL):
            greska = impFun.stornoBill(this);
            param.setOutDataFileOut(greska);
        break;
        case (Parametars.DELETE_ALL):
        greska = impFun.deleteAllPlu();
            param.setOutDataFileOut(greska);
        break;
       case (Parametars.SENDARTIKALS):
                 greska =  impFun.sendAllArtikls(this.arts, this);
                  param.setOutDataFileOut (greska);
       break;
      case (Parametars.READALL):
                greska =  impFun.readAllArtikle(this);
                 param.setOutDataFileOut (greska);
      break;
      case (Parametars.RESETSOLD):
                greska =  impFun.resetSoldItems( this);
                 param.setOutDataFileOut (greska);
      break;
    case (Parametars.PERIODICAL):
              greska =  impFun.periodicalReport(inDataByte);
               param.setOutDataFileOut (greska);
    break;

 // Unknown codes report -25, the same as malformed input.
 default:   param.setOutDataFileOut(-25);
 }
 }
 catch (NullPointerException ex) {
     param.setOutDataFileOut(-25);
 }
 catch (ArrayIndexOutOfBoundsException ex1) {
     param.setOutDataFileOut(-25);
 }
  finally {
// Runs after every handled command, even when one throws, so the port is closed before the next
// poll.
impFun.closePort();
}
}

}
}
