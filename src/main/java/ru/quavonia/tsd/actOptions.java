/*
 * Settings screen for the sync method ("im" or "ftp") and its parameters, plus buttons that delete
 * stored data files. onCreate fills the text fields from GlobalPer's static values and calls
 * s_SyncTypeChange("") to show the stored method, then attaches the handlers. Clicking a sync
 * radio calls s_SyncTypeChange with that type, which shows either the UPC field or the three FTP
 * fields. The close icon saves everything through GlobalPer.s_SetSyncOpt and sets curr_window to
 * ".actMain".
 */
package ru.quavonia.tsd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

public class actOptions extends AppCompatActivity {

    private ImageView pic_close, pic_camera;
    private TextView btn_delete_docs, btn_delete_goods, btn_bluetooth, lbl_02, lbl_03, lbl_04, lbl_05;
    private RadioButton rbtn_syncim, rbtn_syncftp;
    private EditText txt_upc, txt_ftpserver, txt_ftplogin, txt_ftppass;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);

        pic_close = (ImageView) findViewById(R.id.picClose);
        pic_camera = (ImageView) findViewById(R.id.picCamera);
        btn_delete_docs = (TextView) findViewById(R.id.btnDeleteDocs);
        btn_delete_goods = (TextView) findViewById(R.id.btnDeleteGoods);
        btn_bluetooth = (TextView) findViewById(R.id.btnBluetooth);
        rbtn_syncim = (RadioButton) findViewById(R.id.rbtnSyncIM);
        rbtn_syncftp = (RadioButton) findViewById(R.id.rbtnSyncFTP);
        txt_upc = (EditText) findViewById(R.id.txtUCP);
        lbl_02 = (TextView) findViewById(R.id.lbl02);
        lbl_03 = (TextView) findViewById(R.id.lbl03);
        lbl_04 = (TextView) findViewById(R.id.lbl04);
        lbl_05 = (TextView) findViewById(R.id.lbl05);
        txt_ftpserver = (EditText) findViewById(R.id.txtFTPserver);
        txt_ftplogin = (EditText) findViewById(R.id.txtFTPlogin);
        txt_ftppass = (EditText) findViewById(R.id.txtFTPpass);

        txt_upc.setText(GlobalPer.my_upc);
        txt_ftpserver.setText(GlobalPer.sync_ftpserver);
        txt_ftplogin.setText(GlobalPer.sync_ftplogin);
        txt_ftppass.setText(GlobalPer.sync_ftppass);

        s_SyncTypeChange("");

        ListenerOnClick();
    }

    // изменение типа синхронизации
    private void s_SyncTypeChange(String sync_type) {
        rbtn_syncim.setChecked(false);
        rbtn_syncftp.setChecked(false);
        lbl_02.setVisibility(View.INVISIBLE);
        txt_upc.setVisibility(View.INVISIBLE);
        lbl_03.setVisibility(View.INVISIBLE);
        txt_ftpserver.setVisibility(View.INVISIBLE);
        lbl_04.setVisibility(View.INVISIBLE);
        txt_ftplogin.setVisibility(View.INVISIBLE);
        lbl_05.setVisibility(View.INVISIBLE);
        txt_ftppass.setVisibility(View.INVISIBLE);

        // если sync_type пусто, читаем тип синхронизации
        if (sync_type.equals("")) {
            // With an empty argument the stored GlobalPer.sync_type decides. A stored value other
            // than "ftp" or "im" leaves both radios unchecked and falls to the UPC branch below.
            if (GlobalPer.sync_type.equals("ftp")) rbtn_syncftp.setChecked(true);
            else if (GlobalPer.sync_type.equals("im")) rbtn_syncim.setChecked(true);
        } else {
            // Each radio is set by equality, so "im" checks im and unchecks ftp. Any other
            // non-empty value unchecks both.
            rbtn_syncim.setChecked(sync_type.equals("im"));
            rbtn_syncftp.setChecked(sync_type.equals("ftp"));
        }

        // показываем лейблы в зависимости от типа
        if (rbtn_syncftp.isChecked()) {
            lbl_03.setVisibility(View.VISIBLE);
            txt_ftpserver.setVisibility(View.VISIBLE);
            lbl_04.setVisibility(View.VISIBLE);
            txt_ftplogin.setVisibility(View.VISIBLE);
            lbl_05.setVisibility(View.VISIBLE);
            txt_ftppass.setVisibility(View.VISIBLE);
        } else {
            lbl_02.setVisibility(View.VISIBLE);
            txt_upc.setVisibility(View.VISIBLE);
        }
    }

    private void ListenerOnClick() {
        // выбор синхронизации через IM
        rbtn_syncim.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                s_SyncTypeChange("im");
            }
        });

        // click на кнопку "FTP-сервер"
        rbtn_syncftp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                s_SyncTypeChange("ftp");
            }
        });

        // click на "сканер"
        pic_camera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The camera icon only shows a message that the function is temporarily
                // unavailable; nothing is scanned.
                Toast toast = Toast.makeText(actOptions.this
                        , "Функция сканирования временно недоступна", Toast.LENGTH_SHORT);
                toast.show();
            }
        });

        // click на кнопку "сохранить"
        pic_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Saves "im" unless FTP is checked, so a screen with neither radio checked is
                // saved as "im".
                String sync_type = "im";
                if (rbtn_syncftp.isChecked()) sync_type = "ftp";

                // сохраняем настройки
                GlobalPer.s_SetSyncOpt(actOptions.this, sync_type, txt_upc.getText().toString()
                        , txt_ftpserver.getText().toString(), txt_ftplogin.getText().toString(), txt_ftppass.getText().toString());
                GlobalPer.s_ShowSave(actOptions.this);

                // возврат в главное меню
                GlobalPer.curr_window = ".actMain";
                finish();
            }
        });

        // нажатие на кнопку Bluetooth
        btn_bluetooth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the scanner settings screen without finish, so Back returns here.
                Intent open_bt = new Intent(".actOptionsScanner");
                startActivity(open_bt);
            }
        });

        // click на "удалить документы"
        btn_delete_docs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both files are deleted as soon as the button is clicked, with no confirmation.
                GlobalPer.f_FileDelete(actOptions.this, "docs");
                GlobalPer.f_FileDelete(actOptions.this, "docsgoods");
                GlobalPer.s_ShowMessage(actOptions.this, "Выполнено удаление документов");
            }
        });

        // click на "очистить справочник товаров"
        btn_delete_goods.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // "marks" is the same name actMarksCheck passes when reading its tag list, so
                // clearing goods also clears that list.
                GlobalPer.f_FileDelete(actOptions.this, "goods");
                GlobalPer.f_FileDelete(actOptions.this, "marks");
                GlobalPer.s_ShowMessage(actOptions.this, "Выполнено удаление справочника товаров");
            }
        });
    }

}
