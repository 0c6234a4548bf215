/*
 * Loads articles from Artikli.xml in the working directory into a Hashtable keyed by normalised
 * bar code. parseDoc parses the file with the given DocumentBuilder and checks each Plu element in
 * document order; the first bad element stops the loop with an error code, and articles accepted
 * before it stay in the table. getArt, getKeys and getHash all read that one table.
 */
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Artikals{

private Document docArt;
private File file;
private DocumentBuilder db;
private Hashtable hashArts;
private Artikal art;
private Parametars param;


    public Artikals(DocumentBuilder dbm,Parametars param){
      db=dbm;
      this.param=param;
      file=new File("Artikli.xml");
      hashArts=new Hashtable(200);

    }

    /**
     * Returns 0, -26 on a read failure, -27 on a parse or argument error, or 100 to 105 for the
     * first bad bar code, description, price, Vat, Dep or Mes; strmb gets the raw text of the last
     * Plu read, or "prvi" if none was.
     */
    public int parseDoc(StringBuffer strmb){

     try {
             docArt = db.parse(file);
         } catch (IOException ioe) {
             return -26;
         } catch (SAXException e) {
             return -27;
         }catch(IllegalArgumentException a){

             return -27;
         }


     int greska=0;
     String strm="prvi";

     Element eArt=docArt.getDocumentElement();
     NodeList nodePLU =  eArt.getElementsByTagName("Plu");
     Element ePlu;
     String des;
     int lenNode=nodePLU.getLength();

     for(int i=0;i<lenNode;i++)  {
           String barCode;
           ePlu=(Element)nodePLU.item(i);
           try{
              // An element with no child node throws NullPointerException here, which is reported
              // as bar code error 100.
              strm=barCode=ePlu.getFirstChild().getNodeValue();

           }catch(NullPointerException dd){

             greska=100;
             break;
           }

           barCode=checkBarCode(barCode);

           if(barCode.length()==0){
              greska=100;
              break;
           }

           des=ePlu.getAttribute("Des").trim();

           if(des.equals("")){

              greska=101;
              break;
            };


            if(des.length()>28){
                       greska=101;
                       break;
            }


            double price ;
            try{
               price=Double.parseDouble(ePlu.getAttribute("Price"));
            }catch(NumberFormatException s){
              greska=102;
              break;
            }


            // Price must be above 0 and at most 999999.99; 0 or a negative value gives 102.
            if((price<=0)||(price>999999.99)){
              greska=102;
              break;
            }

            String str=ePlu.getAttribute("Vat");
            if(str.equals("")){

               greska=103;
               break;
           }
            // Only the first byte counts, as an ASCII digit minus 48: "7x" gives 7, while "A"
            // gives 17 and fails the range test.
            byte vat=(byte)(str.getBytes()[0]-48);

            if(vat<0||vat>9){
               greska=103;
               break;
            }


            str=ePlu.getAttribute("Dep");

            if(str.equals("")){
               greska=104;
               break;
            }

            byte dep=(byte)(str.getBytes()[0]-48);

            if(dep<0||dep>9){
               greska=104;
               break;
            }


            str=ePlu.getAttribute("Mes");

            if(str.equals("")){

               greska=105;
               break;
            }

            byte mes=(byte)(str.getBytes()[0]-48);

            if(mes<0||mes>9){
               greska=105;
               break;
            }
            art=new Artikal(des,vat,mes,dep,price,(byte)0,0,param);


            // A repeated bar code replaces the earlier article.
            hashArts.put(barCode,art);

       }

        strmb.append(strm);

    return greska;

    }

    public Artikal getArt(String barCode){

           return (Artikal)hashArts.get(barCode);
    }

    public Enumeration getKeys(){

           return hashArts.keys();

    }

    public Hashtable getHash(){

           return hashArts;
    }


    /**
     * E.g. " 00123 " gives "123". Codes longer than 12 characters, non-numeric or not above zero
     * give "", which parseDoc reports as error 100.
     */
    public String checkBarCode(String bar){

      String mybar=bar.trim();
      int barLen=mybar.length();
      long num;
      if(barLen>12)
         return "";


      try{

          num=Long.parseLong(bar.trim());

      }catch(NumberFormatException g){

           return "";
      }

      if(num<=0)
          return "";

      mybar=Long.toString(num);

    return mybar;
    }

}
