/*
 * Holds one article: a description, VAT, measure and department codes, a price and an amount, plus
 * a sent flag. A flag read from Parametars at construction decides whether the description is
 * stored as given or rewritten byte by byte through getCiric. toXML always passes the stored text
 * through getLatin when it writes the opening Plu tag, whose attributes mirror the fields.
 * getPriceStr renders the price as a whole number of hundredths, and setPoslat marks the article
 * as sent.
 */
import java.io.IOException;

public class Artikal {

    /**
     * Set once in the constructor and already converted when cirilic is true; getDesc returns that
     * stored form, not the text passed in.
     */
    private String desc;                      
    private byte vat;                   
    private byte mes;                   
    private byte dep;
    private double price;
    /**
     * Starts false; setPoslat is its only writer, and nothing in this class sets it back.
     */
    private boolean poslat;
    /**
     * Copied once from Parametars in the constructor; it only decides how desc is stored.
     */
    private boolean cirilic;
    private byte one;
    private byte type;
    /**
     * Written only by the constructor and read only by toXML, which emits it as the amount
     * attribute.
     */
    private double amount;


    /**
     * prt must not be null, because its flag is read before any field is stored. No argument is
     * range-checked here, so any byte code or price is kept as given.
     */
    public Artikal(String eDesc,
			  byte eVat,
			  byte eMes,
			  byte eDep,
			  double ePrice,
			  byte one,
			  double amnt,
			  Parametars prt){


		  cirilic=prt.getCirilic();
          // Conversion happens only here, once. With the flag off the raw text is stored, yet
          // toXML still filters it through getLatin.
          if(cirilic)
		     desc=convertCirilic(eDesc);
          else
             desc=eDesc;
          amount=amnt;
          vat=eVat;
          mes=eMes;
          dep=eDep;
          price=ePrice;
          poslat=false;
		  this.one=one;
	}

    public String getDesc(){

      return desc;
    }

    protected Artikal getArtikal(){

           return this;
    }

    public byte getVat(){
           return vat;
    }

    public byte getMes(){
           return mes;
    }
    public byte getDep(){
           return dep;
    }
    public double getPrice(){
         return price;
    }

    public boolean isSent(){

          return poslat;
    }

    public void setPoslat(){

          poslat=true;
    }

    /**
     * Scales to thousandths, divides by ten and rounds, giving hundredths with no decimal point;
     * e.g. 3.456 becomes 3456, then 345.6, then "346", and 12.5 gives "1250".
     */
    public String getPriceStr(){

	      double cena=price*1000;
          long cenad=Math.round(cena/10.0);

		  return String.valueOf(cenad);
	}

    protected void finalize()
                              throws Throwable{

      super.finalize();

    }

   /**
    * getBytes and new String both use the platform default charset, so the result depends on it;
    * each byte is mapped on its own, and bytes that getCiric pushes above 127 decode to whatever
    * that charset assigns them.
    */
   protected String convertCirilic(String str){

         byte[] entry=str.getBytes();

         int duzina=entry.length;
         for(int i=0;i<duzina;i++)
            entry[i]=getCiric(entry[i]);

    return new String(entry);
   }

    /**
     * Java bytes are signed, so only values 0 to 127 can match a case. Quote and apostrophe become
     * spaces, digits pass through, 64 to 126 except 95 go through the table, and everything else,
     * including 95 and every negative byte, is returned unchanged.
     */
    protected byte getCiric(byte entry){


          // 34 and 39 are the ASCII double quote and apostrophe; blanking them keeps both out of
          // the stored text.
          if(entry==34)
             return (byte)' ';
          if(entry==39)
             return (byte)' ';
          // Digits 48 to 57 are returned before the switch, so they are never remapped.
          if((entry>=48)&&(entry<=57))
             return entry;

          switch(entry){

                case 64:
                     // A value above 127 wraps when cast to byte, so 182 is held as 182 - 256 =
                     // -74.
                     return (byte)182;
                case 65:
                     return (byte)176;
                case 66:
                     return (byte)177;
                case 67:
                     return (byte)198;
                case 68:
                     return (byte)180;
                case 69:
                     return (byte)181;
                case 70:
                     return (byte)196;
                case 71:
                     return (byte)179;
                case 72:
                     return (byte)197;
                case 73:
                     return (byte)184;
                case 74:
                     return (byte)168;
                case 75:
                     return (byte)186;
                case 76:
                     return (byte)187;
                case 77:
                     return (byte)188;
                case 78:
                     return (byte)189;
                case 79:
                     return (byte)190;
                case 80:
                     return (byte)191;
                case 81:
                     return (byte)169;
                case 82:
                     return (byte)192;
                case 83:
                     return (byte)193;
                case 84:
                     return (byte)194;
                case 85:
                     return (byte)195;
                case 86:
                     return (byte)178;
                case 87:
                     return (byte)170;
                case 88:
                // 88 and 89 fall through to one output, as do 120 and 121 below, so getLatin can
                // give back only the first of each pair.
                case 89:
                     return (byte)175;
                case 90:
                     return (byte)183;
                case 91:
                     return (byte)200;
                case 92:
                     return (byte)162;
                case 93:
                     return (byte)171;
                case 94:
                     return (byte)199;
                case 96:
                     return (byte)214;
                case 97:
                     return (byte)208;
                case 98:
                     return (byte)209;
                case 99:
                     return (byte)230;
                case 100:
                     return (byte)212;
                case 101:
                     return (byte)213;
                case 102:
                     return (byte)228;
                case 103:
                     return (byte)211;
                case 104:
                     return (byte)229;
                case 105:
                     return (byte)216;
                case 106:
                     return (byte)248;
                case 107:
                     return (byte)218;
                case 108:
                     return (byte)219;
                case 109:
                     return (byte)220;
                case 110:
                     return (byte)221;
                case 111:
                     return (byte)222;
                case 112:
                     return (byte)223;
                case 113:
                     return (byte)249;
                case 114:
                     return (byte)224;
                case 115:
                     return (byte)225;
                case 116:
                     return (byte)226;
                case 117:
                     return (byte)227;
                case 118:
                     return (byte)210;
                case 119:
                     return (byte)250;
                case 120:
                case 121:
                     return (byte)255;
                case 122:
                     return (byte)215;
                case 123:
                     return (byte)232;
                case 124:
                     return (byte)242;
                case 125:
                     return (byte)251;
                case 126:
                     return (byte)231;

                // Reached for 95, for values below 64 other than the checks above, and for every
                // negative byte.
                default:
                     return entry;

          }


   }

