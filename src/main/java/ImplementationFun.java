/*
 * Drives a fiscal cash register through a GeneratorClick object: each public or protected
 * operation opens the serial port with the port and speed from Parametars, reads the register
 * status, sends fixed-format text commands or simulated key clicks, and closes the port.
 * progCash_GetState parses the raw status reply into the shared StateOfCash, and most operations
 * check its bill flag or menu state before acting, often first driving the menu to state 1 with
 * setOneState. Recovery is layered: a send result of 1 runs freePrinterCash and resends the same
 * item, printer codes 20–23 are waited out by checkPrinter, and failed state reads are waited out
 * by waitSomeTime. Results flow through the shared field greska, so every call overwrites it.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
*Klasa realizuje funkcionalnosti servisa
*/

public class ImplementationFun {
  /**
   * Channel for all port handling, commands, key clicks and status requests; built from the same
   * Parametars the operations later read port and speed from.
   */
  private GeneratorClick gcl;
  /**
   * Result code shared by every method; helpers such as setOneState and progCash_GetState leave
   * their result here, so its value after a call belongs to whichever step ran last.
   */
  private int greska;
  /**
   * Raw status reply filled by prog_getState; progCash_GetState reads ASCII digits at offsets 3,
   * 5–6, 7, 8–10 and 11–15, so at least 16 bytes of it are meaningful.
   */
  private byte[] buffer=new byte[112];
  /**
   * Snapshot of register state, changed only by a successful progCash_GetState; every isBill, menu
   * state, PLU count, transaction count or last-error check reads the most recent successful
   * refresh.
   */
  private StateOfCash stOfCash;
  private Parametars param;
  private ArtikalRacun artR;
  
  /**
   * The port is not opened here; each operation opens it itself from param.
   */
  public ImplementationFun(Parametars param){
    this.gcl=new GeneratorClick(param);
    this.stOfCash=new StateOfCash();
    this.param=param;
  }
  
 /**
 *Salje artikal iz baze na elektronsku blagajnu
 *@param barCode String koji predstavlja barkod artikla
 *@param descr String koji predstavlja opis artikla
 *@param depNum Broj departmana na kome je artikal
 *@param price Cena artikla kao string
 *@param vat byte koji predstavlja stopu poreza
 *@param mes byte koji oznacava jedinicu mere
 *@return greska 
 */  
  public int progCash_sendArt(String barCode,String descr,byte depNum,String price,byte vat,byte mes)
  {
    // Barcode is left-padded with '0' to 12 characters, e.g. "4711" becomes "000000004711"; longer
    // values are passed through untruncated.
    int len=barCode.length();
    for(int i=len;i<12;i++) barCode=new StringBuffer("0").append(barCode).toString();
    len=descr.length();
    // Each missing character adds two spaces, so a 20-character description gets 8 passes and ends
    // 36 characters long.
    for(int i=len;i<28;i++) descr=new StringBuffer(descr).append("  ").toString();
    len=price.length();
    // Price is left-padded with '0' to 8 characters, e.g. "1250" becomes "00001250".
    for(int i=len;i<8;i++) price=new StringBuffer("0").append(price).toString();
    byte[] barCb,descb,pricb;
    try{
      barCb=barCode.getBytes();
      descb=descr.getBytes();
      pricb=price.getBytes();
    }
    catch(IndexOutOfBoundsException e){
      return -25;
    }
    // The GeneratorClick result is returned unchanged; callers treat 1 as the signal to run
    // freePrinterCash and resend the same article.
    return gcl.prog_SendArtikal(barCb,descb,depNum,pricb,vat,mes);
  }
    
  
  /**
   * Case-insensitive ordering test: true only when one sorts strictly before two after lowercasing
   * both.
   */
  private boolean lessString(String one, String two){
    one=one.toLowerCase();
    two=two.toLowerCase();
    if(one.compareTo(two)<0) return true;
    else return false;
  }
 /**
 *Salje sve artikle iz baze na elektronsku blagajnu, sortirane po barkodu
 *@param arts sadrzi bazu artikala
 *@param thr
 *@return greska 
 */ 
  protected int sendAllArtikls(Artikals arts,MainThread thr){
    // Keys are taken before the port is opened; they are sorted into vec below so articles go to
    // the register in ascending barcode order.
    Enumeration en=arts.getKeys();
    Vector vec=new Vector(500,100);
    greska=gcl.openPort(param.getPort(),param.getSpeed());
    if(greska<0){
      gcl.closePort();
      return greska;
    }
    greska=progCash_GetState();
      if(greska<0){
        gcl.closePort();
        return greska;
      }
    // An open bill (any nonzero isBill) blocks programming with -22.
    if(stOfCash.isBill()!=0)  return -22;
    Hashtable hashA=arts.getHash();
    // An empty article table yields -36 before anything is sent.
    if(hashA.size()==0)  return -36;  
    String bar=null,barv=null;
    int i,len=0;
    Artikal art;
    // Insertion sort: each key goes before the first element that compares >= to it, e.g.
    // inserting "B" into [A, C] stops at C and gives [A, B, C]; cost grows with the square of the
    // key count.
    while(en.hasMoreElements()){
      len=vec.size();
      bar=(String)en.nextElement();
      for(i=0;i<len;i++){
        barv=(String)vec.elementAt(i);
        if(barv.compareTo(bar)>=0) break;
      }
      vec.insertElementAt(bar,i);
    }
    len=vec.size();
    for(i=0;i<len;i++){
      bar=(String)vec.elementAt(i);
      art=arts.getArt(bar);
      greska=progCash_sendArt(bar,art.getDesc(),art.getDep(),art.getPriceStr(),art.getVat(),art.getMes());
      // A communication result of -1 aborts the whole transfer.
      if(greska==-1){
        vec.clear();
        gcl.closePort();
        return greska;
      }
      else if(greska==1){
        greska=freePrinterCash(thr);
        if(greska!=0){
           gcl.closePort();
           return greska;
        }
        i--;
      }
      else{
        // Any other result is followed by a fresh state read; only when that read succeeds is the
        // barcode treated as sent.
        greska=progCash_GetState();
        if(greska!=0){
          vec.clear();
          gcl.closePort();
          return greska;
        }
        // Sent barcodes are removed from the table returned by getHash, so after a failure that
        // table lists only articles not yet sent.
        hashA.remove(bar);
      }
    }	
    // Reports the number sent as the first of three message lines.
    messageToCR(new StringBuffer("  Poslato : ").append(len).toString()," "," ");
    gcl.closePort();
    vec.clear();
    return 0;
  }
  
