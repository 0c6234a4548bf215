/**
 * Holds one payment as a kind code (GOTOVINA, CEK or KARTICA, 1 to 3) and a float amount;
 * getStrValue formats the amount with String.valueOf.
 */
public class PlacanjeStavka {
public static final int GOTOVINA = 1;
public static final int CEK = 2;
public static final int KARTICA = 3;
private float vrednost;
private int tip;

public PlacanjeStavka(int tipm, float vredm) {
  tip = tipm;
  vrednost = vredm;
  }
public int getTip() {
  return tip;
  }
public float getVrednost() {
  return vrednost;
  }
public String getStrValue () {
  return String.valueOf(vrednost);
  }
}
