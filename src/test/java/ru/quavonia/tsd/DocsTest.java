/*
 * Drives the documents part of the app through its screens as a user would: each test opens a
 * document kind from the documents menu, then checks both what the screens show and what lands in
 * docs.txt and docsgoods.txt. Private helpers chain the usual steps: opening a kind, creating a
 * numbered document with Enter, and opening goods search. Each helper returns the screen the next
 * step needs. Goods come from goods.txt, which is written before the screens that read it are
 * opened.
 */
package ru.quavonia.tsd;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The documents part: menu, document list, document, goods search and goods line. */
public class DocsTest extends AppTest {

    /**
     * Three goods records, one per line, with ';' between fields: the barcode comes first and the
     * name third, as the search results and the goods screen show.
     */
    private static final String GOODS = "4600000000015;0;Молоко 1л;50;70;12\n"
            + "4600000000022;0;Хлеб;20;30;5\n"
            + "4600000000039;1;Пакет;1;2;100\n";

    @Test
    public void menuOpensDocumentListOfEachKind() throws Exception {
        click(startApp(), R.id.btnDocs);
        actDocs docs = next(actDocs.class);
        // The two arrays pair up by index: the sixth button, the memory one, sets kind 10 rather
        // than 5.
        int[] buttons = {R.id.btnDoc0, R.id.btnDoc1, R.id.btnDoc2, R.id.btnDoc3, R.id.btnDoc4, R.id.btnMemory};
        int[] kinds = {0, 1, 2, 3, 4, 10};
        for (int i = 0; i < buttons.length; i++) {
            click(docs, buttons[i]);
            assertEquals(kinds[i], GlobalPer.curr_doc_type);
            // Each click is followed at once by next(), so each started intent is checked against
            // the button that started it.
            next(actDocSelect.class);
        }
        click(docs, R.id.picOptions);
        next(actOptions.class);
    }

    @Test
    public void newDocumentIsSavedWithEnterAndListed() throws Exception {
        actDocSelect list = openKind(R.id.btnDoc2);
        actDocEdit doc = newDocument(list, "112");
        assertEquals("Сохранено", toast());
        // docs.txt keeps one line per document: its id (1 for the first), the kind from the button
        // (2 here) and the number typed.
        assertEquals("1;2;112", read("docs.txt"));

        click(doc, R.id.picDEclose);
        list = next(actDocSelect.class);
        assertEquals("112", itemText(list, R.id.lstDocs, 0));

        newDocument(list, "12");
        assertTrue(ShadowToast.showedToast("Номер документа уже существует"));
        assertEquals("1;2;112", read("docs.txt"));
    }

    @Test
    public void goodsLineIsFoundSavedAndDeleted() throws Exception {
        actGoodsAdd search = searchInNewDocument(R.id.btnDoc0, "7");

        click(search, R.id.rbtName);
        // A lowercase query finds the name written with a capital letter.
        search("хлеб", search);
        assertEquals(1, list(search, R.id.lstGoods).getCount());
        click(search, R.id.rbtBarcode);
        click(search, R.id.rbtT1);
        // Twelve digits match only the third barcode, so the query need not be the whole code.
        search("460000000003", search);
        ListView found = list(search, R.id.lstGoods);
        assertEquals(1, found.getCount());
        assertTrue(itemText(search, R.id.lstGoods, 0).startsWith("4600000000039\nПакет"));

        click(search, R.id.rbtT0);
        search("4600000000015", search);
        clickItem(search, R.id.lstGoods, 0);
        actGoods line = next(actGoods.class);
        assertEquals("Молоко 1л", ((TextView) line.findViewById(R.id.txtGoodsName)).getText().toString());
        ((EditText) line.findViewById(R.id.txtGoodsPricePr)).setText("55");
        ((EditText) line.findViewById(R.id.txtGoodsPrice)).setText("80");
        ((EditText) line.findViewById(R.id.txtGoodsAmount)).setText("3");
        click(line, R.id.picGsave);
        // For kind 0 a line is stored as document id, barcode, purchase price, retail price and
        // amount.
        assertEquals("1;4600000000015;55;80;3", read("docsgoods.txt"));

        actDocEdit doc = next(actDocEdit.class);
        // The list row shows the same values under their labels, one per line after the barcode
        // and the name.
        assertEquals("4600000000015\nМолоко 1л\nЦенаПР:   55\nЦенаРОЗН: 80\nКол-во:   3", itemText(doc, R.id.lstGoods, 0));
        clickItem(doc, R.id.lstGoods, 0);
        line = next(actGoods.class);
        assertEquals("80", ((EditText) line.findViewById(R.id.txtGoodsPrice)).getText().toString());
        click(line, R.id.picGdelete);
        // Deleting the only line leaves docsgoods.txt empty rather than removing it.
        assertEquals("", read("docsgoods.txt"));
        assertEquals(0, list(next(actDocEdit.class), R.id.lstGoods).getCount());
    }

    @Test
    public void goodsLineLayoutFollowsDocumentKind() throws Exception {
        actGoodsAdd search = searchInNewDocument(R.id.btnDoc1, "5");
        search("4600000000022", search);
        clickItem(search, R.id.lstGoods, 0);
        actGoods line = next(actGoods.class);
        // Kind 1 hides the purchase price, and its stored line drops that field: id, barcode,
        // price, amount.
        assertFalse(line.findViewById(R.id.txtGoodsPricePr).isShown());
        ((EditText) line.findViewById(R.id.txtGoodsPrice)).setText("33");
        ((EditText) line.findViewById(R.id.txtGoodsAmount)).setText("2");
        click(line, R.id.picGsave);
        assertEquals("1;4600000000022;33;2", read("docsgoods.txt"));
    }