  /**
   * Closing first means a port already open is reopened rather than left in its old state.
   */
  public int OpenPort(){
    gcl.closePort();
    return gcl.openPort(param.getPort(),param.getSpeed());
  }
  public int closePort(){
    return gcl.closePort();
  }
  /**
  * Ova funkcija nam sluzi za proveru veze sa blagajnom
  */
  public int testConn(){
    return gcl.TestConn();
    
  }
  /**
   * Closes the bill without reading state first; the port is opened here and closed only if the
   * send succeeds.
   */
  public int finishBill(){
    byte[] entry=new byte[14];
    greska=gcl.openPort(param.getPort(),param.getSpeed());
      if(greska!=0) return greska;
    //Zavrsavanje racuna zadavanjem komande
    String str="g1000000000000";
    try{
      entry=str.getBytes();
    }
    catch(ArrayIndexOutOfBoundsException e){};
    greska=gcl.sendItem(entry,14);
    if(greska!=0) return greska;
    return gcl.closePort();
  }
 /**
  * Resetuje stanje prodajnosti artikala na blagajni
  * @param thr
  * @return greska 
  */
  protected int resetSoldItems(MainThread thr){
    // Needs the port, a readable state and no open bill; sends the reset command, waits in
    // proportion to the PLU count, then confirms the register answers again.
    greska=gcl.openPort(param.getPort(),param.getSpeed());
    if(greska<0){
      gcl.closePort();
      return greska;
    }
    greska=progCash_GetState();
    if(greska<0){
      gcl.closePort();
      return greska;
    } 
     if(stOfCash.isBill()!=0) return -22;
     // Wait grows with the article count, e.g. 500 PLUs gives 40 * 500 = 20000 passed to sleepT.
     int time= 40*stOfCash.getNumPLU();
     String str="PE";
     greska = gcl.sendItem(str.getBytes(), str.getBytes().length);
     // Only result 1 triggers freePrinterCash and a single resend; any other nonzero result closes
     // the port and returns it.
     if(greska!=0&&greska==1){
        greska=freePrinterCash(thr);
        if(greska!=0){
            gcl.closePort();
            return greska;
        }
        greska = gcl.sendItem(str.getBytes(), str.getBytes().length);
        if(greska!=0){
            gcl.closePort();
            return greska;
        }
   }
   else if(greska!=0){gcl.closePort();return greska;}
   // The register gets the computed time to finish the reset before its state is read again.
   thr.sleepT(time);
   greska=progCash_GetState();
    if(greska<0){
        gcl.closePort();
        return greska;
     }    
     messageToCR("  Stanje prodajnosti","  artikala je "," resetovano");
   gcl.closePort();
   return 0;    
  }
  
  /**
   * Ispisuje dodatne poruke
   * @return greskom ako postoji
   */  
  private int messageToCR(String str1, String str2,String str3){
    // Message command: "k" followed by three fields, each padded with spaces to at least 32
    // characters, e.g. "  Poslato : 12" (14 characters) gets 18 spaces; longer text is not cut, so
    // the command is 97 bytes only when every field fits.
    StringBuffer strb=new StringBuffer("k");
    int len=str1.length();
    strb.append(str1);
    for(int i=len;i<32;i++) strb.append(" ");
    len=str2.length();
    strb.append(str2);
    for(int i=len;i<32;i++) strb.append(" ");
    len=str3.length();
    strb.append(str3);
    for(int i=len;i<32;i++) strb.append(" ");
    return gcl.sendItem(strb.toString().getBytes(),strb.toString().getBytes().length);
  }
  /**
   * Ukida sve stavke otvorenog racuna i zatim ga zatvara
   * @param thr
   * @return greska ako se dogodi
   */   
  public int stornoBill(MainThread thr){
    // Voids an open bill item by item: it needs isBill 1 (0 gives -37, 2 gives -23), moves to menu
    // 1, then clicks Storno until the register reports no transactions and finally clicks Total.
    greska=gcl.openPort(param.getPort(),param.getSpeed());
    if(greska!=0){
      gcl.closePort();
      return greska;
    }
    greska=progCash_GetState();
    if(greska!=0){
      gcl.closePort();
      return greska;
    }
    if(stOfCash.isBill()==0){
      gcl.closePort();
      return -37;
    }
    if(stOfCash.isBill()==2){
      gcl.closePort();
      return -23;
    }
    greska=this.setOneState();
    if(greska!=0) return greska;
    do{
    // When the transaction count reaches zero, Total ends the bill and the result of closing the
    // port is returned.
    if(stOfCash.getNumOfTrans()==0){
      greska=gcl.click_Total();
      if(greska!=0){
        gcl.closePort();
        return greska;
      }
      greska=gcl.closePort();
      if(greska!=0) return greska;
      else return 0;
    }
    else greska=gcl.click_Storno();
    if(greska!=0){
      gcl.closePort();
      return greska;
    }
    try{
      // The pause lets the register process the void before the transaction count is read again.
      thr.sleepT(250L);	
    }
    catch(Exception e){}
    // The loop also ends when a state read fails, and that error is returned after closing the
    // port.
    greska=progCash_GetState();
 }while(greska==0);
  gcl.closePort();
  return greska;
 }

  
 /**
  * Ispisuje dnevni izvestaj
  * @param thr
  * @return greksu ukoliko se dogodi, u suprotnom 0
  */  
    protected int fiscal_DailyReport(MainThread thr){
      // Single-byte command sent once the register is in menu 1; only isBill 1 blocks it, so other
      // flag values proceed.
      String str="x";
      byte[] entry=str.getBytes();
    //otvaranje komunikacije za slanje komandi
      greska=gcl.openPort(param.getPort(),param.getSpeed());
      if(greska!=0){
        gcl.closePort();
        return greska;
      }
      greska=progCash_GetState();
      if(greska!=0) return greska;
    //proverava da li je blagajna na racunu
      if(stOfCash.isBill()==1){
        gcl.closePort();
        return -22;
      }
      //postavljanje blagajne u jedno stanje iz kog se salje komanda 
      greska=this.setOneState();
      if(greska!=0) return greska;
      greska=gcl.sendItem(entry,1); 
      // Result 1 gets one freePrinterCash and one resend; a second failure is returned without
      // closing the port.
      if(greska==1){
        greska=freePrinterCash(thr);
        if(greska!=0){
          gcl.closePort();
          return greska;
        }
        greska=gcl.sendItem(entry,1); 
      }
      if(greska!=0) return greska;
      return gcl.closePort();
    }
    
