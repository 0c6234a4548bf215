/*
 * Builds one bill from two XML files: ArtRacun.xml holds Plu elements whose text is a bar code and
 * whose kol attribute is a quantity, and Placanja.xml holds Vrsta elements whose text is a payment
 * kind and whose kol attribute is an amount. createRacun fills the item vector with ArtikalRacun
 * entries looked up in the given Artikals, then the payment vector in ascending order of amount,
 * and returns 0 or the first error code it meets. The vectors are not cleared, so each bill needs
 * a new instance.
 */
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Racun  {
private Vector vecArts,  vecPlac;
private Artikals arts;
private File fileA, fileP;
private DocumentBuilder db;
private Document doc ;
private Element el;
private ArtikalRacun artR;

public Racun (DocumentBuilder dbm) {
 db = dbm;
 fileA = new File ("ArtRacun.xml");
 fileP = new File ("Placanja.xml");
 vecArts = new  Vector (10, 2);
 vecPlac = new  Vector (3, 2);
}

public int createRacun (Artikals artsm) {
   arts = artsm;
   // Read failures give -26 and XML errors give -27; the payment file below uses the same codes.
   try {doc = db.parse (fileA);}
   catch (IOException e) {
        return -26;
    }
   catch (SAXException e1) {
        return -27;
    }
   catch (IllegalArgumentException e2) {
        return -27;
   }
   el = doc.getDocumentElement();
   NodeList nodePLU = el.getElementsByTagName ("Plu");               //dobavlja sve PLU tagove
 int len = nodePLU.getLength();
   // A bill needs 1 to 88 items: none gives -29 and more gives -30.
   if (len == 0) return -29;
 if (len > 88) return -30;
 String barCode, kolStr;
 for (int i = 0; i < len; i++) {
         Element ePlu = (Element) nodePLU.item (i);
       try  {
             // A Plu with no child node throws here and gives 100.
             barCode = ePlu.getFirstChild().getNodeValue();
       }
      catch (NullPointerException ex) {
           return 100;
       }
      barCode = checkBarCode(barCode);                               //provera za bar code
      if (barCode.length() == 0) return 100;
      Artikal art = arts.getArt (barCode);
    float kolic;
  try {
           // Quantity text must be 1 to 5 characters and parse to a positive float, e.g. "1.5"
           // passes while "12.345" (6 characters) or "0" gives 106.
           kolStr = ePlu.getAttribute("kol");
           if (kolStr.length() == 0) return 106;
           if (kolStr.length() > 5) return 106;
       kolic = Float.parseFloat(kolStr);
        if (kolic <= 0.0f) return 106;
        }
      catch (NumberFormatException ex) {
              return 106;
        }
             artR = new ArtikalRacun (barCode,  art, kolic);
             vecArts.addElement(artR);
            }
         
    try {doc = db.parse(fileP);}
        catch (IOException e) {
               return -26;
         }
        catch (SAXException e1) {
               return -27;
          }
        catch (IllegalArgumentException e2) {
               return -27;
         }
       el = doc.getDocumentElement();
       NodeList nodePlac = el.getElementsByTagName("Vrsta");
       len = nodePlac.getLength();
       // At most 10 payment elements; having none is allowed.
       if (len  > 10) return -31;
       int vrstaPlac;
       for (int i = 0; i < len; i++) {
            Element ePlac = (Element) nodePlac.item(i);
           try {
                vrstaPlac = Integer.parseInt(ePlac.getFirstChild().getNodeValue());
            }
        catch (NullPointerException ex) {
                  return -33;
            }
           catch  (NumberFormatException ex5) {
               return -33;
            }
       if ((vrstaPlac < PlacanjeStavka.GOTOVINA) || (vrstaPlac > PlacanjeStavka.KARTICA)) {return -33;}
       float kolPlac;
           try {
                  // A missing kol attribute yields an empty string, which parseFloat rejects, so
                  // the result is -34.
                  kolPlac  = Float.parseFloat(ePlac.getAttribute("kol"));
            }
        catch  (NumberFormatException ex5) {
               return -34;
          }
       // Zero amounts are skipped; any other value, negative ones included, is added.
       if (kolPlac == 0) continue;
           PlacanjeStavka plSt = new PlacanjeStavka (vrstaPlac, kolPlac);
          this.addPlacanje(plSt);

       }
     return 0;
  }

public Vector getStavkeRacuna () {
    return vecArts;
    }
public Vector getStavkePlacanja () {
   return vecPlac;
  }

// keeps the payments sorted by ascending value
public void addPlacanje (PlacanjeStavka plst) {
     int size = vecPlac.size();
     if (size == 0) {
           vecPlac.addElement(plst);
           return;
      }

     int i;
     for (i = 0; i < size; i++) {
          // The new payment goes before the first strictly larger amount, so equal amounts keep
          // their arrival order, e.g. adding 20 to [10, 20, 30] places it after the existing 20.
          if (((PlacanjeStavka)vecPlac.elementAt(i)).getVrednost() > plst.getVrednost()) {
            vecPlac.add(i, plst);
             return;
         }
    }
       vecPlac.add(i, plst);
      return;
    }

/**
 * Trims the code, requires at most 12 characters and a positive long, and returns it without
 * leading zeros, e.g. " 000123 " gives "123"; any failure returns an empty string, which
 * createRacun turns into 100.
 */
public String checkBarCode (String bar) {
 String mybar  = bar.trim();
 int barLen = mybar.length();
 if (barLen > 12) return "";
 long num;
 try {num = (Long.parseLong(bar.trim()));}
 catch (NumberFormatException ex) {return  ""; }
 if (num <= 0L) return  "";
 mybar = Long.toString(num);
 return mybar;
};
}