    @Test
    public void documentListsOnlyItsOwnLinesAndKeepsAnEmptyAmount() throws Exception {
        write("goods.txt", GOODS);
        // Document ids 1 and 11 share a leading digit, and the one existing goods line belongs to
        // 11, so opening document 1 must show no lines.
        write("docs.txt", "1;2;N1\n11;2;N11");
        write("docsgoods.txt", "11;4600000000015;7");
        actDocSelect list = openKind(R.id.btnDoc2);
        clickItem(list, R.id.lstDocs, 0);
        actDocEdit doc = next(actDocEdit.class);
        assertEquals(0, list(doc, R.id.lstGoods).getCount());

        click(doc, R.id.picDEaddManual);
        actGoodsAdd search = next(actGoodsAdd.class);
        search("4600000000015", search);
        clickItem(search, R.id.lstGoods, 0);
        click(next(actGoods.class), R.id.picGsave);
        // Kind 2 stores only the amount after the barcode; left blank, it stays an empty field,
        // and the new line is appended after the existing one.
        assertEquals("11;4600000000015;7\n1;4600000000015;", read("docsgoods.txt"));
        doc = next(actDocEdit.class);
        assertEquals("4600000000015\nМолоко 1л\nКол-во:   ", itemText(doc, R.id.lstGoods, 0));

        click(doc, R.id.picDEclose);
        // Position 1 in the list is document 11, whose line was written before the app started.
        clickItem(next(actDocSelect.class), R.id.lstDocs, 1);
        doc = next(actDocEdit.class);
        assertEquals(1, list(doc, R.id.lstGoods).getCount());
        assertEquals("4600000000015\nМолоко 1л\nКол-во:   7", itemText(doc, R.id.lstGoods, 0));
    }

    @Test
    public void cameraScanOpensKnownGoods() throws Exception {
        write("goods.txt", GOODS);
        actDocEdit doc = newDocument(openKind(R.id.btnDoc4), "9");
        click(doc, R.id.picDEaddCamera);
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());

        // receiveResult delivers the scan as the activity result of the intent above; a code
        // missing from goods.txt only raises a toast and opens no screen.
        shadowOf(doc).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9999999999999"));
        assertEquals("Товар не найден", toast());

        shadowOf(doc).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4600000000022"));
        actGoods line = next(actGoods.class);
        assertEquals("4600000000022", ((TextView) line.findViewById(R.id.lblGoodsBarcode)).getText().toString());
    }

    @Test
    public void goodsNeedADocumentNumberFirst() throws Exception {
        click(openKind(R.id.btnDoc0), R.id.picAddDS);
        actDocEdit doc = next(actDocEdit.class);
        click(doc, R.id.picDEaddManual);
        assertEquals("Сначала укажите номер документа", toast());
    }

    @Test
    public void deletedDocumentLeavesTheList() throws Exception {
        actDocEdit doc = newDocument(openKind(R.id.btnDoc3), "A1");
        click(doc, R.id.picDEclose);
        doc = newDocument(next(actDocSelect.class), "B2");
        assertEquals("1;3;A1\n2;3;B2", read("docs.txt"));

        click(doc, R.id.picDEdocDelete);
        // Deleting B2 removes only its record; A1 keeps id 1, which the list then makes the
        // current document.
        assertEquals("1;3;A1", read("docs.txt"));
        actDocSelect list = next(actDocSelect.class);
        assertEquals(1, list(list, R.id.lstDocs).getCount());
        clickItem(list, R.id.lstDocs, 0);
        doc = next(actDocEdit.class);
        assertEquals(1, GlobalPer.curr_doc_id);
        assertEquals("A1", ((EditText) doc.findViewById(R.id.txtDocNum)).getText().toString());
    }

    private actDocSelect openKind(int button) throws Exception {
        // Each call starts a fresh main screen, so a test can open kinds one after another without
        // going back.
        click(startApp(), R.id.btnDocs);
        click(next(actDocs.class), button);
        return next(actDocSelect.class);
    }

    private actDocEdit newDocument(actDocSelect list, String number) throws Exception {
        click(list, R.id.picAddDS);
        actDocEdit doc = next(actDocEdit.class);
        EditText field = doc.findViewById(R.id.txtDocNum);
        // The number is saved when Enter is pressed, not as the text changes.
        field.setText(number);
        pressEnter(field);
        return doc;
    }

    /** A new document of a kind, with the goods list in place and its goods search open. */
    private actGoodsAdd searchInNewDocument(int kind, String number) throws Exception {
        write("goods.txt", GOODS);
        click(newDocument(openKind(kind), number), R.id.picDEaddManual);
        return next(actGoodsAdd.class);
    }

    private static void search(String text, actGoodsAdd screen) {
        EditText field = screen.findViewById(R.id.txtGoodsSearch);
        field.setText(text);
        pressEnter(field);
    }

    private static void pressEnter(EditText field) {
        // Both the press and the release are sent, as a hardware key would send them, so a
        // listener reacting to either one sees Enter; idle() then runs what it posted.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }
}
