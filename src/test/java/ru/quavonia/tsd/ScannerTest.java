/*
 * Exercises the Bluetooth scanner path from end to end. A bonded device is set up on the shadowed
 * adapter and bytes are written to its socket. The app's reading thread puts the code in
 * BTScanner.btscan_barcode, and the open screen takes it and clears that field. Tests wait on that
 * field and on counts of live reader threads, because the reading happens on the app's own threads
 * while the main looper runs only when idle() or waitFor() drives it. Saved scanner settings in
 * optscanner.txt are the MAC followed by the prefix and suffix lengths.
 */
package ru.quavonia.tsd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Bluetooth scanner and the screens that read it. Robolectric's Bluetooth shadows stand in
 * for the device: an adapter with a bonded scanner whose RFCOMM socket is fed the bytes a
 * scanner sends.
 */
public class ScannerTest extends AppTest {
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Thirty-one characters long, which the marks-only list reports as an undefined type with that
     * count.
     */
    private static final String MARK = "010460000000001521ABCDEFGHIJKLM";

    @Test
    public void setupWithBluetoothOffSaysSo() throws Exception {
        // Bluetooth is turned off before the app starts; setup then shows an error and never fills
        // its device list.
        shadowOf(BTScanner.bt_adapt).setEnabled(false);
        actOptionsScanner setup = openSetup(startApp());
        assertEquals("Ошибка приложения:\nБлютуз не включен", toast());
        assertEquals(null, list(setup, R.id.lstDevices).getAdapter());
    }

    @Test
    public void setupLearnsPrefixAndSuffixAndSaves() throws Exception {
        bondScanner();
        actOptionsScanner setup = openSetup(startApp());
        // Each bonded device is listed as its name over its MAC.
        assertEquals("Scanner\n" + MAC, itemText(setup, R.id.lstDevices, 0));

        clickItem(setup, R.id.lstDevices, 0);
        View check = setup.findViewById(R.id.btnCheckConnect);
        // The check button only appears after a delay, so the test polls for it instead of
        // asserting at once.
        waitFor("the check button", () -> check.getVisibility() == View.VISIBLE);
        click(setup, R.id.btnCheckConnect);
        waitFor("the connection", () -> setup.findViewById(R.id.lblHelp).getVisibility() == View.VISIBLE);
        assertEquals(3, BTScanner.btscan_conn_stat);

        // Calibration code: a 13-digit body with three characters before it and one after, so the
        // app learns prefix 3 and suffix 1.
        scan("]E05555500000111X");
        waitFor("the calibration", () -> ShadowToast.showedToast("Настройка сканера прошла успешно"));
        assertEquals(3, BTScanner.btscan_prefix);
        assertEquals(1, BTScanner.btscan_suffix);

        click(setup, R.id.picClose);
        assertTrue(setup.isFinishing());
        assertEquals(MAC + ";3;1", read("optscanner.txt"));
    }

    @Test
    public void setupLeftWithoutConnectionKeepsOldSettings() throws Exception {
        write("optscanner.txt", MAC + ";2;4");
        bondScanner();
        actMain main = startApp();
        waitFor("the saved scanner", () -> main.findViewById(R.id.picScanner).getVisibility() == View.VISIBLE);
        click(main, R.id.picOptions);
        actOptions options = next(actOptions.class);
        // The same check runs twice, first leaving by the close icon and then by Back, each time
        // with only a device picked and no connection checked.
        for (boolean backKey : new boolean[] {false, true}) {
            click(options, R.id.btnBluetooth);
            actOptionsScanner setup = next(actOptionsScanner.class);
            clickItem(setup, R.id.lstDevices, 0);
            if (backKey) back(setup); else click(setup, R.id.picClose);

            // Waiting for the setup thread to end first means that a late write by it would show
            // up in the checks below.
            waitForThreads(actOptionsScanner.BasicThread.class, 0);
            assertEquals(MAC, BTScanner.btscan_mac);
            assertEquals(2, BTScanner.btscan_prefix);
            assertEquals(4, BTScanner.btscan_suffix);
            // Picking a device without a checked connection changes neither the globals nor the
            // file: the MAC, 2 and 4 remain.
            assertEquals(MAC + ";2;4", read("optscanner.txt"));
        }
    }

    @Test
    public void savedScannerIsConnectedAtStartAndCutsPrefixAndSuffix() throws Exception {
        connectedApp(";3;1");
        // With prefix 3 and suffix 1, the three leading characters and the trailing X are cut,
        // leaving 4600000000015.
        scan("]E04600000000015X");
        waitFor("the barcode", () -> "4600000000015".equals(BTScanner.btscan_barcode));
    }