 /**
  * Ispisuje presek stanja zadavanjem niza klikova na blagajni
  * @return greksu ukoliko se dogodi, u suprotnom 0
  */  
    protected int fiscal_presekStanje(){
      // Reaches the report through the key sequence 3×Operator, 3×Total, 2×SubTotal, then
      // racunOut, starting from menu 1.
      greska=gcl.openPort(param.getPort(),param.getSpeed());
      if(greska!=0) return greska;
      //Postavljanje blagajne u jedno stanje iz kog se mogu slati komande
      greska=this.setOneState();
      if(greska!=0){
        gcl.closePort();
        return greska;
      }
      //proverava da li je blagajna na racunu
      if(stOfCash.isBill()==1){
        gcl.closePort();
        return -22;
      }
      int i;
      for(i=0;i<3;i++){
          greska=gcl.click_Operator();
          if(greska!=0){
            gcl.closePort();
            return greska;
          }
      }
      for(i=0;i<3;i++){
        greska=gcl.click_Total();
        if(greska!=0){
          gcl.closePort();
          return greska;
        }
      }
      for(i=0;i<2;i++){
        greska=gcl.click_SubTotal();
        if(greska!=0){
          gcl.closePort();
          return greska;
        }
      }
      // Single pass; the racunOut and state-read results are overwritten, so the method returns
      // only the result of closing the port.
      for(i=0;i<1;i++){
        greska=gcl.click_racunOut();
        greska=progCash_GetState();
      }
    return gcl.closePort();
   }

  
/**
 * Vraca elektronsku blagajnu u stanje menija 1
 *@return greska 
 */    
  private int setOneState(){
    // Needs an open port. Clicks Operator until the menu state is 1; when a click leaves the state
    // unchanged it also clicks Kartica before trying again. There is no limit on the number of
    // clicks while state reads succeed.
    greska=progCash_GetState();
    if(greska!=0) return greska;
    int newState=stOfCash.getMenuState();
    int oldState=newState;
    while(newState!=1){
      greska=gcl.click_Operator();
      if(greska!=0) return greska;
      greska=progCash_GetState();
      if(greska!=0) return greska;
      newState=stOfCash.getMenuState();
      if(newState==oldState){
        greska=gcl.click_Kartica();
        if(greska!=0) return greska;
      }
      oldState=newState;
    }
    return 0;
  }
  
  /**
   * The refresh result is discarded; a failed read leaves the previous snapshot in place.
   */
  protected StateOfCash getObjectState(){
    progCash_GetState();
    return this.stOfCash;
  }
  
  
 /**
 *Preuzima informacije od el. blagajne o njenom stanju i upisuje ih u objekat StateOfCash
 *@return greska
 */    
  private int progCash_GetState(){
    // Negative results are returned at once; zero or positive results go on to parsing.
    greska=gcl.prog_getState(buffer);
    if(greska<0) return greska;
  int lastErr=0,numPlu,numTr;
    String st;
    try{
      // Fields are parsed from ASCII digits: PLU count from bytes 11–15 (e.g. "00250" gives 250),
      // transaction count from 8–10, last error from 5–6, and single digits from bytes 3 and 7 are
      // passed to setStates in that order.
      st=new String(buffer,11,5);
      numPlu=Integer.parseInt(st);
      st=new String(buffer,8,3);
      numTr=Integer.parseInt(st);
      st=new String(buffer,5,2);
      lastErr=Integer.parseInt(st);
      stOfCash.setStates(lastErr,buffer[3]-'0',(byte)(buffer[7]-'0'),numTr,numPlu);
    }
    catch(NumberFormatException e){return -1;}
  return 0;
  }
  