   /**
    * Writes only the opening Plu tag and its attributes.
    */
   public void toXML(XmlWriter writer) throws IOException {


       // Values are concatenated without escaping; getLatin blanks quote, apostrophe, ampersand
       // and less-than in desc, so none of them can appear inside the single-quoted Des value.
       writer.write("<Plu Des='" + reConvertCirilic(desc)+"'");
	   // Uses Double's default text, so 12.5 gives "12.5" and 3 gives "3.0", unlike the hundredths
	   // form of getPriceStr.
	   writer.write(" Price='" + String.valueOf(price)+"'");
	   writer.write(" Vat='" + String.valueOf(vat)+"'");
	   writer.write(" Dep='" + String.valueOf(dep)+"'");
	   writer.write(" Mes='" + String.valueOf(mes)+"'");
	   // The tag ends with '>' and is left open; no closing element is written here.
	   writer.write(" amount='" + String.valueOf(amount)+"'>");
   }


   /**
    * Maps char by char through getLatin, so the output has exactly the input's length; an empty
    * desc gives an empty string.
    */
   protected String reConvertCirilic(String str){


       StringBuffer strin=new StringBuffer(str);
       StringBuffer strout=new StringBuffer();

       int duzina=strin.length();
       char c;
       for(int i=0;i<duzina;i++){
       c=getLatin(strin.charAt(i));
          strout.append(c);

       }
       return strout.toString();
   }


    /**
     * First blanks quote, apostrophe, backtick, ampersand and less-than, then passes any other
     * char below '{' unchanged. Chars from '{' upward go to the switch, so '{', '|', '}' and '~'
     * themselves, which have no case, come out as spaces.
     */
    protected char getLatin(char entry){


          if(entry=='\"')
             return ' ';
          if(entry=='\'')
             return ' ';
          if(entry=='`')
             return ' ';
          if(entry=='&')
             return ' ';
          if(entry=='<')
             return ' ';
          if(entry<'{')
             return entry;

          switch(entry){


                // Each case undoes the matching getCiric entry, so a char with one of these values
                // returns the ASCII character getCiric took in; 0xAF and 'ÿ' give back X and x for
                // the paired inputs.
                case '\u00B6':
                     return '@';
                case '\u00B0':
                     return 'A';
                case '\u00B1':
                     return 'B';
                case '\u00C6':
                     return 'C';
                case '\u00B4':
                     return 'D';
                case '\u00B5':
                     return 'E';
                case '\u00C4':
                     return 'F';
                case '\u00B3':
                     return 'G';
                case '\u00C5':
                     return 'H';
                case '\u00B8':
                     return 'I';
                case '\u00A8':
                     return 'J';
                case '\u00BA':
                     return 'K';
                case '\u00BB':
                     return 'L';
                case '\u00BC':
                     return 'M';
                case '\u00BD':
                     return 'N';
                case '\u00BE':
                     return 'O';
                case '\u00BF':
                     return 'P';
                case '\u00A9':
                     return 'Q';
                case '\u00AA':
                     return 'W';
                case '\u00C0':
                     return 'R';
                case '\u00C1':
                     return 'S';
                case '\u00C2':
                     return 'T';
                case '\u00C3':
                     return 'U';
                case '\u00B2':
                     return 'V';
                case '\u00AF':
                     return 'X';
                case '\u00B7':
                     return 'Z';
                case '\u00C8':
                     return '[';
                case '\u00A2':
                     return '\\';
                case '\u00AB':
                     return ']';
                case '\u00C7':
                     return '^';
                case '\u00E6':
                     return 'c';
                case 'Ö':
                     return '`';
                case 'Ð':
                     return 'a';
                case 'Ñ':
                     return 'b';
                case 'Ò':
                     return 'v';
                case 'Ó':
                     return 'g';
                case 'Ô':
                     return 'd';
                case 'ÿ':
                     return 'x';
                case 'Õ':
                     return 'e';
                case '\u00E4':
                     return 'f';
                case '\u00D8':
                     return 'i';
                case 'Ú':
                     return 'k';
                case 'Û':
                     return 'l';
                case 'Ü':
                     return 'm';
                case 'Ý':
                     return 'n';
                case 'Þ':
                     return 'o';
                case 'ß':
                     return 'p';
                case 'ù':
                     return 'q';
                case 'à':
                     return 'r';
                case 'á':
                     return 's';
                case 'â':
                     return 't';
                case 'ã':
                     return 'u';
                case 'ú':
                     return 'w';
                case '×':
                     return 'z';
                case 'ø':
                     return 'j';
                case 'å':
                     return 'h';
                case 'è':
                     return '{';
                case 'û':
                     return '}';
                case 'ò':
                     return '|';
                case '\u00E7':
                     return '~';

                // Any char from '{' upward without a case becomes a space.
                default:
                     return ' ';

                }

   }


}
