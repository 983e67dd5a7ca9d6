/*
 * Runs the scanning screen. In goods mode it lists scanned barcodes with quantity and price, and
 * lets the user edit, save and delete a selected item and clear its marks. In marks-only mode it
 * lists codes read from a file, newest first. actScanThread polls BTScanner.btscan_barcode every
 * 500 ms and posts to a handler on the UI thread. That handler stores the code through GlobalPer
 * and then clears btscan_barcode. s_ShowGoodsLst rebuilds the list and the edit fields from
 * GlobalPer after each change. In goods mode, a code longer than 15 characters is taken as a mark
 * for the goods barcode in curr_barcode_scan, so a goods barcode must be scanned before its mark.
 */
package ru.quavonia.tsd;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class actScan extends AppCompatActivity {
    private ListView lst_goods;
    private TextView lbl_barcode;
    private TextView lbl_price;
    private TextView lbl_quan;
    private EditText txt_price;
    private EditText txt_quan;
    private Button btn_marks;
    private EditText txt_marks;
    private ImageView pic_close;
    private ImageView pic_save;
    private ImageView pic_del;
    private ImageView pic_camera;
    /**
     * Confirmation for clearing marks, built once in onCreate and reused by the marks button.
     */
    private AlertDialog dialog;

    /**
     * Carries the exception message from the worker thread to myHandlerErr, which shows it and
     * empties it.
     */
    String th_result = "";
    /**
     * Goods barcode scanned last, used as the target of the next mark. Adding a mark empties it,
     * so each mark needs its goods barcode scanned again first.
     */
    String curr_barcode_scan = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        lst_goods = (ListView) findViewById(R.id.lstGoods);
        lbl_barcode = (TextView) findViewById(R.id.lblBarcode);
        lbl_price = (TextView)findViewById(R.id.lblGoodsPrice);
        lbl_quan = (TextView)findViewById(R.id.lblGoodsAmount);
        btn_marks = (Button)findViewById(R.id.btnMarks);
        pic_close = (ImageView) findViewById(R.id.picClose);
        pic_del = (ImageView) findViewById(R.id.picDelete);
        pic_camera = (ImageView) findViewById(R.id.picCamera);
        pic_save = (ImageView) findViewById(R.id.picSave);
        txt_price = (EditText)findViewById(R.id.txtGoodsPrice);
        txt_quan = (EditText)findViewById(R.id.txtGoodsAmount);
        txt_marks = (EditText)findViewById(R.id.txtMarks);
        // The marks field only shows a count and is never typed into.
        txt_marks.setEnabled(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Очистить отсканированные марки?");
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.lblYes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // In marks-only mode the whole marks file under my_path is deleted and the
                        // list emptied. Otherwise only the marks of the barcode shown in
                        // lbl_barcode are removed. The counter reads 0 in both cases.
                        if (GlobalPer.mode_scan_only_marks) {
                            File file = new File(GlobalPer.my_path + GlobalPer.file_scan_goods_only_marks + ".txt");
                            file.delete();
                            lst_goods.setAdapter(null);
                        } else {
                            GlobalPer.s_ScanGoodsDeleteMarks(getApplicationContext(), lbl_barcode.getText().toString());
                        }
                        txt_marks.setText("0");
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(R.string.lblCancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        dialog = builder.create();

        // The goods must be in GlobalPer's arrays before s_ShowGoodsLst reads them; passing ""
        // hides the edit fields until a row is chosen.
        GlobalPer.s_ScanGoodsLoadFromFile(getApplicationContext());
        s_ShowGoodsLst("");

        // Started after loading. Its handlers are created here on the main thread, so they run on
        // the UI thread.
        actScanThread myTh = new actScanThread();
        myTh.start();

        hideKeyboard();
        ListenerOnButton();
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen the same way as the close icon
        pic_close.performClick();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }


    void ListenerOnButton() {
        lst_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                String itemText = ((TextView)itemClicked).getText().toString();
                if (!GlobalPer.mode_scan_only_marks) {
                    // The row's first line is the barcode, matching the row format built in
                    // s_ShowGoodsLst. The first equal entry in ScanGoodsBarcode fills the fields.
                    String curr_barcode = itemText.split("\n")[0];
                    for(int ind = 0; ind < GlobalPer.ScanGoodsBarcode.length; ind++) {
                        if (GlobalPer.ScanGoodsBarcode[ind].equals(curr_barcode)) {
                            lbl_barcode.setText(GlobalPer.ScanGoodsBarcode[ind]);
                            txt_price.setText(GlobalPer.ScanGoodsPrice[ind]);
                            txt_quan.setText(GlobalPer.ScanGoodsQuan[ind]);
                            int marks = GlobalPer.f_ScanGoodsMarksQuan(getApplicationContext(), curr_barcode);
                            txt_marks.setText(Integer.toString(marks));

                            lbl_barcode.setVisibility(View.VISIBLE);
                            lbl_price.setVisibility(View.VISIBLE);
                            txt_price.setVisibility(View.VISIBLE);
                            lbl_quan.setVisibility(View.VISIBLE);
                            txt_quan.setVisibility(View.VISIBLE);
                            btn_marks.setVisibility(View.VISIBLE);
                            txt_marks.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                } else {
                    // Rows in marks-only mode have no editable item, so a tap only shows the row
                    // text.
                    GlobalPer.s_ShowMessage(getApplicationContext(), itemText);
                }
            }
        });

        btn_marks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.show();
            }
        });

        pic_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Changing curr_window also ends the worker loop at its next check, because the
                // loop runs only while it is ".actScan".
                GlobalPer.curr_window = ".actMain";
                actScan.this.finish();
            }
        });

        pic_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!lbl_barcode.getText().toString().equals("")) {
                    // After deleting, the last remaining barcode becomes the shown item. If none
                    // remain, "" hides the edit fields.
                    GlobalPer.s_ScanGoodsDelete(getApplicationContext(), lbl_barcode.getText().toString());
                    String curr_barcode = "";
                    if (GlobalPer.ScanGoodsBarcode.length > 0) {
                        curr_barcode = GlobalPer.ScanGoodsBarcode[GlobalPer.ScanGoodsBarcode.length - 1];
                    }
                    s_ShowGoodsLst(curr_barcode);
                } else {
                    GlobalPer.s_ShowMessage(getApplicationContext(), "Выберите товар для удаления");
                }
            }
        });

        pic_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                GlobalPer.s_ShowMessage(getApplicationContext(), "Позже будет работать");
            }
        });

        pic_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!lbl_barcode.getText().toString().equals("")) {
                    // Saves with no mark, using the price and quantity as typed, then redraws with
                    // the edit fields hidden.
                    GlobalPer.s_ScanGoodsAdd(getApplicationContext(), lbl_barcode.getText().toString(), null, txt_price.getText().toString(), txt_quan.getText().toString());
                    GlobalPer.s_ShowMessage(getApplicationContext(), "Товар сохранён");
                    s_ShowGoodsLst("");
                }
            }
        });
    }

    /**
     * Sets lbl_barcode to curr_barcode and blanks the three inputs. It shows the edit block only
     * when curr_barcode is non-empty, then rebuilds the list from either the marks file or the
     * GlobalPer arrays. Any exception is caught and shown instead of being thrown.
     */
    void s_ShowGoodsLst(String curr_barcode) {
        try {
            lbl_barcode.setText(curr_barcode);
            txt_price.setText("");
            txt_quan.setText("");
            txt_marks.setText("");

            if (curr_barcode.equals("")) {
                lbl_barcode.setVisibility(View.INVISIBLE);
                lbl_price.setVisibility(View.INVISIBLE);
                txt_price.setVisibility(View.INVISIBLE);
                lbl_quan.setVisibility(View.INVISIBLE);
                txt_quan.setVisibility(View.INVISIBLE);
                btn_marks.setVisibility(View.INVISIBLE);
                txt_marks.setVisibility(View.INVISIBLE);
            } else {
                lbl_barcode.setVisibility(View.VISIBLE);
                lbl_price.setVisibility(View.VISIBLE);
                txt_price.setVisibility(View.VISIBLE);
                lbl_quan.setVisibility(View.VISIBLE);
                txt_quan.setVisibility(View.VISIBLE);
                btn_marks.setVisibility(View.VISIBLE);
                txt_marks.setVisibility(View.VISIBLE);
            }

            // The marks button and counter are forced visible here even with no barcode, so marks
            // can still be cleared in this mode.
            if (GlobalPer.mode_scan_only_marks) {
                btn_marks.setVisibility(View.VISIBLE);
                txt_marks.setVisibility(View.VISIBLE);
                String[] tmp_arr = GlobalPer.f_FileReadToArr(getApplicationContext(), GlobalPer.file_scan_goods_only_marks);
                // When the read gives null, the counter shows 0 and the current adapter is left as
                // it is.
                if (tmp_arr == null) {
                    txt_marks.setText("0");
                } else {
                    txt_marks.setText(Integer.toString(tmp_arr.length));
                    String[] tmp_arr2 = new String[tmp_arr.length];
                    if (tmp_arr.length > 0) {
                        int new_ind = -1;
                        // Rows are built in reverse so the newest line is on top, while the number
                        // keeps the file position. For example, lines a, b, c give rows c as 3,
                        // then b as 2, then a as 1.
                        for (int ind = tmp_arr.length - 1; ind >= 0; ind--) {
                            new_ind++;
                            tmp_arr2[new_ind] = tmp_arr[ind] + "\n" + Integer.toString(ind + 1) + ". Тип: ";
                            // The type label depends only on the code's length: 8 or 13, 68, 150
                            // and 29 each get their own label. Any other length, such as 20, gives
                            // "Неопределён. 20 символов".
                            if ((tmp_arr[ind].length() == 8) || (tmp_arr[ind].length() == 13)) {
                                tmp_arr2[new_ind] = tmp_arr2[new_ind] + "Штрих-код EAN-8/13";
                            } else if (tmp_arr[ind].length() == 68) {
                                tmp_arr2[new_ind] = tmp_arr2[new_ind] + "Старая марка";
                            } else if (tmp_arr[ind].length() == 150) {
                                tmp_arr2[new_ind] = tmp_arr2[new_ind] + "Новая марка";
                            } else if (tmp_arr[ind].length() == 29) {
                                tmp_arr2[new_ind] = tmp_arr2[new_ind] + "Сигареты";
                            } else {
                                tmp_arr2[new_ind] = tmp_arr2[new_ind] + "Неопределён. " + Integer.toString(tmp_arr[ind].length()) + " символов";
                            }
                        }
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.my_list_item_style, tmp_arr2);
                    lst_goods.setAdapter(adapter);
                }
            } else {
                String[] tmp_arr = new String[GlobalPer.ScanGoodsBarcode.length];
                for (int ind = 0; ind < GlobalPer.ScanGoodsBarcode.length; ind++) {
                    // Row format is the barcode, a newline, then quantity and price. The
                    // item-click handler reads back the first line.
                    tmp_arr[ind] = GlobalPer.ScanGoodsBarcode[ind] + "\nКол-во: " + GlobalPer.ScanGoodsQuan[ind] + ", Цена: " + GlobalPer.ScanGoodsPrice[ind];
                    // Only the entry equal to curr_barcode fills the edit fields and the mark
                    // count; with "" none do.
                    if (!curr_barcode.equals("")) {
                        if (GlobalPer.ScanGoodsBarcode[ind].equals(curr_barcode)) {
                            txt_price.setText(GlobalPer.ScanGoodsPrice[ind]);
                            txt_quan.setText(GlobalPer.ScanGoodsQuan[ind]);
                            int marks = GlobalPer.f_ScanGoodsMarksQuan(getApplicationContext(), curr_barcode);
                            txt_marks.setText(Integer.toString(marks));
                        }
                    }
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.my_list_item_style, tmp_arr);
                lst_goods.setAdapter(adapter);
            }
        } catch (Exception e) {
            GlobalPer.s_ShowError(getApplicationContext(), e.getMessage());
        }
    }





    class actScanThread extends Thread {
        Handler myHandlerBarcode = new Handler() {
            public void handleMessage(Message msg) {
                // Runs on every posted message, so the soft keyboard is hidden again after each
                // scan.
                hideKeyboard();

                if (!BTScanner.btscan_barcode.equals("")) {
                    if (GlobalPer.mode_scan_only_marks) {
                        GlobalPer.s_ScanMarkAdd(getApplicationContext(), BTScanner.btscan_barcode);
                        s_ShowGoodsLst("");
                        curr_barcode_scan = "";
                    } else {
                        // Length alone decides the kind of code. A 13-character code is added as
                        // goods and becomes curr_barcode_scan. A following 31-character code is
                        // then added as a mark to that barcode, and curr_barcode_scan is emptied.
                        if (BTScanner.btscan_barcode.length() > 15) {
                            if (curr_barcode_scan.equals("")) {
                                GlobalPer.s_ShowMessage(getApplicationContext(), "Сначала нужно отсканировать штрих-код");
                            } else {
                                // The mark goes to the goods barcode scanned last, whatever row
                                // is selected now.
                                GlobalPer.s_ScanGoodsAdd(getApplicationContext(), curr_barcode_scan, BTScanner.btscan_barcode, null, null);
                                s_ShowGoodsLst(curr_barcode_scan);
                                curr_barcode_scan = "";
                            }
                        } else {
                            GlobalPer.s_ScanGoodsAdd(getApplicationContext(), BTScanner.btscan_barcode, null, null, null);
                            curr_barcode_scan = BTScanner.btscan_barcode;
                            s_ShowGoodsLst(curr_barcode_scan);
                        }
                    }
                    // The worker posts on every tick while btscan_barcode is non-empty, so several
                    // messages may queue. Clearing it here, together with the check above, makes
                    // the extra ones do nothing.
                    BTScanner.btscan_barcode = "";
                }
            }
        };

        Handler myHandlerErr = new Handler() {
            public void handleMessage(Message msg) {
                // Shows the last worker error, then clears it.
                Toast.makeText(getApplicationContext(), "Error:\n" + th_result, Toast.LENGTH_LONG).show();
                th_result = "";
            }
        };

        public void run() {
            // The loop runs only while this screen lives and the connection state is 2 or 3. In
            // any other state the thread ends at once and scans are not picked up.
            while (!isDestroyed() && GlobalPer.curr_window.equals(".actScan") && (BTScanner.btscan_conn_stat == 2 || BTScanner.btscan_conn_stat == 3)) {
                try {
                    Thread.sleep(500);

                    if (!BTScanner.btscan_barcode.equals("")) {
                        myHandlerBarcode.sendMessage(myHandlerBarcode.obtainMessage());
                    }

                } catch (Exception e) {
                    // Any exception, such as an interrupt during sleep, is reported once and ends
                    // the thread.
                    th_result = e.getMessage();
                    myHandlerErr.sendMessage(myHandlerErr.obtainMessage());
                    return;
                }
            }
        }
    }




}