    @Test
    public void scanGoodsCountsAttachesMarksEditsAndDeletes() throws Exception {
        click(connectedApp(";0;0"), R.id.btnScan);
        actScan screen = next(actScan.class);

        scanAndWait("4600000000015");
        // goods_scan.txt keeps one line per barcode with '#' between barcode, price, amount and
        // any marks; a first scan writes amount 1.
        assertEquals("4600000000015#0#1", read("goods_scan.txt"));
        scanAndWait("4600000000015");
        // A repeat scan adds one to the amount, which is written from here on as a decimal.
        assertEquals("4600000000015#0#2.0", read("goods_scan.txt"));
        scanAndWait(MARK);
        // The mark attaches to the barcode scanned just before it and takes back that scan's
        // count, so 2.0 becomes 1.0.
        assertEquals("4600000000015#0#1.0#" + MARK, read("goods_scan.txt"));
        assertEquals("1", ((EditText) screen.findViewById(R.id.txtMarks)).getText().toString());

        scanAndWait(MARK + "2");
        // A second mark without a fresh barcode scan is refused with a toast, and the file is
        // unchanged.
        assertEquals("Сначала нужно отсканировать штрих-код", toast());
        assertEquals("4600000000015#0#1.0#" + MARK, read("goods_scan.txt"));

        // Tapping a row selects it and shows its barcode; Save then writes the typed price and
        // amount into that line.
        clickItem(screen, R.id.lstGoods, 0);
        assertEquals("4600000000015", ((TextView) screen.findViewById(R.id.lblBarcode)).getText().toString());
        ((EditText) screen.findViewById(R.id.txtGoodsPrice)).setText("99");
        ((EditText) screen.findViewById(R.id.txtGoodsAmount)).setText("5");
        click(screen, R.id.picSave);
        assertEquals("4600000000015#99#5#" + MARK, read("goods_scan.txt"));
        // a save after a scan leaves nothing selected: a mark still goes to the barcode scanned last
        scanAndWait("4600000000015");
        click(screen, R.id.picSave);
        scanAndWait(MARK + "2");
        assertEquals("4600000000015#99#5.0#" + MARK + "#" + MARK + "2", read("goods_scan.txt"));

        clickItem(screen, R.id.lstGoods, 0);
        click(screen, R.id.btnMarks);
        // The marks button, once confirmed in its dialog, strips all marks from the selected line
        // and keeps its amount.
        confirmDialog();
        assertEquals("4600000000015#99#5.0", read("goods_scan.txt"));

        clickItem(screen, R.id.lstGoods, 0);
        click(screen, R.id.picDelete);
        assertEquals(0, list(screen, R.id.lstGoods).getCount());
        scanAndWait("4600000000022");
        // After the delete, the file holds only the new barcode, counted from 1 again.
        assertEquals("4600000000022#0#1", read("goods_scan.txt"));
    }

    @Test
    public void scanMarksOnlyListsNewestFirstAndClears() throws Exception {
        actMain main = connectedApp(";0;0");
        click(main, R.id.btnScan2);
        actScan screen = next(actScan.class);

        scanAndWait("46000007");
        scanAndWait(MARK);
        scanAndWait("4600000000015");
        // The file keeps codes in scanning order, one per line, while the list shows them newest
        // first with their scan number.
        assertEquals("46000007\n" + MARK + "\n4600000000015", read("goods_scan_only_marks.txt"));
        assertEquals("4600000000015\n3. Тип: Штрих-код EAN-8/13", itemText(screen, R.id.lstGoods, 0));
        // Both the 8-digit and the 13-digit code get the EAN-8/13 label; the mark gets its
        // character count instead.
        assertEquals(MARK + "\n2. Тип: Неопределён. 31 символов", itemText(screen, R.id.lstGoods, 1));
        assertEquals("46000007\n1. Тип: Штрих-код EAN-8/13", itemText(screen, R.id.lstGoods, 2));

        // turned, the screen reads the scanner with one thread; left with Back, with none
        screen = recreate(screen);
        waitForThreads(actScan.actScanThread.class, 1);
        assertEquals(3, list(screen, R.id.lstGoods).getCount());
        click(screen, R.id.btnMarks);
        confirmDialog();
        assertFalse(file("goods_scan_only_marks.txt").exists());
        // Clearing removes the file and leaves the list with no adapter rather than an empty one.
        assertEquals(null, list(screen, R.id.lstGoods).getAdapter());

        back(screen);
        waitForThreads(actScan.actScanThread.class, 0);
        click(main, R.id.btnScan2);
        next(actScan.class);
    }

