/**
 * Extends Artikal with a bar code, a sold quantity and a sold value, all fixed at construction.
 * The kolic argument goes both to the parent, where toXML emits it as amount, and to kolSold, so
 * both report the same number.
 */
public class ArtikalRead extends Artikal{

private String barC;
private double kolSold;
private double valueSold;
private Parametars param;

    public ArtikalRead(String bar,
                       String eDesc,
			           byte eVat,
			           byte eMes,
			           byte eDep,
			           double ePrice,
                       byte one,
                       double kolic,
                       double valueKol,
			           Parametars param){

        super(eDesc,eVat,eMes,eDep,ePrice,one,kolic,param);

        this.param=param;
        barC=bar;
        kolSold=kolic;
        valueSold=valueKol;
    }

    public String getBarCode(){

           return barC;
    }

    public double getSoldAmount(){

           return kolSold;
    }

    public double getSoldFinans(){

           return valueSold;
    }

}
