/*
 * Checks the main screen and the settings screen against the files they use. optsync.txt holds the
 * sync settings as ';'-separated fields: they are read into GlobalPer at start and written when
 * the settings screen closes. The delete buttons on the settings screen remove groups of data
 * files.
 */
package ru.quavonia.tsd;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen and the settings. */
public class MainTest extends AppTest {

    @Test
    public void startLoadsSettings() throws Exception {
        // Fields in order: sync type, an empty second field, FTP server, login and password; the
        // assertions below map the four filled ones.
        write("optsync.txt", "ftp;;localhost/in;tsd;secret");
        actMain main = startApp();

        assertEquals("ftp", GlobalPer.sync_type);
        assertEquals("localhost/in", GlobalPer.sync_ftpserver);
        assertEquals("tsd", GlobalPer.sync_ftplogin);
        assertEquals("secret", GlobalPer.sync_ftppass);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnDocs).getVisibility());
        // no scanner saved: its icon stays hidden and no connection is tried
        assertEquals(View.INVISIBLE, main.findViewById(R.id.picScanner).getVisibility());
        assertEquals(0, BTScanner.btscan_conn_stat);
    }

    @Test
    public void startWithoutSettingsTakesDefaults() {
        startApp();
        // Without optsync.txt the sync type falls back to im and my_upc to an empty string.
        assertEquals("im", GlobalPer.sync_type);
        assertEquals("", GlobalPer.my_upc);
    }

    @Test
    public void versionLabelOpensDownloadPage() {
        actMain main = startApp();
        click(main, R.id.txtVersion);
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The version label opens the download page through a view intent.
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://vendor.example/downloads/tsd/tsd.apk", web.getDataString());
    }

    @Test
    public void settingsAreSavedOnCloseAndShownAgain() throws Exception {
        actMain main = startApp();
        click(main, R.id.picOptions);
        actOptions options = next(actOptions.class);

        click(options, R.id.rbtnSyncFTP);
        assertEquals(View.VISIBLE, options.findViewById(R.id.txtFTPserver).getVisibility());
        assertEquals(View.INVISIBLE, options.findViewById(R.id.txtUCP).getVisibility());
        ((EditText) options.findViewById(R.id.txtFTPserver)).setText("localhost/in");
        ((EditText) options.findViewById(R.id.txtFTPlogin)).setText("tsd");
        ((EditText) options.findViewById(R.id.txtFTPpass)).setText("se;cret");
        click(options, R.id.picClose);

        // Closing both saves the settings and finishes the screen.
        assertTrue(options.isFinishing());
        assertEquals("Сохранено", toast());
        assertEquals("ftp;;localhost/in;tsd;secret", read("optsync.txt"));

        // Reopening the settings shows the stored values, the password without its ';'.
        click(startApp(), R.id.picOptions);
        options = next(actOptions.class);
        assertEquals("localhost/in", ((EditText) options.findViewById(R.id.txtFTPserver)).getText().toString());
        assertEquals("secret", ((EditText) options.findViewById(R.id.txtFTPpass)).getText().toString());

        click(options, R.id.rbtnSyncIM);
        assertEquals(View.VISIBLE, options.findViewById(R.id.txtUCP).getVisibility());
        // Switching to the other sync type hides all three FTP fields and the label lbl03.
        for (int id : new int[] {R.id.txtFTPserver, R.id.txtFTPlogin, R.id.txtFTPpass, R.id.lbl03}) {
            assertEquals(View.INVISIBLE, options.findViewById(id).getVisibility());
        }
    }

    @Test
    public void clearDocumentsAndGoods() throws Exception {
        for (String name : new String[] {"docs.txt", "docsgoods.txt", "goods.txt", "marks.txt", "marks_ok.txt"}) {
            // Only whether each file exists is checked, so every file gets the same line.
            write(name, "1;0;1");
        }
        click(startApp(), R.id.picOptions);
        actOptions options = next(actOptions.class);

        click(options, R.id.btnDeleteDocs);
        assertEquals("Выполнено удаление документов", toast());
        assertFalse(file("docs.txt").exists());
        assertFalse(file("docsgoods.txt").exists());
        // Deleting documents removes docs.txt and docsgoods.txt but keeps the goods list.
        assertTrue(file("goods.txt").exists());

        click(options, R.id.btnDeleteGoods);
        assertEquals("Выполнено удаление справочника товаров", toast());
        assertFalse(file("goods.txt").exists());
        assertFalse(file("marks.txt").exists());
        // Deleting goods removes goods.txt and marks.txt, while marks_ok.txt, where checked marks
        // go, stays.
        assertTrue(file("marks_ok.txt").exists());
    }
}
