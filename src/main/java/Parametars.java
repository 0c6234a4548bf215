/*
 * Shared settings and file channel between an outside program and MainThread: commands come in as
 * the first line of MainIn.dat, results go out as a decimal number in MainOut.dat, and error
 * detail goes to Greska.dat. A new command is detected by comparing MainIn.dat's last-modified
 * time with the stored timeIn. It also holds the chosen port, speed code and cirilic flag. Each
 * file read and write is retried in an endless loop until it succeeds.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Parametars {
/**
 * Compared with the first input byte minus 0x30; the last three codes lie beyond the digit range.
 */
public static final int TEST_CONN = 0,
                        START_PRG = 1,
                        BILL_RAP = 2,
                        DAILY_RAP = 3,
                        CURR_RAP = 4,
                        FINISH_BILL = 5,
                        STORNO_BILL = 6,
                        DELETE_ALL = 7,
                        SENDARTIKALS = 8,
                        EXIT_APP = 9,
                        READALL = 0x42,
                        RESETSOLD = 0x40,
                        PERIODICAL = 0x34;

private File fileIn, fileOut;
private int port = 1;
private long timeNew, timeIn;
private boolean cirilic = true;
private String inData;
private byte speed ;
public Parametars () {
    fileIn = new File("MainIn.dat");
    fileOut = new File("MainOut.dat");
    // Missing files are created empty; if that fails the whole program exits.
    if (!fileIn.exists()) {
      try {
	fileIn.createNewFile();
      }
      catch (IOException ex) {
        System.out.println ("Izbrisan fajl MainIn.dat !");
        System.exit (0);
      }
    }
    if (!fileOut.exists()) {
      try {
	fileOut.createNewFile();
      }
      catch (IOException ex) {
        System.out.println ("Izbrisan fajl MainOut.dat !");
        System.exit (0);
      }
    }
  speed =  0;
  // Baseline timestamp, so content already present at startup is not taken as a command.
  timeIn  = fileIn.lastModified();
  }

public void setPort (int portM) {
  port = portM;
  }
public int getPort () {
  return port;
  }
public void setTime (long timeM) {
  timeIn = timeM;
  }
public long getTimeIn () {
  return timeIn;
  }
public File getFileIn() {
  return fileIn;
}
public File getFileOut () {
  return fileOut;
}

protected void setSpeed (byte spd) {
  speed = spd;
}
protected int getSpeed () {
  // Maps the speed code to baud: 1 gives 9600, 2 gives 19200, 3 gives 38400 and 4 gives 57600;
  // anything else, including the initial 0, falls back to 9600.
  switch (speed) {
    case 1: return 9600;
    case 2 : return 19200;
    case 3 : return 38400;
    case 4 : return 57600;
    default  : return 9600;
  }
}


public void setCirilic (boolean value) {
  cirilic = value;
  }

public boolean getCirilic () {
  return cirilic;
  }


public boolean isChangeInFile () {
    // File.lastModified returns 0 for a missing file, which also counts as a change when timeIn
    // differs.
    timeNew = fileIn.lastModified();
    if (timeIn != timeNew) {
         // Storing the new time makes each change return true only once.
         timeIn = timeNew;
         return true;
   }
    return false;
  }
public String getInfFileIn() {
  while (true) {
  try {
        FileReader readFin = new FileReader (fileIn);
        BufferedReader bufReadFin = new BufferedReader(readFin);
        // Only the first line is read; an empty file gives null.
        inData = bufReadFin.readLine();
        bufReadFin.close();
        readFin.close();
       }
    catch (FileNotFoundException ex) {
        System.out.println ("Can not find the specified file (infile)");
        continue;
    }
    catch (IOException ex) {
        System.out.println ("Can not read from the specified source(infile) !");
        continue;
  }
  return inData;
}
}

public void setOutDataFileOut (int greska) {
  while (true) {
  try  {
      FileWriter writeFOut = new FileWriter(fileOut);
      BufferedWriter bufWriterFOut = new BufferedWriter(writeFOut);
      // Overwrites the file with the code in decimal, e.g. -25 becomes the text "-25".
      bufWriterFOut.write(String.valueOf(greska));
      bufWriterFOut.close();
      writeFOut.close();
      return;
    }
  catch (FileNotFoundException ex) {
      System.out.println ("Can not find the  specified source(outfile)!");
  }
  catch (IOException ex) {
       System.out.println ("Can not write to the specified source (outfile) !");
  }
}

}
protected void setOutErrorCode (String str) {
  File fl = new File ("Greska.dat");
  try {fl.createNewFile();}
  catch (IOException ex) {}
  while (true) {
  try  {
      FileWriter writeFOut = new FileWriter(fl);
      BufferedWriter bufWriterFOut = new BufferedWriter(writeFOut);
      // Overwrites Greska.dat each time, so only the latest error detail is kept.
      bufWriterFOut.write( new StringBuffer("Kod : ").append (str).toString());
      bufWriterFOut.close();
      writeFOut.close();
      return;
    }
  catch (FileNotFoundException ex) {
      System.out.println ("Can not find the  specified source(Greska.dat)!");
  }
  catch (IOException ex) {
      System.out.println ("Can not write to the specified source (Greska.dat) !");
  }
}

}

protected void safeFileIn () {
    while (true) {
         try  {
             FileWriter writeFOut = new FileWriter(fileIn);
             BufferedWriter bufWriterFOut = new BufferedWriter(writeFOut);
             // Replaces the processed command with a single 'a'.
             bufWriterFOut.write( String .valueOf ('a'));
             bufWriterFOut.close();
             writeFOut.close();
             return;
            }
         catch (FileNotFoundException ex) {
            System.out.println ("Can not find the  specified source(infile)!");
          }
          catch (IOException ex) {
              System.out.println ("Can not write to the specified source (infile) !");
            }
        }

  }

}
