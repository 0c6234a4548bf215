/*
 * Entry point: it first overwrites MainIn.dat with the EXIT_APP code, then starts the MainThread
 * polling loop.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

public class MainClass {
    public static void main (String[] args) {
       MainThread ms;
       File f = new File ("MainIn.dat");
       // retries until the input file can be written
       while (true) {
         try  {
             FileWriter writeFOut = new FileWriter(f);
             BufferedWriter bufWriterFOut = new BufferedWriter(writeFOut);
             bufWriterFOut.write(String.valueOf(Parametars.EXIT_APP));
             bufWriterFOut.close();
             writeFOut.close();
             break;
            }

          catch (FileNotFoundException ex) {
          }
          catch (IOException ex) {
          }
        }

       // MainThread's Parametars takes the input file's timestamp after the write above, so the
       // exit code written there is not treated as a new command.
       ms =  new MainThread();
       ms.start();
    }
}