 /**
 *Prolazi kroz meni blagajne kako bi se oslobodila za dalje slanje artikala.
 *Pokusava najvise 3 puta; vraca 108 ako blagajna ima vise od 12000 PLU.
 *@param thr
 *@return greska
 */     
  private int freePrinterCash(MainThread thr){
    // Up to three rounds: with a readable state and at most 12000 PLUs (above gives 108), it moves
    // to menu 1, clicks Operator until menu 6, then walks the display with Total until its first
    // line contains "5.8", SubTotal until "5.8.10", and SubTotal until "5.8.16", then sends Total
    // and SubTotal and sets count to 3. Leaving the while loop, by that count or after three
    // rounds, returns 0; a failed state read in the menu search returns -1.
    int count=0;
    freepr:while(count<3){
    greska=this.progCash_GetState();
    if(greska!=0) return -1;
    if(stOfCash.getNumPLU()>12000) return 108;
    greska=this.setOneState();
    if(greska!=0) return greska;
    greska=progCash_GetState();
    if(greska!=0) return -1;
    do{
      if(stOfCash.getMenuState()==6){
        boolean position=false;
        int numTr=0;
    //uzimaju se podaci sa displeja
        do{
          if(position){
            position=false;
            numTr=0;
            // Second stage starts once "5.8" is seen: up to 13 SubTotal clicks looking for
            // "5.8.10".
            do{
              if(position){
                greska=gcl.click_Total();
                if(greska!=0) return -1;
                position=false;
                numTr=0;
                // Third stage: up to 11 SubTotal clicks looking for "5.8.16"; a click error only
                // adds a 200 pause before the display is read.
                do{
                  if(position){
                    greska=gcl.click_Total();
                    if(greska!=0) return -1;
                    greska=gcl.click_SubTotal();
                    if(greska!=0) return -1;
                    this.progCash_GetState();
                    // count 3 makes the outer while end, so after the break chain and count++ the
                    // method returns 0.
                    count=3;
                    break;
                  }
                  greska=gcl.click_SubTotal();
                  if(greska!=0) thr.sleepT(200L);
                  String str=gcl.get_displayFirst();
                  if(str==null) return -1;
                  else{
                    if(str.indexOf("5.8.16")>=0) position=true;
                  }
                }while(++numTr<=10);
                break;
              }
              greska=progCash_GetState();
              if(greska!=0) return -1;
              if(stOfCash.getMenuState()!=6) break;
              greska=gcl.click_SubTotal();
              if(greska!=0) return greska;
              String str=gcl.get_displayFirst();
              if(str==null) return -1;
              else{
                if(str.indexOf("5.8.10")>=0) position=true;
              }
            }while(++numTr<=12);
            break;
          }
          greska=progCash_GetState();
          if(greska!=0) return -1;
          if(stOfCash.getMenuState()!=6) break;
          greska=gcl.click_Total();
          if(greska!=0) return greska;
          String str=gcl.get_displayFirst();
          if(str==null) return -1;
          else{
            if(str.indexOf("5.8")>=0) position=true;
          }
        }while(++numTr<=10);
        // Each finished walk uses one of the three rounds; continue restarts from a fresh state
        // read.
        count++;
        continue freepr;
      }
      //ako kasa nije u meniju 6, prelazi se na sledeci meni
      greska=gcl.click_Operator();
      if(greska!=0) return greska; 
      greska=this.progCash_GetState();
    }while(greska==0);
    return -1;
  }
   return 0;   
  }
  

