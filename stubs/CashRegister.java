// A plain stand-in for the fiscal cash register, a device that is not rebuilt here. It reads the program's
// frames on standard input, answers on standard output and logs on standard error, one line for each frame
// it takes and what it did, and each receipt, report and message. Its state (menu, bill, PLUs, day total)
// is kept in memory. It runs under socat, which gives the program a pseudo-terminal:
//   socat pty,raw,echo=0,link=/tmp/COM1 EXEC:"java -cp target/fiskal-servis.jar CashRegister"
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CashRegister {
    static final int STX = 2, ETX = 3, ACK = 6, NAK = 0x15;
    // the last error a sale of an unknown PLU, or a sale after the payment started, leaves
    static final int ERR_SALE = 11;

    static class Plu {
        byte[] def;   // the 54 bytes [2..55] of the PR payload
        long soldValue, soldQty;
    }

    static class Sale {
        String bar;
        long value, qty;
    }

    private final LinkedHashMap<String, Plu> plus = new LinkedHashMap<String, Plu>();
    private final List<Sale> sales = new ArrayList<Sale>();
    private final StringBuilder payments = new StringBuilder();
    private int menu = 1, lastError = 0, bill = 0, cursor = 0;
    private long paid = 0, dayTotal = 0;
    private final PrintStream out = System.out, log = System.err;

    public static void main(String[] args) throws IOException {
        new CashRegister().run(System.in);
    }

    void run(InputStream in) throws IOException {
        int b;
        while ((b = in.read()) != -1) {
            if (b != STX) continue;   // bytes between frames, such as the host's ACK
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            while ((b = in.read()) != -1 && b != ETX) frame.write(b);
            if (b == -1) return;
            byte[] f = frame.toByteArray();
            if (f.length < 3) { answer(NAK, "short frame"); continue; }
            String payload = new String(f, 0, f.length - 2, StandardCharsets.ISO_8859_1);
            byte[] check = checksum(payload);
            if (check[0] != f[f.length - 2] || check[1] != f[f.length - 1]) {
                answer(NAK, "bad checksum: " + payload);
                continue;
            }
            take(payload);
        }
    }

    static byte[] checksum(String payload) {
        int ck = 0;
        for (byte x : payload.getBytes(StandardCharsets.ISO_8859_1)) ck += x;
        ck = ck ^ 0xff;
        return new byte[] {(byte) ((ck & 0x0f) | 0x30), (byte) (((ck & 0xf0) >> 4) | 0x30)};
    }

    void answer(int b, String what) {
        out.write(b);
        out.flush();
        log.println(what + (b == ACK ? " -> ACK" : " -> NAK"));
    }

    void data(String payload, String what) {
        byte[] p = payload.getBytes(StandardCharsets.ISO_8859_1);
        byte[] c = checksum(payload);
        out.write(STX);
        out.write(p, 0, p.length);
        out.write(c, 0, 2);
        out.write(ETX);
        out.flush();
        log.println(what + " -> " + payload);
    }

    void take(String p) {
        if (p.equals("T")) answer(ACK, "T test");
        else if (p.equals("n")) data(String.format("n0%d0%02d%d%03d%05d", menu, lastError, bill, sales.size(), plus.size()), "n state");
        else if (p.equals("r")) data(String.format("%-16s", String.format("  %02d MENI %d", lastError, menu)), "r display");
        else if (p.startsWith("PR") && p.length() == 56) {
            String bar = p.substring(2, 14);
            Plu plu = plus.get(bar);
            if (plu == null) plus.put(bar, plu = new Plu());
            plu.def = p.substring(2, 56).getBytes(StandardCharsets.ISO_8859_1);
            answer(ACK, "PR stored PLU " + bar + " '" + p.substring(16, 44).trim() + "' price " + p.substring(44, 52));
        }
        else if (p.startsWith("PD") && p.length() == 14) {
            String bar = p.substring(2);
            answer(plus.remove(bar) != null ? ACK : NAK, "PD delete PLU " + bar);
        }
        else if (p.equals("PTFIRST") || p.equals("PTNEXT")) {
            cursor = p.equals("PTFIRST") ? 0 : cursor + 1;
            if (cursor >= plus.size()) { answer(NAK, p + " past the last PLU"); return; }
            Plu plu = new ArrayList<Plu>(plus.values()).get(cursor);
            data(new String(plu.def, StandardCharsets.ISO_8859_1) + String.format("%011d%09d", plu.soldValue, plu.soldQty), p);
        }
        else if (p.equals("PE")) {
            for (Plu plu : plus.values()) plu.soldQty = plu.soldValue = 0;
            answer(ACK, "PE sold quantities reset");
        }
        else if (p.startsWith("PS10") && p.length() == 51) sell(p.substring(4, 16), Long.parseLong(p.substring(34, 43)));
        else if (p.length() == 14 && "gfh".indexOf(p.charAt(0)) >= 0 && p.startsWith("10", 1)) {
            pay("gfh".indexOf(p.charAt(0)), Long.parseLong(p.substring(3)));
        }
        else if (p.equals("x")) {
            if (bill != 0) { answer(NAK, "x daily report refused: a bill is open"); return; }
            log.println("DAILY REPORT: total " + money(dayTotal));
            dayTotal = 0;
            answer(ACK, "x daily report");
        }
        else if (p.startsWith("k") && p.length() == 97) {
            log.println("MESSAGE: [" + p.substring(1, 33) + "][" + p.substring(33, 65) + "][" + p.substring(65) + "]");
            answer(ACK, "k message");
        }
        else if (p.equals("C")) answer(ACK, "C");
        else if (p.startsWith("m01") && p.length() == 5) key(p.substring(3));
        else answer(NAK, "unknown " + p);
    }

    void sell(String bar, long qty) {
        Plu plu = plus.get(bar);
        if (plu == null || bill == 2) {
            lastError = ERR_SALE;
            answer(NAK, "PS sale of " + bar + " refused, error " + ERR_SALE);
            return;
        }
        Sale s = new Sale();
        s.bar = bar;
        s.qty = qty;
        s.value = Math.round(Long.parseLong(new String(plu.def, 42, 8, StandardCharsets.ISO_8859_1)) * qty / 1000.0);
        sales.add(s);
        bill = 1;
        lastError = 0;
        answer(ACK, "PS sale " + bar + " x " + qty / 1000.0 + " = " + money(s.value));
    }

    void pay(int type, long amount) {
        if (bill == 0) { answer(NAK, "payment refused: no bill open"); return; }
        long total = 0;
        for (Sale s : sales) total += s.value;
        if (amount == 0) amount = Math.max(total - paid, 0);
        paid += amount;
        payments.append("  ").append(new String[] {"cash", "cheque", "card"}[type]).append(' ').append(money(amount));
        if (paid < total) {
            bill = 2;
            answer(ACK, "payment " + money(amount));
            return;
        }
        StringBuilder r = new StringBuilder("RECEIPT:");
        for (Sale s : sales) {
            Plu plu = plus.get(s.bar);
            String desc = plu == null ? s.bar : new String(plu.def, 14, 28, StandardCharsets.ISO_8859_1).trim();
            r.append(" ").append(desc).append(" x ").append(s.qty / 1000.0).append(" = ").append(money(s.value)).append(';');
            if (plu != null) {
                plu.soldQty += s.qty;
                plu.soldValue += s.value;
            }
        }
        log.println(r + " TOTAL " + money(total) + " PAID" + payments + " CHANGE " + money(paid - total));
        dayTotal += total;
        sales.clear();
        payments.setLength(0);
        paid = 0;
        bill = 0;
        answer(ACK, "payment " + money(amount) + ", bill closed");
    }

    void key(String code) {
        if (code.equals("8D")) menu = menu == 1 ? 2 : menu == 2 ? 3 : menu == 3 ? 5 : menu == 5 ? 6 : 1;
        else if (code.equals("90") && bill == 1 && !sales.isEmpty()) sales.remove(sales.size() - 1);
        else if (code.equals("87") && bill == 1 && sales.isEmpty()) bill = 0;
        answer(ACK, "key " + code + ": menu " + menu + ", bill " + bill + ", sales " + sales.size());
    }

    static String money(long para) {
        return String.format("%d.%02d", para / 100, para % 100);
    }
}
