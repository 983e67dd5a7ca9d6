/*
 * Edits the document selected by GlobalPer.curr_doc_id and curr_doc_type. The screen shows a title
 * for the type, the document number in an editable field, and the goods lines read by
 * f_fileReadDocGoods. Pressing Enter in the number field saves the number. The icons delete the
 * document, close the screen, or add goods either by hand or through an external barcode-scan app.
 * Screens are opened through implicit intents with action strings such as ".DocSelect", ".Goods"
 * and ".GoodsAdd", and each launch is followed by finish(). State passes through GlobalPer
 * statics: curr_doc_id must be non-zero before goods can be added, manual_goods_add records which
 * add path was taken, and curr_goods_barcode is read after a scan.
 */
package ru.quavonia.tsd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class actDocEdit extends AppCompatActivity {
    /**
     * The intent action for the external scan app. Its answer comes back in onActivityResult under
     * request code 0.
     */
    static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    GlobalPer gp = new GlobalPer();

    private EditText txtDocNum;
    private ImageView pic_de_del_doc;
    private ImageView pic_de_add_manual;
    private ImageView pic_de_add_camera;
    private ImageView pic_de_close;
    /**
     * Enter produces both a key-down and a key-up event, so this flag makes one press save only
     * once. Any other key clears the flag, so the next Enter saves again.
     */
    private boolean save_edit = false;
    private ListView lst;
    private TextView lbl_doc_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_edit);

        lbl_doc_name = (TextView) findViewById(R.id.lblDocName);

        // Each check is independent. A type outside 0–4 and 10 leaves the layout's default text.
        if (GlobalPer.curr_doc_type == 0) {lbl_doc_name.setText("Приходная");}
        if (GlobalPer.curr_doc_type == 1) {lbl_doc_name.setText("Расходная");}
        if (GlobalPer.curr_doc_type == 2) {lbl_doc_name.setText("Списание");}
        if (GlobalPer.curr_doc_type == 3) {lbl_doc_name.setText("Переоценка");}
        if (GlobalPer.curr_doc_type == 4) {lbl_doc_name.setText("Инвентаризация");}
        if (GlobalPer.curr_doc_type == 10) {lbl_doc_name.setText("Запомнить");}

        txtDocNum = (EditText) findViewById(R.id.txtDocNum);
        txtDocNum.setText(gp.f_GetDocNameFromID(this));

        lst = (ListView) findViewById(R.id.lstGoods);
        lst.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.my_list_item_style,
                gp.f_fileReadDocGoods(this));
        lst.setAdapter(adapter);

        ListenerOn();

        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position,
                                    long id) {
                // The cast to TextView holds because a layout-only ArrayAdapter requires its item
                // resource to be a TextView.
                String[] tmp_goods = ((TextView)itemClicked).getText().toString().split("\n");
                // Both GlobalPer loads run, in this order, before the ".Goods" screen is started.
                gp.s_GoodsData(getApplication(),tmp_goods[0]);
                gp.s_GoodsDataFromDoc(getApplication());

                Intent goods_edit = new Intent(".Goods");
                startActivity(goods_edit);
                finish();
            }
        });

    }

    public void ListenerOn() {
        pic_de_del_doc = (ImageView) findViewById(R.id.picDEdocDelete);
        pic_de_add_manual = (ImageView) findViewById(R.id.picDEaddManual);
        pic_de_add_camera = (ImageView) findViewById(R.id.picDEaddCamera);
        pic_de_close      = (ImageView) findViewById(R.id.picDEclose);

        // Finds the same view again that onCreate already assigned.
        txtDocNum = (EditText) findViewById(R.id.txtDocNum);
        txtDocNum.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The first key-down of Enter saves; the key-up that follows sees save_edit
                // already true and is skipped.
                if(keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (!save_edit) {
                        save_edit = true;
                        gp.f_DocSaveNumber(getApplicationContext(),
                                    txtDocNum.getText().toString());
                        gp.s_ShowMessage(actDocEdit.this,"Сохранено");
                    }
                } else {
                    save_edit = false;
                }
                // Returning false does not consume the key, so the field still handles it
                // normally.
                return false;
            }
        });

        pic_de_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent open_doc_edit = new Intent(".DocSelect");
                startActivity(open_doc_edit);
                finish();
            }
        });

        pic_de_add_manual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An id of 0 is what actDocSelect's add button and this screen's delete action
                // leave, and adding goods is refused while it stays 0.
                if (GlobalPer.curr_doc_id == 0) {
                    gp.s_ShowMessage(actDocEdit.this,"Сначала укажите номер документа");
                } else {
                    // Marks the manual path for the next screen; the camera path sets false
                    // instead.
                    GlobalPer.manual_goods_add = true;
                    Intent open_goods = new Intent(".GoodsAdd");
                    startActivity(open_goods);
                    finish();
                }
            }
        });

        pic_de_add_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (GlobalPer.curr_doc_id == 0) {
                    gp.s_ShowMessage(actDocEdit.this,"Сначала укажите номер документа");
                } else {
                    GlobalPer.manual_goods_add = false;
                    try {
                        Intent intent = new Intent(ACTION_SCAN);
                        intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
                        // Throws ActivityNotFoundException when no installed app handles
                        // ACTION_SCAN, and the catch then offers to install one.
                        startActivityForResult(intent, 0);

                    } catch (ActivityNotFoundException e) {
                        showDialog(actDocEdit.this, "Сканнер не найден",
                                "Установить сканер с Play Market?", "Да", "Нет").show();
                    }
                }
            }
        });

        pic_de_del_doc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GlobalPer gp = new GlobalPer();
                // Deletes first and then resets the id, so screens opened afterwards see no
                // current document.
                gp.f_DocDelete(getApplicationContext(),GlobalPer.curr_doc_id);
                GlobalPer.curr_doc_id = 0;

                Intent open_doc_edit = new Intent(".DocSelect");
                startActivity(open_doc_edit);
                finish();
            }
        });
    }

    /**
     * Builds and shows a yes/no dialog. Yes opens a market search for the scanner package. No only
     * closes the dialog, because AlertDialog buttons dismiss by default.
     */
    private static AlertDialog showDialog(final Activity act, CharSequence title, CharSequence message, CharSequence buttonYes, CharSequence buttonNo) {
        AlertDialog.Builder downloadDialog = new AlertDialog.Builder(act);
        downloadDialog.setTitle(title);
        downloadDialog.setMessage(message);

        downloadDialog.setPositiveButton(buttonYes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // A market: URI that searches by package name.
                Uri uri = Uri.parse("market://search?q=pname:" + "com.google.zxing.client.android");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    act.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                }
            }
        });

        downloadDialog.setNegativeButton(buttonNo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        return downloadDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes, and results that are not RESULT_OK such as a cancelled scan, are
        // ignored.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                GlobalPer gp = new GlobalPer();
                // SCAN_RESULT holds the scanned text. Only a non-empty curr_goods_barcode
                // afterwards is taken as a found item.
                gp.s_GoodsData(this, intent.getStringExtra("SCAN_RESULT"));
                if (!"".equals(GlobalPer.curr_goods_barcode)) {
                    Intent open_goods = new Intent(".Goods");
                    startActivity(open_goods);
                    finish();
                } else {
                    gp.s_ShowMessage(this, "Товар не найден");
                }
            }
        }
    }

}
