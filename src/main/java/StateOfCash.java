/**
 * Holds one snapshot of register status (last error, menu state, bill byte, transaction count and
 * PLU count) that setStates replaces in one call; isBill returns the raw byte.
 */
public class StateOfCash {
private int lastError = 0;
private int menuState = 0;
private byte bill;
private int numTrans = 0;
private int numPLU = 0;

public StateOfCash () {
 bill = 0;
}
public void setStates (int err, int menu, byte bil, int numTr, int nPLU) {
  lastError = err;
  menuState = menu;
  bill = bil;
  numTrans  = numTr;
  numPLU = nPLU;
}
public int getMenuState () {
return menuState;
}
public byte isBill() {
  return bill;
}
public int getNumOfTrans() {
return numTrans;
}
public int getNumPLU() {
return numPLU;
}
public int getLastError() {
return lastError;
}
}