 /**
 *Vrsi izdavanje racuna.
 *@param arts predstavlja bazu artikala
 *@param racun racun iz koga se dohvataju stavke racuna i stavke placanja
 *@param thr
 *@return greska  
 */   
  protected int RacunOut(Artikals arts,Racun racun,MainThread thr){
       // Issues a bill in four stages: sends each item's article with the bill's price (retrying
       // after freePrinterCash on result 1), moves to menu 1 and sells every item with
       // SendSellPlus, sends payments until the register reports the bill closed, and then, if it
       // is still open, sends a zero cash payment before the final racunOut click.
       byte [] entry=new byte[14];
       greska=gcl.openPort(param.getPort(),param.getSpeed());
      if(greska!=0){
        gcl.closePort();
        return greska;
      }
      Vector vecArt=racun.getStavkeRacuna();
      int lenV=vecArt.size();
      Hashtable hashN=arts.getHash();  
      for(int i=0;i<lenV;i++){
        ArtikalRacun artR=(ArtikalRacun)vecArt.elementAt(i);
        Artikal art=artR.getArt();
        // Items without an article are skipped here, but SendSellPlus still sells every item in
        // the vector.
        if(art!=null){
          greska=progCash_sendArt(artR.getBarCode(),art.getDesc(),art.getDep(),artR.getPrice(),art.getVat(),art.getMes());
          if(greska!=0){
             // Nonzero results other than 1 are returned directly.
             if(greska!=1) return greska;
             greska=freePrinterCash(thr);
             if(greska!=0){
               gcl.closePort();
               return greska;
             }
             // i-- resends the same item after the register has been freed.
             i--;    
          }
          else hashN.remove(artR.barCode);//uklanjanje poslatih artikala iz baze
        }
      }
     // Raw status check only; a negative reply gives -1 before selling starts.
     greska=gcl.prog_getState(buffer);
     if(greska<0) return -1;
     greska=setOneState();
     if(greska!=0) return greska;
     greska=SendSellPlus(vecArt,thr,param);
     if(greska!=0){
       gcl.closePort();
       return greska;
     }
     Vector vecPlac=racun.getStavkePlacanja();
     lenV=vecPlac.size();
     for(int i=0;i<lenV;i++){
       PlacanjeStavka plSt=(PlacanjeStavka)vecPlac.elementAt(i);
       greska=sendPayOff(plSt);
       // -1 from sendPayOff, including an unknown payment type, waits with waitSomeTime until the
       // register answers; that payment is not resent.
       if(greska==-1){
         greska=this.waitSomeTime(thr,param);
         if(greska!=0){
           gcl.closePort();
           return greska;
         }
       }
       else{
         greska=this.progCash_GetState();
         if(greska!=0){
           greska=this.waitSomeTime(thr,param);
           if(greska!=0){
             gcl.closePort();
             return greska;
           }
         }
         greska=stOfCash.getLastError();
         // Last-error codes 20–23 are handled by checkPrinter waiting; any other nonzero code
         // aborts the bill.
         if(greska>=20&&greska<=23){
           greska=this.checkPrinter(thr,param);
           if(greska!=0){
             gcl.closePort();
             return greska;
           }
         }
         else if (greska!=0){
           gcl.closePort();
           return greska;
         }
         // State is read and checked a second time with the same handling before the bill flag is
         // tested.
         greska=this.progCash_GetState();
         if(greska!=0){
           greska=this.waitSomeTime(thr,param);
           if(greska!=0){
             gcl.closePort();
             return greska;
           }
         }
         greska=stOfCash.getLastError();
         if(greska>=20&&greska<=23){
           greska=this.checkPrinter(thr,param);
           if(greska!=0){
             gcl.closePort();
             return greska;
           }
         }
         else if (greska!=0){  
           gcl.closePort();return greska;
         }
       // Once the register reports no open bill, the remaining payment items are not sent.
       if(stOfCash.isBill()==0){
         break;
       }
       }
     }
     //Zatvaranje racuna ako je jos otvoren
     greska=this.progCash_GetState();
     if(greska!=0){
        greska=this.waitSomeTime(thr,param);
        if(greska!=0){
          gcl.closePort();
          return greska;
        }
      }
      greska=stOfCash.getLastError();
      if(greska>=20&&greska<=23){
        greska=this.checkPrinter(thr,param);
        if(greska!=0){
           gcl.closePort();
           return greska;
        }
      }
      else if (greska!=0){gcl.closePort();return greska;}
      // The bill is still open after all payments, so the zero-amount cash command is sent to
      // finish it, with the same wait and printer handling.
      if(stOfCash.isBill()!=0){
        String str="g1000000000000";
        try{
          entry=str.getBytes();
        }
        catch(ArrayIndexOutOfBoundsException e){};
        greska=gcl.sendItem(entry,14);
        if(greska==-1){
          greska=this.waitSomeTime(thr,param);
          if(greska!=0){
            gcl.closePort();
            return greska;
          }
        }
        else{
          greska=this.progCash_GetState();
          if(greska!=0){
            greska=this.waitSomeTime(thr,param);
            if(greska!=0){
              gcl.closePort();
              return greska;
            }
          }
          greska=stOfCash.getLastError();
          if(greska>=20&&greska<=23){
            greska=this.checkPrinter(thr,param);
            if(greska!=0) {gcl.closePort();return greska;}
          }
          else if(greska!=0){gcl.closePort();return greska;}
        }
      }
      // One racunOut click; its result and the following state read are overwritten, so the result
      // of closing the port is returned.
      for(int i=0;i<1;i++){
        greska=gcl.click_racunOut();
        greska=progCash_GetState();
      }
      return gcl.closePort();
  }  
  /**
   * Builds a 14-byte payment command: a type letter, "10", and the amount in hundredths
   * left-padded to 11 digits, e.g. cash 12.5 gives 1250 and "g1000000001250". A failed status read
   * or an unknown type returns -1.
   */
  private int sendPayOff(PlacanjeStavka plSt){
   byte [] entry=new byte[14];
      greska=gcl.prog_getState(buffer);
      if(greska<0) return -1;
      switch(plSt.getTip()){
      case PlacanjeStavka.GOTOVINA:{
        String str="g10";
        int vrednost=(int)Math.round(plSt.getVrednost()*100.);
        String vrstr=String.valueOf(vrednost);
        while(vrstr.length()<11) vrstr=new StringBuffer("0").append(vrstr).toString();
        str=new StringBuffer(str).append(vrstr).toString();
        try{
          entry=str.getBytes();
        }
        catch(ArrayIndexOutOfBoundsException e){};
        return gcl.sendItem(entry,14);
      } 
      case PlacanjeStavka.CEK:{
        String str="f10";
        int vrednost=(int)Math.round(plSt.getVrednost()*100.);
        String vrstr=String.valueOf(vrednost);
        while(vrstr.length()<11) vrstr=new StringBuffer("0").append(vrstr).toString();
        str=new StringBuffer(str).append(vrstr).toString();
        try{
          entry=str.getBytes();
        }
        catch(ArrayIndexOutOfBoundsException e){};
        return gcl.sendItem(entry,14);
      } 
      case PlacanjeStavka.KARTICA:{
        String str="h10";
        int vrednost=(int)Math.round(plSt.getVrednost()*100.);
        String vrstr=String.valueOf(vrednost);
        while(vrstr.length()<11) vrstr=new StringBuffer("0").append(vrstr).toString();
        str=new StringBuffer(str).append(vrstr).toString();
        try{
          entry=str.getBytes();
        }
        catch(ArrayIndexOutOfBoundsException e){};
        return gcl.sendItem(entry,14);
      }
      }
      return -1;
  }

