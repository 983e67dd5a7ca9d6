/*
 * Edits one line of a document. It fills the screen from GlobalPer.curr_goods_* values and shows
 * only the inputs that the current GlobalPer.curr_doc_type uses. Save writes those inputs back to
 * GlobalPer, sets unused fields to "0", and calls s_DocGoodsSave. Delete calls s_DocGoodsDelete.
 * Save, delete and close each open ".DocEdit" and finish this screen.
 */
package ru.quavonia.tsd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class actGoods extends AppCompatActivity {

    private ImageView pic_save, pic_delete, pic_close;
    private EditText txt_price_pr, txt_price_rozn, txt_amount;
    private TextView lbl_barcode, txt_name, lbl_price_pr, lbl_price_rozn, lbl_amount;
//----------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // создание формы
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods);

        lbl_barcode = (TextView) findViewById(R.id.lblGoodsBarcode);
        txt_name = (TextView) findViewById(R.id.txtGoodsName);
        lbl_price_pr = (TextView) findViewById(R.id.lblGoodsPricePr);
        txt_price_pr = (EditText) findViewById(R.id.txtGoodsPricePr);
        lbl_price_rozn = (TextView) findViewById(R.id.lblGoodsPrice);
        txt_price_rozn = (EditText) findViewById(R.id.txtGoodsPrice);
        lbl_amount = (TextView) findViewById(R.id.lblGoodsAmount);
        txt_amount = (EditText) findViewById(R.id.txtGoodsAmount);

        // Values come from statics set before this screen opened; the amount always starts empty.
        lbl_barcode.setText(GlobalPer.curr_goods_barcode);
        txt_name.setText(GlobalPer.curr_goods_name);
        txt_price_pr.setText(GlobalPer.curr_goods_price_pr);
        txt_price_rozn.setText(GlobalPer.curr_goods_price_rozn);
        txt_amount.setText("");

        // Only VISIBLE is ever set, so fields not listed for a type keep whatever visibility the
        // layout gives them.
        if (GlobalPer.curr_doc_type == 0) {                 // Оприходование
            lbl_price_pr.setVisibility(View.VISIBLE);
            lbl_price_rozn.setVisibility(View.VISIBLE);
            lbl_amount.setVisibility(View.VISIBLE);
            txt_price_pr.setVisibility(View.VISIBLE);
            txt_price_rozn.setVisibility(View.VISIBLE);
            txt_amount.setVisibility(View.VISIBLE);
        } else if (GlobalPer.curr_doc_type == 1) {          // Переоценка
            lbl_price_rozn.setVisibility(View.VISIBLE);
            lbl_amount.setVisibility(View.VISIBLE);
            txt_price_rozn.setVisibility(View.VISIBLE);
            txt_amount.setVisibility(View.VISIBLE);
        } else if (GlobalPer.curr_doc_type == 2) {          // Инвентаризация
            lbl_amount.setVisibility(View.VISIBLE);
            txt_amount.setVisibility(View.VISIBLE);
        } else if (GlobalPer.curr_doc_type == 3) {          // Перемещение
            // For this type the retail price is shown but the amount is not.
            lbl_price_rozn.setVisibility(View.VISIBLE);
            txt_price_rozn.setVisibility(View.VISIBLE);
        } else if (GlobalPer.curr_doc_type == 4) {          // Списание
            lbl_amount.setVisibility(View.VISIBLE);
            txt_amount.setVisibility(View.VISIBLE);
        }

        ListenerOnButton();
    }
//----------------------------------------------------------------------------------------------------------------
    public void ListenerOnButton() {
        pic_save = (ImageView) findViewById(R.id.picGsave);
        pic_delete = (ImageView) findViewById(R.id.picGdelete);
        pic_close = (ImageView) findViewById(R.id.picGclose);

        // сохранение строки документа
        pic_save.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Defaults to "0" so fields hidden for the type are saved as zero: for
                        // type 2, both prices become "0" and only the amount comes from input.
                        GlobalPer.curr_goods_price_pr = "0";
                        GlobalPer.curr_goods_price_rozn = "0";
                        GlobalPer.curr_goods_amount = "0";

                        if (GlobalPer.curr_doc_type == 0) {                 // Оприходование
                            GlobalPer.curr_goods_price_pr = txt_price_pr.getText().toString();
                            GlobalPer.curr_goods_price_rozn = txt_price_rozn.getText().toString();
                            GlobalPer.curr_goods_amount = txt_amount.getText().toString();
                        } else if (GlobalPer.curr_doc_type == 1) {          // Переоценка
                            GlobalPer.curr_goods_price_rozn = txt_price_rozn.getText().toString();
                            GlobalPer.curr_goods_amount = txt_amount.getText().toString();
                        } else if (GlobalPer.curr_doc_type == 2) {          // Инвентаризация
                            GlobalPer.curr_goods_amount = txt_amount.getText().toString();
                        } else if (GlobalPer.curr_doc_type == 3) {          // Перемещение
                            GlobalPer.curr_goods_price_rozn = txt_price_rozn.getText().toString();
                        } else if (GlobalPer.curr_doc_type == 4) {          // Списание
                            GlobalPer.curr_goods_amount = txt_amount.getText().toString();
                        }

                        // s_DocGoodsSave is called after the statics are filled, since they carry
                        // the values it saves.
                        GlobalPer gp = new GlobalPer();
                        gp.s_DocGoodsSave(actGoods.this);

                        // Opens the document editor afresh and finishes this screen, so Back does
                        // not return to the edited line.
                        Intent doc_edit = new Intent(".DocEdit");
                        startActivity(doc_edit);
                        finish();
                    }
                }
        );
//----------------------------------------------------------------------------------------------------------------
        // удаление строки документа
        pic_delete.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GlobalPer gp = new GlobalPer();
                        // Deletion works from the current GlobalPer values; nothing on this screen
                        // is read first.
                        gp.s_DocGoodsDelete(actGoods.this);

                        Intent doc_edit = new Intent(".DocEdit");
                        startActivity(doc_edit);
                        finish();
                    }
                }
        );
//----------------------------------------------------------------------------------------------------------------
        // отмена создания / корректировки строки документа
        pic_close.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancels without touching GlobalPer, so nothing entered here is kept.
                        Intent doc_edit = new Intent(".DocEdit");
                        startActivity(doc_edit);
                        finish();
                    }
                }
        );
    }
}
