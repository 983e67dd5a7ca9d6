/*
 * Lists the documents of the current type (GlobalPer.curr_doc_type) read by f_fileReadDocs.
 * Tapping one turns the row's text into an id through f_GetDocIDFromName, stores it in
 * GlobalPer.curr_doc_id and opens ".DocEdit". The add icon sets curr_doc_id to 0 before opening
 * ".actDocEdit", so the editor starts with no document. The close icon just finishes this screen.
 */
package ru.quavonia.tsd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class actDocSelect extends AppCompatActivity {

    private ImageView pic_add_ds;
    private ImageView pic_close_ds;
    private ListView lst;
    private TextView lbl_doc_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_select);

        lbl_doc_name = (TextView) findViewById(R.id.lblDocName);

        // Uses the same type-to-title mapping as the editor screen. Any other type keeps the
        // layout's default text.
        if (GlobalPer.curr_doc_type == 0) {lbl_doc_name.setText("Приходная");}
        if (GlobalPer.curr_doc_type == 1) {lbl_doc_name.setText("Расходная");}
        if (GlobalPer.curr_doc_type == 2) {lbl_doc_name.setText("Списание");}
        if (GlobalPer.curr_doc_type == 3) {lbl_doc_name.setText("Переоценка");}
        if (GlobalPer.curr_doc_type == 4) {lbl_doc_name.setText("Инвентаризация");}
        if (GlobalPer.curr_doc_type == 10) {lbl_doc_name.setText("Запомнить");}

        GlobalPer gp = new GlobalPer();

        lst = (ListView) findViewById(R.id.lstDocs);
        lst.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.my_list_item_style,
                gp.f_fileReadDocs(this,GlobalPer.curr_doc_type,2));
        lst.setAdapter(adapter);

        ListenerOnButton();

        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position,
                                    long id) {
                GlobalPer gp = new GlobalPer();
                // The whole row text is the lookup key, so rows must be names that
                // f_GetDocIDFromName resolves.
                GlobalPer.curr_doc_id = gp.f_GetDocIDFromName(getApplicationContext(),
                                                        ((TextView)itemClicked).getText().toString());

                Intent doc_edit = new Intent(".DocEdit");
                startActivity(doc_edit);
                finish();
            }
        });
    }

    public void ListenerOnButton() {
        pic_add_ds = (ImageView) findViewById(R.id.picAddDS);
        pic_close_ds = (ImageView) findViewById(R.id.picCloseDS);
        pic_close_ds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing returns to whatever activity is below this one on the back stack.
                finish();
            }
        });

        pic_add_ds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an id of 0, the editor refuses to add goods until it changes.
                GlobalPer.curr_doc_id = 0;

                Intent open_doc_edit = new Intent(".actDocEdit");
                startActivity(open_doc_edit);
                finish();
            }
        });
    }

}