 /**
 *Vrsi prodaju PLU-a za sve stavke racuna iz vektora.
 *Svaka stavka se ponovo salje dok broj transakcija na blagajni ne odgovara broju poslatih stavki.
 @param vec
 @param thr
 @param param
 *@return greska  
 */
  private int SendSellPlus(Vector vec,MainThread thr,Parametars param){
    // For each item in order, the sale is resent until the register's transaction count equals
    // i+1, e.g. the third item (i=2) repeats until the count reads 3, so the count must start from
    // zero for the bill; there is no limit on resends.
    int len=vec.size();
    for(int i=0;i<len;i++){
      ArtikalRacun art=(ArtikalRacun)vec.elementAt(i);
      do{
        greska=this.sendSellPlu(art);
        if(greska!=0){
          // After a communication failure and recovery, the single-byte "C" command is sent before
          // the state check, and the loop then decides from the transaction count whether to
          // resend.
          if(greska==-1){
            greska=this.waitSomeTime(thr,param);
            if(greska!=0){
              gcl.closePort();
              return greska;
            }
            String str="C";
            byte[] entry=str.getBytes();
            greska=gcl.sendItem(entry,1);
            if(greska!=0){
              gcl.closePort();
              return greska;
            }
          }
          // Result 1, from the sale or from "C", ends selling: the register's last error is
          // returned, or 2 if it reports none.
          if(greska==1){
            greska=this.progCash_GetState();
            if(greska!=0){
              gcl.closePort();
              return greska;
            }
            greska=stOfCash.getLastError();
            if(greska!=0) return greska;
            else return 2;
          }
        }
        greska=this.progCash_GetState();
        if(greska!=0){
          greska=this.waitSomeTime(thr,param);
          if(greska!=0){
            gcl.closePort();
            return greska;
          }
        }
        greska=stOfCash.getLastError();
        // Printer codes 20–23 are waited out; any other last error closes the port and is
        // returned.
        if(greska>=20&&greska<=23){
          greska=this.checkPrinter(thr,param);
          if(greska!=0){
            gcl.closePort();
            return greska;
          }
        }
        else if (greska!=0){gcl.closePort();return greska;}
      }while(stOfCash.getNumOfTrans()!=i+1);
    }
    return 0;
  }
  
 /**
 *Vrsi prodaju Plu-a, za jednu stavku racuna
 *@param artR predstavlja objekat iz koga se dohvataju barkod i kolicina na osnovu kojih se vrsi prodaja
 *@return greska
 */    
  public int sendSellPlu(ArtikalRacun artR){
    // Sale command: "PS10", barcode left-padded to 12 digits, fixed fields, quantity in
    // thousandths padded to 9 digits, and a fixed trailer, e.g. barcode "123" with quantity 1.5
    // gives "000000000123" and "000001500"; the total length is 51 bytes when both fields fit.
    StringBuffer stbf=new StringBuffer();
    stbf.append("PS10");
    String str=artR.getBarCode();
    int len=12-str.length();
    for(int i=0;i<len;i++) stbf.append("0");
    stbf.append(str);
    stbf.append("01");
    stbf.append("P2345678901P");
    stbf.append("0");
    stbf.append("2");
    stbf.append("00");
    str=String.valueOf(Math.round(artR.getKol()*1000.f));
    len=9-str.length();
    for(int i=0;i<len;i++) stbf.append("0");
    stbf.append(str);
    stbf.append("12345678");
    str=stbf.toString();
    byte[]entry=str.getBytes();
    len=entry.length;
    return gcl.sendItem(entry,len);  
  }
 /**
  * Brise PLU artikle sa blagajne, jedan po jedan
  * @return greska u slucaju postojanja
  */    
  public int deleteAllPlu(){
    // Deletes as many articles as the register reported at the start, each time reading the
    // current first PLU with "PTFIRST" and deleting it by barcode; a failed read gives 109, delete
    // result 1 gives 110, and other delete results do not stop the loop.
    greska=gcl.openPort(param.getPort(),param.getSpeed());
    if(greska<0){
      gcl.closePort();
      return greska;
    }
    greska=this.progCash_GetState();
    if(greska<0){
      gcl.closePort();
      return greska;
    }
    int numPluStart,numPlu=numPluStart=stOfCash.getNumPLU();
    if(numPluStart>0){
      while(numPlu-->0){
        //uzimanje barkoda PLU
        String entrStr="PTFIRST";
        byte[] strByt=entrStr.getBytes();
        ArtikalRead artRd=this.gcl.getArt(strByt);
        if(artRd==null){
          //Nije uspesno citan barkod
          gcl.closePort();
          return 109;
        }
        greska=gcl.del_barCode(artRd.getBarCode().getBytes());//komanda za uklanjanje PLU
        if(greska==1){
          gcl.closePort();
          return 110;
        }
      }
      greska=this.progCash_GetState();
      if(greska<0){
        gcl.closePort();
        return greska;
      }
      // Reports the starting count, not a count of confirmed deletions.
      messageToCR(new StringBuffer("   Izbrisano:  ").append(numPluStart).toString()," "," ");
      gcl.closePort();
      return 0;
    }
    gcl.closePort();
    return 0;
  }
  
  /**
   * Maps 0–9 to the matching key click; any other value clicks nothing and returns 0.
   */
  private int sendDigit(int entr){
    switch(entr){
      case 0:{
        return gcl.click_zero();}
      case 1:{
        return gcl.click_one();}
      case 2:{
        return gcl.click_two();}
      case 3:{
        return gcl.click_three();}
      case 4:{
        return gcl.click_four();}
      case 5:{
        return gcl.click_five();}
      case 6:{
        return gcl.click_six();}
      case 7:{
        return gcl.click_seven();}
      case 8:{
        return gcl.click_eight();}
      case 9:{
       return  gcl.click_nine();} 
    }
    return 0;
  }
  
