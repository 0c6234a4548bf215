/*
 * Runs the service's command protocol end to end, the way a point-of-sale program would. Each test
 * writes input XML files, passes a command through MainIn.dat and checks the numeric code in
 * MainOut.dat, plus what the CashRegister process logged to register.log. The register and the
 * service start once, in start(), and their state carries over from one test to the next. Because
 * of that, the tests rely on running in name order: t05, for example, expects the 2.0 sold that
 * t04 left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Drives the service as a point-of-sale program does: a command into MainIn.dat, the code from MainOut.dat.
 * The register's stand-in runs under socat on a pseudo-terminal below target/; the program is started once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FiskalServisTest {
    /**
     * This is the parent of the working directory, so the tests must run in a folder directly
     * below target for classes, register.log and the COM1 link to be found.
     */
    static final File TARGET = new File(System.getProperty("user.dir")).getAbsoluteFile().getParentFile();
    static final File LOG = new File(TARGET, "register.log");
    static final String CLASSES = new File(TARGET, "classes").getPath();
    static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();
    /**
     * The articles are listed out of barcode order (789, 123, 456), yet the reads in t02 and t04
     * expect them back in ascending order. The prices mix the forms 350, 45.50 and 99.99.
     */
    static final String ARTIKLI = "<Artikli>\n"
            + "<Plu Des=\"Sir\" Price=\"350\" Vat=\"2\" Dep=\"1\" Mes=\"0\">789</Plu>\n"
            + "<Plu Des=\"Hleb beli\" Price=\"45.50\" Vat=\"1\" Dep=\"1\" Mes=\"0\">123</Plu>\n"
            + "<Plu Des=\"Mleko\" Price=\"99.99\" Vat=\"1\" Dep=\"2\" Mes=\"1\">456</Plu>\n</Artikli>";
    static Process socat;

    @BeforeClass
    public static void start() throws Exception {
        // The old link is deleted so that the wait below only ends once socat has made a new one.
        File link = new File(TARGET, "COM1");
        link.delete();
        // The register runs with ISO-8859-1 as its default encoding, and its standard error goes
        // to LOG. logged() later reads the frame and receipt lines from there.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link,
                "EXEC:" + JAVA + " -Dfile.encoding=ISO-8859-1 -cp " + CLASSES + " CashRegister")
                .redirectError(LOG).start();
        // Waits at most 100 × 50 ms = 5 s for the pseudo-terminal link to appear.
        for (int i = 0; i < 100 && !link.exists(); i++) Thread.sleep(50);
        // The service's port 1 is the socat link. Port 2 points to a file that does not exist, so
        // opening it fails; t01 expects -3 for that.
        System.setProperty("javax.comm.COM1", link.getPath());
        System.setProperty("javax.comm.COM2", new File(TARGET, "none").getPath());
        // The service runs inside this JVM and uses the working directory, which is where cmd()
        // and bill() write their files.
        MainClass.main(new String[0]);
    }

    @AfterClass
    public static void stop() {
        // The register's JVM is a child of socat, so it is ended as well as socat itself.
        socat.descendants().forEach(ProcessHandle::destroy);
        socat.destroy();
    }

    static void write(String name, String text) throws IOException {
        // Files are written as ISO-8859-1, one byte per character, which is the same encoding the
        // register logs in.
        Files.write(new File(name).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    static String read(File f) throws IOException {
        // Decoding as ISO-8859-1 keeps one character per byte. This is why logged() can use a byte
        // length as a string index.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
    }

    /** Writes the command into MainIn.dat at once and waits (bounded) for the code in MainOut.dat. */
    static int cmd(String command) throws Exception {
        File out = new File("MainOut.dat");
        // The answer file is emptied first, so the wait below only stops on a new code.
        write("MainOut.dat", "");
        Thread.sleep(5);
        write("MainIn.tmp", command);
        // The command is written under another name and then renamed atomically, so the service
        // never reads a partly written MainIn.dat.
        Files.move(new File("MainIn.tmp").toPath(), new File("MainIn.dat").toPath(), StandardCopyOption.ATOMIC_MOVE);
        // Waits up to 600 × 50 ms = 30 s for a code. If none comes, parseInt of an empty string
        // throws and the test fails.
        for (int i = 0; i < 600 && out.length() == 0; i++) Thread.sleep(50);
        return Integer.parseInt(read(out).trim());
    }

    /** Runs the command and returns what the register logged meanwhile. */
    static String logged(String command, int code) throws Exception {
        // The log is only appended to, so its length before the command marks where this command's
        // lines begin.
        long from = LOG.length();
        assertEquals(command, code, cmd(command));
        return read(LOG).substring((int) from);
    }

    /** Reads the register's PLUs with r: barcode, description and amount sold of each, in order. */
    static String plus() throws Exception {
        assertEquals(0, cmd("r"));
        StringBuilder sb = new StringBuilder();
        // Descriptions come back padded with spaces, and the lazy group plus " *" drops them. For
        // example, <Plu Des='Hleb beli   ' … amount='2.0'>000000000123</Plu> gives "000000000123
        // Hleb beli 2.0;". With no PLUs the result is "".
        Matcher m = Pattern.compile("<Plu Des='(.*?) *'.*? amount='(.*?)'>(\\d+)</Plu>").matcher(read(new File("ArtikliRead.xml")));
        while (m.find()) sb.append(m.group(3)).append(' ').append(m.group(1)).append(' ').append(m.group(2)).append(';');
        return sb.toString();
    }

    /** The register holds exactly the three articles of ARTIKLI, none of them sold. */
    static void load() throws Exception {
        write("Artikli.xml", ARTIKLI);
        // Command 7 empties the register (t13 shows this), 1 loads Artikli.xml and 8 sends it.
        assertEquals(0, cmd("7"));
        assertEquals(0, cmd("1"));
        assertEquals(0, cmd("8"));
    }

    static void bill(String items, String payments) throws IOException {
        write("ArtRacun.xml", "<Racun>" + items + "</Racun>");
        write("Placanja.xml", "<Placanja>" + payments + "</Placanja>");
    }

    @Test
    public void t00_unknownCommandAndNothingLoaded() throws Exception {
        // Both an unknown command and a send with nothing loaded give -25. ready() also relies on
        // -25 as its sign of life.
        assertEquals(-25, cmd("x"));
        assertEquals(-25, cmd("8"));
    }

    @Test
    public void t01_connection() throws Exception {
        assertEquals(0, cmd("0 1 1"));
        // Codes checked: port 5 gives -35, a missing argument gives -38, and port 2 gives -3. The
        // test ends on "0 1 2", the setting the later tests run with until t20 sends "0 0".
        assertEquals(-35, cmd("0 5 1"));
        assertEquals(-38, cmd("0 1"));
        assertEquals(-3, cmd("0 2 1"));
        assertEquals(0, cmd("0 1 2"));
    }

    @Test
    public void t02_loadSendAndReadInCyrillic() throws Exception {
        write("Artikli.xml", ARTIKLI);
        assertEquals(0, cmd("7"));
        assertEquals(0, cmd("1"));
        String log = logged("8", 0);
        // With the setting from t01, the register is sent the description of 123 as these bytes
        // rather than the plain "Hleb beli" that t20 sees.
        assertTrue(log, log.contains("PLU 000000000123 '\u00C5\u00DB\u00D5\u00D1 \u00D1\u00D5\u00DB\u00D8'"));
        // Sending again without a new load gives -36.
        assertEquals(-36, cmd("8"));
        assertEquals("000000000123 Hleb beli 0.0;000000000456 Mleko 0.0;000000000789 Sir 0.0;", plus());
        // Loading and sending one new article adds it; the earlier three stay, which is why only
        // contains() is checked.
        write("Artikli.xml", "<A><Plu Des=\"Wok\" Price=\"8.03\" Vat=\"1\" Dep=\"1\" Mes=\"0\">5</Plu></A>");
        assertEquals(0, cmd("1"));
        assertEquals(0, cmd("8"));
        assertTrue(plus().contains("000000000005 Wok 0.0;"));
        assertTrue(read(new File("ArtikliRead.xml")).contains("Price='8.03'"));
    }

    @Test
    public void t03_articleChecks() throws Exception {
        // The codes are, in order: 100 for a barcode with a non-digit, 101 for a 29-character
        // description, 102 for a zero price, 103 for a missing Vat, 104 for a non-numeric Dep and
        // 105 for a missing Mes.
        String[][] cases = {
            {"100", "Des=\"A\" Price=\"1\" Vat=\"1\" Dep=\"1\" Mes=\"0\">12a"},
            {"101", "Des=\"" + "A".repeat(29) + "\" Price=\"1\" Vat=\"1\" Dep=\"1\" Mes=\"0\">77"},
            {"102", "Des=\"A\" Price=\"0\" Vat=\"1\" Dep=\"1\" Mes=\"0\">77"},
            {"103", "Des=\"A\" Price=\"1\" Dep=\"1\" Mes=\"0\">77"},
            {"104", "Des=\"A\" Price=\"1\" Vat=\"1\" Dep=\"x\" Mes=\"0\">77"},
            {"105", "Des=\"A\" Price=\"1\" Vat=\"1\" Dep=\"1\">77"}};
        for (String[] c : cases) {
            // A valid article comes first, so the code must come from the second, invalid one.
            write("Artikli.xml", "<A><Plu Des=\"B\" Price=\"2\" Vat=\"1\" Dep=\"1\" Mes=\"0\">5</Plu><Plu " + c[1] + "</Plu></A>");
            assertEquals(c[1], Integer.parseInt(c[0]), cmd("1"));
            // Greska.dat names the failing barcode, for example "Kod : 12a" in the first case.
            assertEquals("Kod : " + c[1].substring(c[1].indexOf('>') + 1), read(new File("Greska.dat")));
        }
        write("Artikli.xml", "not xml");
        assertEquals(-27, cmd("1"));
        new File("Artikli.xml").delete();
        assertEquals(-26, cmd("1"));
    }

    @Test
    public void t04_billPaysInAscendingOrder() throws Exception {
        load();
        bill("<Plu kol=\"2\">123</Plu>", "<Vrsta kol=\"100.00\">3</Vrsta><Vrsta kol=\"50\">1</Vrsta>");
        String log = logged("2", 0);
        // The payments are given as type 3, then type 1, but are sent as type 1 (cash) first. The
        // total is 2 × 45.50 = 91.00, and the change is 150.00 − 91.00 = 59.00.
        assertTrue(log, log.contains("TOTAL 91.00 PAID  cash 50.00  card 100.00 CHANGE 59.00"));
        assertEquals("000000000123 Hleb beli 2.0;000000000456 Mleko 0.0;000000000789 Sir 0.0;", plus());
        write("Artikli.xml", "<A><Plu Des=\"Mleko\" Price=\"8.03\" Vat=\"1\" Dep=\"2\" Mes=\"1\">456</Plu></A>");
        assertEquals(0, cmd("1"));
        bill("<Plu kol=\"1.004\">456</Plu>", "<Vrsta kol=\"1.05\">3</Vrsta>");
        log = logged("2", 0);
        // 8.03 × 1.004 = 8.06212, logged as 8.06. Card pays 1.05 and the remaining 7.01 goes in as
        // cash, so no change is due.
        assertTrue(log, log.contains(" x 1.004 = 8.06; TOTAL 8.06 PAID  card 1.05  cash 7.01 CHANGE 0.00"));
    }

    @Test
    public void t05_resetSold() throws Exception {
        assertTrue(plus().contains("Hleb beli 2.0"));
        assertEquals(0, cmd("p"));
        assertEquals("000000000123 Hleb beli 0.0;000000000456 Mleko 0.0;000000000789 Sir 0.0;", plus());
    }

    @Test
    public void t06_billFileChecks() throws Exception {
        String plu = "<Plu kol=\"1\">123</Plu>", pay = "<Vrsta kol=\"1\">1</Vrsta>";
        Object[][] cases = {
            {-29, "", pay}, {-30, plu.repeat(89), pay}, {100, "<Plu kol=\"1\">x</Plu>", pay},
            {106, "<Plu kol=\"0\">123</Plu>", pay}, {106, "<Plu kol=\"1.0000\">123</Plu>", pay},
            {-31, plu, pay.repeat(11)}, {-33, plu, "<Vrsta kol=\"1\">4</Vrsta>"}, {-34, plu, "<Vrsta kol=\"x\">1</Vrsta>"}};
        for (Object[] c : cases) {
            bill((String) c[1], (String) c[2]);
            assertEquals(c[1] + " " + c[2], c[0], cmd("2"));
        }
    }

    @Test
    public void t07_dailyReport() throws Exception {
        assertTrue(logged("3", 0).contains("DAILY REPORT"));
    }

    @Test
    public void t08_currentStateReport() throws Exception {
        assertTrue(logged("4", 0).contains("key 97"));
    }

    @Test
    public void t09_periodicReport() throws Exception {
        // Dates are ddmmyy: an invalid day (41) gives -41, and a start after the end gives -42.
        assertEquals(0, cmd("d 010126 311226"));
        assertEquals(-41, cmd("d 410126 311226"));
        assertEquals(-42, cmd("d 020126 010126"));
    }

    @Test
    public void t10_finishOpenBill() throws Exception {
        bill("<Plu kol=\"1\">123</Plu><Plu kol=\"1\">999</Plu>", "");
        // The register refuses the unknown 999 with error 11, which the service returns. Item 123
        // is left on an open bill.
        assertEquals(11, cmd("2"));
        assertEquals(1, cmd("0 1 1"));
        // The daily report is refused with -22 while the bill is open.
        assertEquals(-22, cmd("3"));
        assertTrue(logged("5", 0).contains("TOTAL 45.50 PAID  cash 45.50"));
        // Command 5 again, with no bill left open, gives 1.
        assertEquals(1, cmd("5"));
    }

    @Test
    public void t11_stornoOpenBill() throws Exception {
        bill("<Plu kol=\"1\">123</Plu><Plu kol=\"1\">456</Plu><Plu kol=\"1\">999</Plu>", "");
        assertEquals(11, cmd("2"));
        String log = logged("6", 0);
        assertFalse(log, log.contains("RECEIPT"));
        assertEquals(-37, cmd("6"));
    }

    @Test
    public void t12_stornoAfterPaymentStarted() throws Exception {
        bill("<Plu kol=\"1\">123</Plu><Plu kol=\"1\">999</Plu>", "");
        assertEquals(11, cmd("2"));
        GeneratorClick gcl = new GeneratorClick(new Parametars());
        // The test opens port 1 itself and sends the register a card payment of 1000 para (10.00),
        // outside the service's files. Since 10.00 is less than the 45.50 due, the payment is left
        // started.
        assertEquals(0, gcl.openPort(1, 9600));
        assertEquals(0, gcl.sendItem("h1000000001000".getBytes(), 14));
        gcl.closePort();
        // Once payment has started, the register refuses further sales, and the service answers 2.
        assertEquals(2, cmd("2"));
        // A storno after payment has started is refused with -23. Finishing then pays the
        // remaining 45.50 − 10.00 = 35.50 in cash.
        assertEquals(-23, cmd("6"));
        assertTrue(logged("5", 0).contains("PAID  card 10.00  cash 35.50"));
    }

    @Test
    public void t13_deleteAll() throws Exception {
        load();
        assertEquals(3, plus().split(";").length);
        assertEquals(0, cmd("7"));
        assertEquals("", plus());
    }

    @Test
    public void t20_plainDescriptions() throws Exception {
        assertEquals(0, cmd("0 0"));
        write("Artikli.xml", ARTIKLI);
        assertEquals(0, cmd("1"));
        assertTrue(logged("8", 0).contains("PLU 000000000123 'Hleb beli'"));
    }

    /** Waits until the service started in the folder answers a command. */
    static void ready(File dir) throws Exception {
        File out = new File(dir, "MainOut.dat");
        out.delete();
        // Sends "x" every 250 ms, up to 40 times (10 s), until the answer is -25. It returns
        // without failing on timeout, so the assertion that follows catches that case.
        for (int i = 0; i < 40 && !(out.exists() && read(out).trim().equals("-25")); i++) {
            Files.write(new File(dir, "MainIn.dat").toPath(), "x".getBytes());
            Thread.sleep(250);
        }
    }

    @Test
    public void t30_startStopsTheRunningInstanceAndExit() throws Exception {
        File dir = new File("instances");
        dir.mkdirs();
        ProcessBuilder service = new ProcessBuilder(JAVA, "-cp", CLASSES, "MainClass").directory(dir);
        Process first = service.start();
        ready(dir);
        // Starting a second service in the same folder must make the first one exit.
        Process second = service.start();
        assertTrue(first.waitFor(10, TimeUnit.SECONDS));
        ready(dir);
        assertTrue(second.isAlive());
        // Command 9 ends the service with exit code 0.
        Files.write(new File(dir, "MainIn.dat").toPath(), "9".getBytes());
        assertTrue(second.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, second.exitValue());
    }
}
