/**
 * Pairs an Artikal with a bar code and a float quantity; getPrice turns the article's price into
 * hundredths rounded to a whole-number string, the same formula as Artikal.getPriceStr.
 */
public class ArtikalRacun{


Artikal art;
float kolic;
String barCode;
double cenaNew;

    public ArtikalRacun(String barC,Artikal artE,float kol){

         art=artE;
         kolic=kol;
         barCode=barC;

    }

    public Artikal getArt(){

           return art;
    }

    public String getBarCode(){

           return barCode;
    }

    public float getKol(){

           return kolic;
    }

    public String getPrice(){

	      double cena=art.getPrice()*1000;
          long cenad=Math.round(cena/10.0);

		  return String.valueOf(cenad);
	}

    public String getKolStr(){
           return String.valueOf(kolic);
    }

}
