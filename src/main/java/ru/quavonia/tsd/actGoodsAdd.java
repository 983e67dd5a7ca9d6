/*
 * Lets the user search the goods list and pick one item to open, or close back to the document.
 * onCreate loads the layout and then calls ListenerOn, which binds the views and attaches every
 * handler. Pressing Enter in the search field fills the list from gp.f_fileReadGoodsSearch, using
 * the two radio pairs to choose the search mode and goods type. Tapping a list row passes the
 * row's first text line to gp.s_GoodsData, opens the ".Goods" action and finishes this screen.
 */
package ru.quavonia.tsd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

public class actGoodsAdd extends AppCompatActivity {

    private ImageView pic_ga_close;
    private EditText act_txt_goods_search;
    private RadioButton act_rbt_barcode, act_rbt_name, rbt_type0, rbt_type1;
    private ListView lst_goods;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_add);

        ListenerOn();
    }

    /**
     * Must run after setContentView, because every findViewById here looks up views in the layout
     * set by onCreate.
     */
    public void ListenerOn() {
        pic_ga_close = (ImageView) findViewById(R.id.picGAclose);
        act_rbt_barcode = (RadioButton) findViewById(R.id.rbtBarcode);
        act_txt_goods_search = (EditText) findViewById(R.id.txtGoodsSearch);
        act_rbt_name = (RadioButton) findViewById(R.id.rbtName);
        lst_goods = (ListView) findViewById(R.id.lstGoods);
        rbt_type0 = (RadioButton) findViewById(R.id.rbtT0);
        rbt_type1 = (RadioButton) findViewById(R.id.rbtT1);

        // click на кнопку "не добавлять"
        pic_ga_close.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Implicit intent whose action string ".DocEdit" is resolved through the manifest.
                // finish then removes this screen so Back does not return to it.
                Intent open_doc_edit = new Intent(".DocEdit");
                startActivity(open_doc_edit);
                finish();
            }
        });

        // нажатие на radio "наименование"
        act_rbt_name.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The two radio pairs are kept exclusive by hand: checking one button in a pair
                // unchecks its partner.
                if (act_rbt_name.isChecked())
                    act_rbt_barcode.setChecked(false);
            }
        });

        // нажатие на radio "штрих-код"
        act_rbt_barcode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (act_rbt_barcode.isChecked())
                    act_rbt_name.setChecked(false);
            }
        });

        rbt_type0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (rbt_type0.isChecked())
                    rbt_type1.setChecked(false);
            }
        });

        rbt_type1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (rbt_type1.isChecked())
                    rbt_type0.setChecked(false);
            }
        });

        // обработчик поиска наименования
        act_txt_goods_search.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The key code is tested without looking at the event action. Returning false
                // below lets the EditText still handle the key itself.
                if (keyCode == KeyEvent.KEYCODE_ENTER) { // enter
                    // Search mode is 2 when "name" is checked; otherwise it stays 0, as for
                    // barcode or when neither is checked.
                    int type_search = 0;
                    if (act_rbt_name.isChecked()) type_search = 2;

                    // Goods type is sent as a string: "1" only when rbt_type1 is checked,
                    // otherwise "0".
                    String goods_type = "0";
                    if (rbt_type1.isChecked()) goods_type = "1";

                    GlobalPer gp = new GlobalPer();
                    lst_goods = (ListView) findViewById(R.id.lstGoods);
                    lst_goods.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
                    // Each row of the array returned by f_fileReadGoodsSearch becomes one list row
                    // rendered with my_list_item_style.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.my_list_item_style,
                            gp.f_fileReadGoodsSearch(getApplicationContext(), type_search, act_txt_goods_search.getText().toString(), goods_type));

                    lst_goods.setAdapter(adapter);
                }
                return false;
            }
        });

        // click на список товаров
        lst_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                GlobalPer gp = new GlobalPer();
                // The cast requires the row layout's root view to be a TextView. Row text is split
                // on newlines, so "4601234\nMilk" yields "4601234" as the value passed on.
                String[] tmp_goods = ((TextView) itemClicked).getText().toString().split("\n");
                gp.s_GoodsData(getApplication(), tmp_goods[0]);
                Intent goods_edit = new Intent(".Goods");
                startActivity(goods_edit);
                finish();
            }
        });
    }
    
}