 /** Ceka dok blagajna prijavljuje gresku stampaca (kodovi 20-23) i javlja je kroz izlazni fajl
  * @return greska
  */ 
 public int checkPrinter(MainThread thr,Parametars param){
 // Loops while the register's last error is in 20–23: each new code is written once to the output
 // file, followed by a 550 pause; any other code returns the result of the state read. The loop
 // also ends with 0 once the display code at characters 3–4 is outside 20–23 or is not a number.
 int lasterror=0,prerror=0;
    do{
      greska=progCash_GetState();
      lasterror = stOfCash.getLastError();
      if (lasterror<=23&&lasterror>=20){
        if(prerror!=lasterror){
          param.setOutDataFileOut(lasterror);
          prerror=lasterror;
        }
        thr.sleepT(550L);
      } 
      else return greska;
      String inData=param.getInfFileIn();
      String str=gcl.get_displayFirst();
      try{
        str=str.substring(3,5);//kod greske sa displeja
        byte[] inDataByte=inData.getBytes();//uzima sa inData podatke
        // A first input character equal to the EXIT_APP digit ends the whole process.
        if(inDataByte[0]-'0'==Parametars.EXIT_APP) System.exit(0);//opcija za izlaz
        try{
          int num=Integer.parseInt(str);
          if(num<=23&&num>=20){ //greska postoji
          // In a do-while(true), continue only re-evaluates the true condition, so waiting goes
          // on.
          continue;
          }
        }
        catch (Exception e){}
        return 0;
      }
      catch(NullPointerException e){param.setOutDataFileOut(-25);}
      catch(ArrayIndexOutOfBoundsException e){param.setOutDataFileOut(-25);}
      catch(IndexOutOfBoundsException e){return 0;}
      }while(true);
  }


  /**
   * Writes 112 to the output file, then every 250 checks for an exit request and retries the state
   * read, returning 0 at the first success; null or empty input writes -25 and keeps waiting, and
   * there is no time limit.
   */
  public int waitSomeTime(MainThread thr,Parametars param){
    greska=112;
    param.setOutDataFileOut(greska);
    do{
      thr.sleepT(250L);
      String inData=param.getInfFileIn();
      try{
        byte[] inDataByte=inData.getBytes();//uzima sa inData podatke
        if(inDataByte[0]-'0'==Parametars.EXIT_APP) System.exit(0);//opcija za izlaz
      
        greska=progCash_GetState();
      
        if(greska!=0){
            continue;
        }
       
       return 0;
       }
       catch(NullPointerException e){param.setOutDataFileOut(-25);}
       catch(ArrayIndexOutOfBoundsException e){param.setOutDataFileOut(-25);}
       catch(IndexOutOfBoundsException e){return 0;}
    }while(true);
  }   
  /**
   * Returns the bill flag from the state, so 0 means no open bill; negative values are port or
   * read errors.
   */
  public int isBillinCash(){
    greska=gcl.openPort(param.getPort(),param.getSpeed());
    if(greska<0){
      gcl.closePort();
      return greska;
    }
    greska=progCash_GetState();
    if(greska<0){
      gcl.closePort();
      return greska;
    }
    gcl.closePort();
    return stOfCash.isBill();
  }
  
  /**
   * Reads as many articles as the state reports: the first request is "PTFIRST" and every later
   * one "PTNEXT". A null reply frees the register and retries the same index with the same
   * request, and the collected articles are written to XML in read order.
   */
  protected int readAllArtikle(MainThread thr){
    int numPlu,numRead,i;
    Vector vec=new Vector(500,100);
    Hashtable hash=new Hashtable(500);
    String str="PTFIRST";
    String str2="PTNEXT";
    byte[] entry=str.getBytes();
    greska=gcl.openPort(param.getPort(),param.getSpeed());
    if(greska<0){
      gcl.closePort();
      return greska;
    }
    greska=this.progCash_GetState();
    if(greska<0){
      gcl.closePort();
      return greska;
    }
    // An open bill gives -22 before any article is read.
    if(stOfCash.isBill()!=0) return -22;
    numPlu=numRead=stOfCash.getNumPLU();
    for(i=0;i<numPlu;i++){
      ArtikalRead artR=gcl.getArt(entry);
      if(artR==null){
          int greska=this.progCash_GetState();
          if(greska!=0){
            gcl.closePort();
            return greska;
          }
          greska=freePrinterCash(thr);
          if(greska!=0){
            gcl.closePort();
            return greska;
          }
        i--;
      }
      else{
        Artikal art=artR.getArtikal();
        hash.put(artR.getBarCode(),art);
        // vec keeps read order for writeXml; a repeated barcode replaces the article in hash but
        // stays twice in vec, so it is written twice.
        vec.add(artR.getBarCode());
        entry=str2.getBytes();
      }
    }
    writeXml(hash,vec);
    messageToCR(new StringBuffer("       Procitano : ").append(numRead).toString()," "," ");
    gcl.closePort();
    vec.clear();
    hash.clear();
    return 0;
  }
  
  /**
   * Writes ArtikliRead.xml in the working directory: a DTD header, then for each barcode in vec
   * the article's toXML output followed by the barcode text and a closing "</Plu>". I/O errors are
   * ignored, so the file may be partial or missing.
   */
  private void writeXml(Hashtable hash,Vector vec){
    File fl =new File("ArtikliRead.xml");
    try{
      fl.createNewFile();
    }
    catch(IOException e){
    }
    int len=vec.size();
    String bar;
    Artikal art;
    try{
      FileOutputStream fout=new FileOutputStream(fl);
      XmlWriter xmlw=new XmlWriter(fout);
      xmlw.writeLn("<?xml version='1.0' standalone='no'?>");
      xmlw.writeLn("<!DOCTYPE Artikli SYSTEM 'ArtikliRead.dtd'>");
      xmlw.writeLn("<ArtikliRead>");xmlw.indent();
      for(int i=0;i<len;i++){
        bar=(String)vec.elementAt(i);
        art=(Artikal)hash.get(bar);
        art.toXML(xmlw);
        xmlw.write(bar);
        xmlw.writeLn("</Plu>");
      }
      xmlw.unindent();
      xmlw.writeLn("</ArtikliRead>");
      fout.close();
    }
    catch(IOException e){}
  }

