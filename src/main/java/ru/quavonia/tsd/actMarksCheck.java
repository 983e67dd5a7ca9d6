/*
 * Checks scanned tags against a stored tag list and counts matched ("ok") and unmatched ("no")
 * scans. onCreate loads the "marks" list, restores earlier results from "marks_ok" and "marks_no"
 * into ScanMarks, shows the counters, and starts actScanThread. The thread polls the static
 * BTScanner.btscan_barcode and messages a Handler, which classifies the code, colours btn_color,
 * appends new tags to their file, plays the notification sound and clears the barcode. The polling
 * stops once GlobalPer.curr_window is no longer ".actMarksCheck", so the close button changes it.
 */
package ru.quavonia.tsd;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class actMarksCheck extends AppCompatActivity {

    private ImageView pic_close;
    private TextView txt_ok, txt_no, txt_all;
    private Button btn_color;

    String[] AllMarks = null;
    /**
     * In-memory record of tags seen this session and earlier ones, filled from index 0 with no
     * gaps, so the first null slot marks the end. It holds 9999 entries.
     */
    String[] ScanMarks = new String[9999];
    int MarkOK = 0, MarkNO = 0;

    /**
     * Exception text handed from the polling thread to myHandlerErr, which shows and then clears
     * it.
     */
    String th_result = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marks_check);

        pic_close = (ImageView) findViewById(R.id.picClose);
        txt_ok = (TextView) findViewById(R.id.txtMarksOk);
        txt_no = (TextView) findViewById(R.id.txtMarksNo);
        txt_all = (TextView) findViewById(R.id.txtMarksAll);
        btn_color = (Button) findViewById(R.id.btnColor);

        AllMarks = GlobalPer.f_FileReadToArr(this, "marks");

        // читаем проверенные бирки в массив
        String[] tmp_ok = GlobalPer.f_FileReadToArr(this, "marks_ok");
        if (tmp_ok != null) {
            // MarkOK is also the offset for the "no" entries below, so restored ok tags come first
            // in ScanMarks and not-found tags follow them.
            MarkOK = tmp_ok.length;
            for (int ind = 0; ind < tmp_ok.length; ind++)
                ScanMarks[ind] = tmp_ok[ind];
        }

        // читаем не найденные бирки в массив
        String[] tmp_no = GlobalPer.f_FileReadToArr(this, "marks_no");
        if (tmp_no != null) {
            MarkNO = tmp_no.length;
            for (int ind = 0; ind < tmp_no.length; ind++)
                ScanMarks[MarkOK + ind] = tmp_no[ind];
        }

        // A null list (nothing read for "marks") shows a total of 0.
        if (AllMarks == null)
            txt_all.setText("0");
        else
            txt_all.setText(Integer.toString(AllMarks.length));
        txt_ok.setText(Integer.toString(MarkOK));
        txt_no.setText(Integer.toString(MarkNO));

        // The thread is built here on the main thread, so the Handlers created in its field
        // initializers attach to the main looper and their handleMessage code can touch views.
        actScanThread myTh = new actScanThread();
        myTh.start();

        // click на кнопку "закрыть"
        pic_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Changing curr_window also makes the polling loop's condition false, so
                // actScanThread ends on its next pass.
                GlobalPer.curr_window = ".actMain";
                finish();
            }
        });
    }

    class actScanThread extends Thread {
        public void run() {

            // Polls every 500 ms. Stops when this screen is destroyed, another window becomes
            // current or the scanner state leaves 2/3.
            while (!isDestroyed() && GlobalPer.curr_window.equals(".actMarksCheck") && (BTScanner.btscan_conn_stat == 2 || BTScanner.btscan_conn_stat == 3)) {
                try {
                    // The sleep comes before the check, so a barcode waits up to 500 ms. The same
                    // barcode can be messaged again before the handler clears it.
                    Thread.sleep(500);

                    if (!BTScanner.btscan_barcode.equals("")) {
                        myHandlerBarcode.sendMessage(myHandlerBarcode.obtainMessage());
                    }
                } catch (Exception ex) {
                    // Any exception ends the loop for good, and its message is shown by
                    // myHandlerErr.
                    th_result = ex.getMessage();
                    myHandlerErr.sendMessage(myHandlerErr.obtainMessage());
                    break;
                }
            }

        }

        Handler myHandlerBarcode = new Handler() {
            public void handleMessage(Message msg) {
                // This re-check makes repeat messages for the same scan do nothing once an earlier
                // message has cleared btscan_barcode.
                if (!BTScanner.btscan_barcode.equals("")) {
                    Boolean mark_listed = false, mark_scanned = false;
                    GlobalPer.s_ShowMessage(getApplicationContext(), BTScanner.btscan_barcode);

                    if (AllMarks != null) {
                        // ищем в перечне марок
                        for (int ind = 0; ind < AllMarks.length; ind++) {
                            // A match is a substring match in either direction. For example,
                            // scanned "AB123CD" matches listed "123", and listed "0012345" matches
                            // scanned "12345".
                            if (BTScanner.btscan_barcode.indexOf(AllMarks[ind]) > -1 || AllMarks[ind].indexOf(BTScanner.btscan_barcode) > -1) {
                                mark_listed = true;
                                break;
                            }
                        }
                    }

                    // ищем в отсканированных
                    // Repeats are found by exact equality, unlike the substring match above. A new
                    // tag takes the first free slot.
                    for (int ind = 0; ind < ScanMarks.length; ind++) {
                        if (ScanMarks[ind] == null) {
                            if (!mark_scanned) ScanMarks[ind] = BTScanner.btscan_barcode;
                            break;
                        }
                        else if (BTScanner.btscan_barcode.equals(ScanMarks[ind])) {
                            mark_scanned = true;
                            break;
                        }
                    }

                    // A file name is set only for a tag not seen before, which is the only case
                    // where it is used below.
                    String tmp_file = "";
                    // Four outcomes, each with its own colour: listed and repeated, listed and new
                    // (counted ok), unlisted and repeated, unlisted and new (counted no).
                    if (mark_listed) {
                        if (mark_scanned)
                            // бирка из списка и уже проверена
                            btn_color.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                        else {
                            // бирка из списка и еще не проверена
                            btn_color.setBackgroundColor(getResources().getColor(R.color.colorLime));
                            MarkOK++;
                            tmp_file="marks_ok";
                        }
                    } else {
                        if (mark_scanned)
                            // бирки нет в списке и уже проверена
                            btn_color.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                        else {
                            // бирки нет в списке и еще не проверена
                            btn_color.setBackgroundColor(getResources().getColor(R.color.colorRed));
                            MarkNO++;
                            tmp_file = "marks_no";
                        }
                    }

                    // сохраняем бирку, если ее еще нет в памяти
                    if (!mark_scanned) {
                        // The whole file is read, then the code is appended and the file is
                        // rewritten. A null read starts the file without a leading newline, so
                        // "A\nB" plus "C" gives "A\nB\nC".
                        String tmp_str = GlobalPer.f_FileReadToString(getApplicationContext(), tmp_file);
                        if (tmp_str == null) tmp_str = BTScanner.btscan_barcode;
                        else tmp_str += "\n" + BTScanner.btscan_barcode;
                        GlobalPer.f_FileSaveFromString(getApplicationContext(), tmp_file, tmp_str);
                    }

                    txt_ok.setText(Integer.toString(MarkOK));
                    txt_no.setText(Integer.toString(MarkNO));

                    Uri notify = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notify);
                    if (r != null) r.play();

                    // Clearing the shared barcode marks it as consumed, so the thread stops
                    // messaging until the scanner sets a new one.
                    BTScanner.btscan_barcode = "";
                }

            }
        };

        Handler myHandlerErr = new Handler() {
            public void handleMessage(Message msg) {
                Toast.makeText(getApplicationContext(), "Error:\n" + th_result, Toast.LENGTH_LONG).show();
                th_result = "";
            }
        };
    }

}
