/*
 * Robolectric tests that tap the sync picture on the main screen or the documents screen and check
 * both sides of the exchange: files on the terminal through the write, read and file helpers, and
 * files under a temporary folder that FtpStandIn serves as the FTP root. Each test writes
 * optsync.txt and any files to serve before tapping, then sync waits until GlobalPer.sync_status
 * drops to zero. Toasts are checked afterwards, and the server is stopped after every test.
 */
package ru.quavonia.tsd;

import android.widget.Toast;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sync from picSync (main screen and documents menu) against the stand-in FTP server. */
public class SyncTest extends AppTest {
    private static final String VENDOR = "user@vendor.example";

    /**
     * Gives each test a fresh, empty server root, so a file count like the one checked below only
     * sees what this test served or uploaded.
     */
    @Rule
    public TemporaryFolder serverRoot = new TemporaryFolder();
    private FtpStandIn server;

    @After
    public void stopServer() {
        // Tests that expect no connection never start a server, so the field can still be null
        // here.
        if (server != null) server.stop();
    }

    @Test
    public void imWithoutUpcTakesDemoGoodsAndUploadsNothing() throws Exception {
        server = new FtpStandIn(serverRoot.getRoot(), VENDOR, "FTP_PASSWORD");
        serve("goods.txt", "4600000000015;0;Молоко;50;70;12\n");
        write("optsync.txt", "im;;;;");
        write("docs.txt", "1;0;N1");
        write("docsgoods.txt", "1;4600000000015;55;80;3");
        // Holds a stale goods list so the assertion below proves the served list replaced it.
        write("goods.txt", "old");

        sync(startApp(), R.id.picSync);

        assertEquals("4600000000015;0;Молоко;50;70;12\n", read("goods.txt"));
        // each of the two sync threads shows its own message
        assertTrue(shown("Выгрузка документов остановлена"));
        assertTrue(shown("Загружен демо-справочник товаров"));
        // Only the served goods.txt is in the root, so no document was uploaded.
        assertEquals(1, serverRoot.getRoot().list().length);
    }

    @Test
    public void imWithUpcTakesOwnGoodsAndUploadsDocuments() throws Exception {
        server = new FtpStandIn(serverRoot.getRoot(), VENDOR, "FTP_PASSWORD");
        // The server folder is the 32-digit hex MD5 of the code in the second field of
        // optsync.txt.
        String folder = md5("ABC-1");
        serve(folder + "/goods.txt", "4600000000022;0;Хлеб;20;30;5\n");
        write("optsync.txt", "im;ABC-1;;;");
        write("docs.txt", "1;4;N1\n2;4;N2\n10;0;N10\n12;4;N12");
        // Lines are matched to docs.txt by their first field; document 1 of type 4 becomes
        // 4_1.txt, holding its name N1 and then the line without its id, giving
        // "N1\n4600000000015;3".
        write("docsgoods.txt", "1;4600000000015;3\n2;4600000000022;\n10;4600000000015;55;80;3\n12;4600000000039;1");

        sync(startApp(), R.id.picSync);

        assertEquals("4600000000022;0;Хлеб;20;30;5\n", read("goods.txt"));
        assertEquals("N1\n4600000000015;3", served(folder + "/4_1.txt"));
        assertEquals("N2\n4600000000022;", served(folder + "/4_2.txt"));
        assertEquals("N10\n4600000000015;55;80;3", served(folder + "/0_10.txt"));
        assertEquals("N12\n4600000000039;1", served(folder + "/4_12.txt"));
        // Documents are built and uploaded without leaving the local 4_1.txt behind.
        assertFalse(file("4_1.txt").exists());
    }

    @Test
    public void ftpDownloadsMarksAndUploadsScans() throws Exception {
        server = new FtpStandIn(serverRoot.getRoot(), "tsd", "secret");
        serve("in/marks.txt", "MARK-A\nMARK-B");
        write("optsync.txt", "ftp;;localhost/in;tsd;secret");
        write("goods_scan.txt", "4600000000015#0#2");
        write("marks_ok.txt", "MARK-A");
        write("marks_no.txt", "MARK-X");

        sync(startApp(), R.id.picSync);

        assertEquals("MARK-A\nMARK-B", read("marks.txt"));
        // The host part "localhost/in" maps to the "in" folder under the server root.
        String[] uploaded = new File(serverRoot.getRoot(), "in").list();
        for (String name : new String[] {"goods_scan.txt", "marks_ok.txt", "marks_no.txt"}) {
            assertFalse(name + " stays on the terminal", file(name).exists());
            boolean found = false;
            // Uploaded names get 14 digits and an underscore in front, so the match is made by
            // pattern rather than by exact name.
            for (String up : uploaded) found |= up.matches("\\d{14}_" + name);
            assertTrue(name + " is not on the server", found);
        }
    }

    @Test
    public void noServerShowsTheErrorAndEndsTheSync() throws Exception {
        write("optsync.txt", "ftp;;localhost;tsd;secret");
        sync(startApp(), R.id.picSync);
        assertTrue(shown("Connection refused"));
    }

    @Test
    public void wrongLoginStopsTheUpload() throws Exception {
        server = new FtpStandIn(serverRoot.getRoot(), "tsd", "secret");
        write("optsync.txt", "ftp;;localhost;tsd;wrong");
        write("goods_scan.txt", "4600000000015#0#2");
        sync(startApp(), R.id.picSync);
        assertTrue(shown("Ошибка подключения к FTP"));
        // The failed login leaves the scan file on the terminal so it can be sent on a later sync.
        assertTrue(file("goods_scan.txt").exists());
    }

    @Test
    public void documentsMenuSyncTakesGoods() throws Exception {
        server = new FtpStandIn(serverRoot.getRoot(), VENDOR, "YOUR_FTP_PASSWORD");
        write("optsync.txt", "im;;;;");
        click(startApp(), R.id.btnDocs);
        actDocs docs = next(actDocs.class);

        // no demo list on the server yet: each of the two sync threads shows its own message
        sync(docs, R.id.picSync);
        assertTrue(shown("Выгрузка документов остановлена"));
        assertTrue(shown("Загружен демо-справочник товаров"));

        // The second sync on the same documents screen now finds a goods list to download.
        serve("goods.txt", "4600000000015;0;Молоко;50;70;12\n");
        sync(docs, R.id.picSync);
        assertEquals("4600000000015;0;Молоко;50;70;12\n", read("goods.txt"));
    }

    /** Taps the sync picture and waits for both sync threads to report back. */
    private static void sync(android.app.Activity screen, int picture) throws Exception {
        click(screen, picture);
        // The last check expects the text returned by toast() to be the completion message once
        // the status has reached zero.
        waitFor("the sync to end", () -> GlobalPer.sync_status == 0);
        assertEquals("Синхронизация завершена", toast());
    }

    private static boolean shown(String part) {
        // Scans every toast shown so far, not only the last one, because the two sync threads each
        // post their own message.
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            String text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
            // The match is by substring, so the error text may sit inside a longer message; toasts
            // with no text are skipped.
            if (text != null && text.contains(part)) return true;
        }
        return false;
    }

    private void serve(String path, String text) throws Exception {
        File target = new File(serverRoot.getRoot(), path);
        // Creates subfolders such as the hashed folder or "in" before writing nested paths.
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String served(String path) throws Exception {
        return new String(Files.readAllBytes(new File(serverRoot.getRoot(), path).toPath()), StandardCharsets.UTF_8);
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger drops leading zero bytes, so %032x pads the hex back to 32 digits; a digest
        // beginning 0x0f would otherwise print 31 characters.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