    @Test
    public void marksCheckCountsListedAndUnknownTagsOnce() throws Exception {
        write("marks.txt", "TAG-0001\nTAG-0002");
        click(connectedApp(";0;0"), R.id.btnMarkCheck);
        actMarksCheck screen = next(actMarksCheck.class);
        // txtMarksAll shows the number of lines in marks.txt.
        assertEquals("2", text(screen, R.id.txtMarksAll));

        scanAndWait("TAG-0002");
        assertEquals("1", text(screen, R.id.txtMarksOk));
        // A listed tag counts as OK, turns the colour button lime and goes to marks_ok.txt.
        assertEquals(screen.getResources().getColor(R.color.colorLime), buttonColour(screen));
        // a terminal without a usable notification sound checks all the same
        ShadowMediaPlayer.addException(DataSource.toDataSource(screen, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new IOException("no sound"));
        // From here on, preparing the notification sound throws, yet the scan is still counted.
        scanAndWait("TAG-9999");
        assertEquals("1", text(screen, R.id.txtMarksNo));
        assertEquals(screen.getResources().getColor(R.color.colorRed), buttonColour(screen));
        scanAndWait("TAG-0002");
        // A tag already counted changes neither count and resets the button to the primary colour.
        assertEquals(screen.getResources().getColor(R.color.colorPrimary), buttonColour(screen));

        assertEquals("1", text(screen, R.id.txtMarksOk));
        assertEquals("1", text(screen, R.id.txtMarksNo));
        assertEquals("TAG-0002", read("marks_ok.txt"));
        assertEquals("TAG-9999", read("marks_no.txt"));
    }

    @Test
    public void closedMarksCheckTakesNoScans() throws Exception {
        write("marks.txt", "TAG-0001");
        actMain main = connectedApp(";0;0");
        click(main, R.id.btnMarkCheck);
        click(next(actMarksCheck.class), R.id.picClose);
        waitForThreads(actMarksCheck.actScanThread.class, 0);

        // scanRead does not idle the main looper, and no check screen is open, so the code stays
        // unread in btscan_barcode.
        scanRead("TAG-0001");
        idle();
        assertFalse(file("marks_ok.txt").exists());
        assertFalse(file("marks_no.txt").exists());

        click(main, R.id.btnMarkCheck);
        actMarksCheck screen = next(actMarksCheck.class);
        // The reopened screen takes that left-over code, which is why TAG-0001 counts as OK below.
        waitFor("the screen to take the scan", () -> BTScanner.btscan_barcode.isEmpty());
        scanAndWait("TAG-9999");
        assertEquals("1", text(screen, R.id.txtMarksOk));
        assertEquals("1", text(screen, R.id.txtMarksNo));
        assertEquals("TAG-0001", read("marks_ok.txt"));
        assertEquals("TAG-9999", read("marks_no.txt"));

        // turned, the check reads the scanner with one thread; left with Back, with none
        screen = recreate(screen);
        // After a recreate exactly one reader thread is alive, so the old screen's thread has
        // ended.
        waitForThreads(actMarksCheck.actScanThread.class, 1);
        back(screen);
        waitForThreads(actMarksCheck.actScanThread.class, 0);
    }

    private static void bondScanner() {
        BluetoothAdapter adapter = BTScanner.bt_adapt;
        // The device named Scanner is the adapter's only bonded device, so it is row 0 in the
        // setup list.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice scanner = adapter.getRemoteDevice(MAC);
        shadowOf(scanner).setName("Scanner");
        shadowOf(adapter).setBondedDevices(Collections.singleton(scanner));
    }

    /** The main screen with a saved scanner ("mac" + settings), connected. */
    private actMain connectedApp(String settings) throws Exception {
        write("optscanner.txt", MAC + settings);
        bondScanner();
        actMain main = startApp();
        waitFor("the scanner icon", () -> main.findViewById(R.id.picScanner).getVisibility() == View.VISIBLE);
        return main;
    }

    private actOptionsScanner openSetup(actMain main) throws Exception {
        click(main, R.id.picOptions);
        click(next(actOptions.class), R.id.btnBluetooth);
        return next(actOptionsScanner.class);
    }

    /** The scanner sends a code over its RFCOMM socket. */
    private static void scan(String code) throws Exception {
        BluetoothDevice scanner = BTScanner.bt_adapt.getRemoteDevice(MAC);
        shadowOf(scanner.createRfcommSocketToServiceRecord(UUID.randomUUID()))
                .getInputStreamFeeder().write(code.getBytes(StandardCharsets.US_ASCII));
    }

    /** Scans a code and waits until the open screen has taken it. */
    private static void scanAndWait(String code) throws Exception {
        scanRead(code);
        // An empty btscan_barcode means the screen has taken the code.
        waitFor("the screen to take " + code, () -> BTScanner.btscan_barcode.isEmpty());
    }

    /** Scans a code and waits, without running the main looper, until the scanner has read it. */
    private static void scanRead(String code) throws Exception {
        scan(code);
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 s, without running posted work.
        while (!code.equals(BTScanner.btscan_barcode)) {
            assertTrue("timed out waiting for the scan of " + code, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static void confirmDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button confirms the dialog; idle() then runs what it posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(actMarksCheck screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int buttonColour(actMarksCheck screen) {
        // The colour button's background must be a ColorDrawable, or the cast fails.
        return ((ColorDrawable) screen.findViewById(R.id.btnColor).getBackground()).getColor();
    }
}