  /**
   * Expects input bytes 2–7 and 9–14 as two dates of two-digit day, month and year (byte 8 is not
   * read); the digit values go into entry[0..11]. A bad digit or too short input gives -41, and a
   * start after the end gives -42, compared by year, then month, then day.
   */
  protected int periodicalReport(byte[]inDataByte){
    byte[] entry=new byte[12];
    int p=0,day1,day2,mounth1,mounth2,year1,year2;
    byte byt1,byt2;
    try{
            byt1=inDataByte[2];
            byt1-='0';
            // The tens digit of a day is limited to 0–3 and that of a month to 0–1; other digits
            // must be 0–9.
            if((byt1<0)|(byt1>3)) return -41;
            entry[p++]=byt1;
            byt2=inDataByte[3];
            byt2-='0';
            if((byt2<0)|(byt2>9)) return -41;
            entry[p++]=byt2;
            day1=byt1*10+byt2;
            byt1=inDataByte[4];
            byt1-='0';
            if((byt1<0)|(byt1>1)) return -41;
            entry[p++]=byt1;
            byt2=inDataByte[5];
            byt2-='0';
            if((byt2<0)|(byt2>9)) return -41;
            entry[p++]=byt2;
            mounth1=byt1*10+byt2;
            byt1=inDataByte[6];
            byt1-='0';
            if((byt1<0)|(byt1>9)) return -41;
            entry[p++]=byt1;
            byt2=inDataByte[7];
            byt2-='0';
            if((byt2<0)|(byt2>9))  return -41;
            entry[p++]=byt2;
            year1=byt1*10+byt2;
            byt1=inDataByte[9];
            byt1-='0';
            if((byt1<0)|(byt1>3)) return -41;
            entry[p++]=byt1;
            byt2=inDataByte[10];
            byt2-='0';
            if((byt2<0)|(byt2>9)) return -41;
            entry[p++]=byt2;
            day2=byt1*10+byt2;
            byt1=inDataByte[11];
            byt1-='0';
            if((byt1<0)|(byt1>1)) return -41;
            entry[p++]=byt1;
            byt2=inDataByte[12];
            byt2-='0';
            if((byt2<0)|(byt2>9)) return -41;
            entry[p++]=byt2;
            mounth2=byt1*10+byt2;
            byt1=inDataByte[13];
            byt1-='0';
            if((byt1<0)|(byt1>9)) return -41;
            entry[p++]=byt1;
            byt2=inDataByte[14];
            byt2-='0';
            if((byt2<0)|(byt2>9)) return -41;
            entry[p++]=byt2;
            year2=byt1*10+byt2;
            //proveravamo da pocetni datum nije posle krajnjeg
            if(year1>year2) return -42;
            else if(year2==year1) {
                 if(mounth1>mounth2) return -42;
                 else if(mounth1==mounth2){
                    if(day1>day2) return -42;
                  }
            }
            
    }
    catch(ArrayIndexOutOfBoundsException e){
      return -41;
    }
    
    
    int i;
    greska=gcl.openPort(param.getPort(),param.getSpeed());
    if(greska<0){
      gcl.closePort();
      return greska;
    }
    greska=this.progCash_GetState();
    if(greska<0){
      gcl.closePort();
      return greska;
    }
     // An open bill gives -22 before any keys are pressed.
     if(stOfCash.isBill()!=0) return -22;
    String str="C";
    byte[] entryc=str.getBytes();
    greska=gcl.sendItem(entryc,1);
    if(greska!=0){
      gcl.closePort();
      return greska;
    }
    greska=this.setOneState();
    // From menu 1, three Operator clicks must reach menu state 5, checked below, or the method
    // returns -1.
    for(i=0;i<3;i++){
      greska=gcl.click_Operator();
      if(greska!=0) return greska;
    }
    greska=progCash_GetState();
    if(greska<0){
      gcl.closePort();
      return greska;
    }
    if(stOfCash.getMenuState()!=5){
      gcl.closePort();
      return -1;
    }
    greska=gcl.click_Total();
    if(greska!=0){
      gcl.closePort();
      return greska;
    }
    greska=gcl.click_Total();
    if(greska!=0){
      gcl.closePort();
      return greska;
    }
    greska=gcl.click_SubTotal();
    if(greska!=0){
      gcl.closePort();
      return greska;
    }
    // Keys the 12 digits in order; after each pair (i even) SubTotal confirms the field, and a
    // nonzero last error from the register is returned, e.g. at i=2 after the two day digits of
    // the start date.
    for(i=1;i<13;i++){
      greska=pressDigit(entry[i-1]);
      if(greska!=0){
        gcl.closePort();
        return greska;
      }
      if(i%2==0){
        greska=gcl.click_SubTotal();
        if(greska!=0){
          gcl.closePort();
          return greska;
        }
        greska=progCash_GetState();
        if(greska<0){
          gcl.closePort();
          return greska;
        }
        if(stOfCash.getLastError()!=0) return stOfCash.getLastError();
      }   
    }
    greska=progCash_GetState();
    gcl.closePort();
    return 0;
  }
  
  /**
   * Maps 0–9 to the matching key click; any other value returns -1, which periodicalReport treats
   * as a failure.
   */
  private int pressDigit(byte dig){
    switch(dig){
      case 0:{
        return gcl.click_zero();}
      case 1:{
        return gcl.click_one();}
      case 2:{
        return gcl.click_two();}
      case 3:{
        return gcl.click_three();}
      case 4:{
        return gcl.click_four();}
      case 5:{
        return gcl.click_five();}
      case 6:{
        return gcl.click_six();}
      case 7:{
        return gcl.click_seven();}
      case 8:{
        return gcl.click_eight();}
      case 9:{
       return  gcl.click_nine();} 
    }
    return -1;
  }

}
