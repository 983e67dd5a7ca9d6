/*
 * Lets the user pick a Bluetooth scanner from a list, ask for a connection check, and then either
 * save the new scanner settings or roll back to the old ones. onCreate stashes the current
 * BTScanner address, prefix and suffix in the _tmp fields and clears the live ones. BasicThread
 * then posts an empty message every 500 ms, so its handler can react on the UI thread to the flags
 * set by list clicks, the check button and BTScanner. Closing sets btscan_mode to 5, which ends
 * that loop, and saves the options only when btscan_conn_stat is 3; otherwise it restores the
 * stashed values.
 */
package ru.quavonia.tsd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class actOptionsScanner extends AppCompatActivity {

    private ListView lst_devices;
    private ImageView pic_close;
    private ImageView pic_barcode;
    private Button btn_check;
    private TextView txt_help;
    /**
     * Built together with the activity, so the Handler field inside it is created on the main
     * thread and handleMessage may change views.
     */
    BasicThread myBasTh = new BasicThread();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_btscanner);

        lst_devices = (ListView) findViewById(R.id.lstDevices);
        pic_close = (ImageView) findViewById(R.id.picClose);
        btn_check = (Button) findViewById(R.id.btnCheckConnect);
        txt_help = (TextView) findViewById(R.id.lblHelp);
        pic_barcode = (ImageView) findViewById(R.id.imgBarcodeCheck);
        // The check button stays hidden until a device is chosen, and the help text and picture
        // stay hidden until state 3 is seen.
        btn_check.setVisibility(View.INVISIBLE);
        txt_help.setVisibility(View.INVISIBLE);
        pic_barcode.setVisibility(View.INVISIBLE);

        // Both flags are reset before the thread starts, because a 5 left in btscan_mode by an
        // earlier close would end the polling loop at once.
        BTScanner.btscan_conn_stat = 0;
        BTScanner.btscan_mode = 0;
        // The stashed copies are what close puts back when no connection reached state 3. Clearing
        // the address and prefix makes the handler wait for a new list click.
        BTScanner.btscan_mac_tmp = BTScanner.btscan_mac;
        BTScanner.btscan_prefix_tmp = BTScanner.btscan_prefix;
        BTScanner.btscan_suffix_tmp = BTScanner.btscan_suffix;
        BTScanner.btscan_mac = "";
        BTScanner.btscan_prefix = 0;
        BTScanner.btscan_suffix = 0;

        // With a null or empty device list no adapter is set, so nothing can be clicked and the
        // check button never appears.
        String[] arr_dev = BTScanner.s_GetDevList(actOptionsScanner.this);
        if (arr_dev != null && arr_dev.length > 0) {
            lst_devices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.my_list_item_style, arr_dev);
            lst_devices.setAdapter(adapter);
        }

        myBasTh.start();
        ListenerOnButton();
    }


    private void ListenerOnButton() {
        lst_devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                String itemText = ((TextView)itemClicked).getText().toString();
                // Relies on each row holding the address as its second line.
                BTScanner.btscan_mac = itemText.split("\n")[1];
                // A prefix of 1 is a one-shot signal to the handler, which resets it to 0 after
                // its toast, so each click gives one message.
                BTScanner.btscan_prefix = 1;
            }
        });

        btn_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // This screen only raises the flag; it learns of success by the handler seeing
                // btscan_conn_stat become 3.
                BTScanner.btscan_conn_stat = 1;
            }
        });

        pic_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Mode 5 ends the BasicThread loop at its next check.
                BTScanner.btscan_mode = 5;
                if (BTScanner.btscan_conn_stat == 3) {
                    try {
                        BTScanner.s_SetScannerOpt(actOptionsScanner.this);
                        Toast.makeText(actOptionsScanner.this, "Настройки сохранены", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        GlobalPer.s_ShowError(actOptionsScanner.this, e.getMessage());
                    }
                } else {
                    BTScanner.btscan_mac = BTScanner.btscan_mac_tmp;
                    BTScanner.btscan_prefix = BTScanner.btscan_prefix_tmp;
                    BTScanner.btscan_suffix = BTScanner.btscan_suffix_tmp;
                    BTScanner.btscan_conn_stat = 1;
                }
                actOptionsScanner.this.finish();
            }
        });
    }



    @Override
    public void onBackPressed() {
        // Back closes the screen the same way as the close icon
        pic_close.performClick();
    }

    class BasicThread extends Thread {
        Handler myHandlerIn = new Handler() {
            public void handleMessage(Message msg) {
                // Runs every tick and checks three separate conditions, so several can fire in one
                // pass.
                if (!BTScanner.btscan_mac.equals("") && BTScanner.btscan_prefix == 1) {
                    BTScanner.btscan_prefix = 0;
                    btn_check.setVisibility(View.VISIBLE);
                    Toast.makeText(actOptionsScanner.this, "Выбрано устройство:\n" + BTScanner.btscan_mac, Toast.LENGTH_SHORT).show();
                }
                // Requiring the check button to be visible, and hiding it here, makes the success
                // message show only once.
                if (BTScanner.btscan_conn_stat == 3 && btn_check.getVisibility() == View.VISIBLE) {
                    btn_check.setVisibility(View.INVISIBLE);
                    Toast.makeText(actOptionsScanner.this, "Подключение прошло успешно", Toast.LENGTH_SHORT).show();
                    txt_help.setVisibility(View.VISIBLE);
                    pic_barcode.setVisibility(View.VISIBLE);
                }
                // Mode 1 is consumed here and reset to 0, so the settings-done message shows once
                // and hides the help items again.
                if (BTScanner.btscan_mode == 1) {
                    BTScanner.btscan_mode = 0;
                    Toast.makeText(actOptionsScanner.this, "Настройка сканера прошла успешно", Toast.LENGTH_SHORT).show();
                    txt_help.setVisibility(View.INVISIBLE);
                    pic_barcode.setVisibility(View.INVISIBLE);
                }
            }
        };

        public void run() {
            // Only btscan_mode is checked. An interrupt during sleep returns without posting.
            while(BTScanner.btscan_mode != 5) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    return;
                }
                myHandlerIn.sendMessage(myHandlerIn.obtainMessage());
            }
        }
    }

}
