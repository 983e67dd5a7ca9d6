/*
 * Shows the document menu and runs two-way FTP sync. Each document button, and the memory button,
 * stores a code in GlobalPer.curr_doc_type and opens the ".DocSelect" action, while the options
 * image opens ".OptionsTSD". Tapping the sync image starts two worker threads at once. One
 * downloads a goods list into goods.txt in private storage. The other builds one text file per
 * document from docs.txt and docsgoods.txt and uploads it. Each worker signals its own Handler,
 * which shows messages on the UI thread and decrements GlobalPer.sync_status, and the animation
 * stops when that counter, set to 2 at start, reaches 0.
 */
package ru.quavonia.tsd;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class actDocs extends AppCompatActivity {

    private Button act_btn_doc0, act_btn_doc1, act_btn_doc2, act_btn_doc3, act_btn_doc4, act_btn_memory;
    private ImageView pic_options, pic_sync;
    /**
     * Helper instance used for toasts and error messages on the UI thread, and by the download
     * thread to accumulate ftp_string.
     */
    GlobalPer gp = new GlobalPer();
    //-----------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // создание формы
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_docs);

        // The sync click handler casts this background to AnimationDrawable to start and stop it,
        // so the background must stay an animated drawable.
        pic_sync = (ImageView) findViewById(R.id.picSync);
        pic_sync.setBackgroundResource(android.R.drawable.ic_popup_sync);

        // Runs after setContentView, because every findViewById in ListenerOnButton needs the
        // inflated layout.
        ListenerOnButton();
    }
    //-----------------------------------------------------------
    // инициализиция кнопок
    public void ListenerOnButton() {
        act_btn_doc0 = (Button) findViewById(R.id.btnDoc0);
        act_btn_doc1 = (Button) findViewById(R.id.btnDoc1);
        act_btn_doc2 = (Button) findViewById(R.id.btnDoc2);
        act_btn_doc3 = (Button) findViewById(R.id.btnDoc3);
        act_btn_doc4 = (Button) findViewById(R.id.btnDoc4);
        act_btn_memory = (Button) findViewById(R.id.btnMemory);

        pic_options = (ImageView) findViewById(R.id.picOptions);
        pic_sync = (ImageView) findViewById(R.id.picSync);

        act_btn_doc0.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The document type is passed through the static GlobalPer.curr_doc_type,
                        // not as an Intent extra, so it must be set before startActivity; actGoods
                        // later chooses its input fields by this code.
                        GlobalPer.curr_doc_type = 0;
                        // The Intent carries only an action string, so it resolves through an
                        // intent filter declaring ".DocSelect".
                        Intent open_doc0 = new Intent(".DocSelect");
                        startActivity(open_doc0);
                    }
                }
        );

        act_btn_doc1.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GlobalPer.curr_doc_type = 1;
                        Intent open_doc1 = new Intent(".DocSelect");
                        startActivity(open_doc1);
                    }
                }
        );

        act_btn_doc2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GlobalPer.curr_doc_type = 2;
                        Intent open_doc2 = new Intent(".DocSelect");
                        startActivity(open_doc2);
                    }
                }
        );

        act_btn_doc3.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GlobalPer.curr_doc_type = 3;
                        Intent open_doc3 = new Intent(".DocSelect");
                        startActivity(open_doc3);
                    }
                }
        );

        act_btn_doc4.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GlobalPer.curr_doc_type = 4;
                        Intent open_doc4 = new Intent(".DocSelect");
                        startActivity(open_doc4);
                    }
                }
        );

        act_btn_memory.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Memory uses code 10, outside the 0 to 4 range of the document buttons,
                        // so any screen reading curr_doc_type can tell it apart.
                        GlobalPer.curr_doc_type = 10;
                        Intent open_memory = new Intent(".DocSelect");
                        startActivity(open_memory);
                    }
                }
        );

        pic_options.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent open_opt = new Intent(".OptionsTSD");
                        startActivity(open_opt);
                    }
                }
        );

        pic_sync.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // sync_status 0 means idle; it is set to 2, one count per worker thread,
                        // and each worker's handler takes one off.
                        if (GlobalPer.sync_status==0){
                            AnimationDrawable adp = (AnimationDrawable) pic_sync.getBackground();
                            adp.start();

                            GlobalPer.sync_status=2;
                            new Thread(SyncInThread).start();
                            new Thread(SyncOutThread).start();

                        } else {
                            // A second tap while the counter is nonzero only shows a message, so
                            // no extra threads start.
                            gp.s_ShowMessage(getApplicationContext(), "Синхронизация уже запущена");
                        };
                    }
                }
        );
    }
    //-----------------------------------------------------------
    private Runnable SyncInThread = new Runnable() {
        // сообщения своего потока: потоки загрузки и выгрузки работают одновременно
        String thread_err_text = "", thread_message_text = "";
        // A Handler built without a Looper binds to the thread constructing it, which is the UI
        // thread creating the activity, so handleMessage can touch views. The empty message only
        // signals completion; text travels in the Runnable's fields.
        Handler myHandlerIn = new Handler() {
            public void handleMessage(Message msg) {
                // выводим сообщение в UI потоке
                if (thread_message_text!=""){
                    // Shown once and cleared so a later message does not repeat it.
                    gp.s_ShowMessage(getApplicationContext(), thread_message_text);
                    thread_message_text = "";
                };

                if (thread_err_text!="") {
                    // выводим сообщение об ошибке потоке
                    gp.s_ShowError(getApplicationContext(), thread_err_text);
                } else {
                    // выполняем обработку справочника
                    try{
                        // Writes goods.txt only when the download produced text; MODE_PRIVATE
                        // replaces any earlier list.
                        if (GlobalPer.ftp_string!=""){
                            FileOutputStream fileOutput = getApplicationContext().openFileOutput("goods.txt", MODE_PRIVATE);
                            fileOutput.write(gp.ftp_string.getBytes());
                            fileOutput.close();
                        };
                    }catch(FileNotFoundException e){
                        gp.s_ShowError(getApplicationContext(), e.getMessage());
                    }catch(IOException e){
                        gp.s_ShowError(getApplicationContext(), e.getMessage());
                    }
                };

                // Whichever worker finishes second stops the animation: 2 becomes 1 after the
                // first signal, then 0 after the second.
                GlobalPer.sync_status--;
                if (GlobalPer.sync_status==0){
                    AnimationDrawable adp = (AnimationDrawable) pic_sync.getBackground();
                    adp.stop();
                    gp.s_ShowMessage(getApplicationContext(), "Синхронизация завершена");
                };
            }
        };

        // Runs on a background thread; network access here keeps the UI thread free.
        public void run() {
            FTPClient ftpClient=new FTPClient();
            String tmp_path;
            // загрузим справочник товаров
            thread_err_text = "";
            thread_message_text = "";

            // A separate GlobalPer instance is used on this thread for MD5.
            GlobalPer gp_th = new GlobalPer();

            // With no program code set, the root file "/goods.txt" is loaded with a demo notice;
            // otherwise the folder is named by gp_th.MD5(my_upc), giving "/<result>/goods.txt".
            if ("".equals(GlobalPer.my_upc)){
                tmp_path = "/goods.txt";
                thread_message_text = "Не указан уникальный код программы. Загружен демо-справочник товаров";
            } else {
                tmp_path = "/"+gp_th.MD5(GlobalPer.my_upc)+"/goods.txt";
            };

            try {
                ftpClient.connect("ftp.vendor.example", 21);
                ftpClient.login("user@vendor.example", "YOUR_FTP_PASSWORD");
                // Passive mode makes the client open the data connection, which works from behind
                // NAT on mobile networks.
                ftpClient.enterLocalPassiveMode();
                // Binary mode keeps bytes unchanged; UTF-8 decoding is left to the reader below.
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

                // Cleared before the transfer, so a missing file leaves nothing for the handler to
                // write.
                gp.ftp_string = "";
                // A null stream means the server refused the transfer, for example when the file
                // is absent; nothing is loaded then.
                InputStream isFTP = ftpClient.retrieveFileStream(tmp_path);
                if (isFTP!=null) {
                    BufferedReader brFTP = new BufferedReader(new InputStreamReader(isFTP, "UTF-8"));
                    String tmp_line;
                    while ((tmp_line = brFTP.readLine()) != null) {
                        // Each line, including the last, is stored followed by "\n".
                        gp.ftp_string = gp.ftp_string + tmp_line + "\n";
                    };
                    brFTP.close();
                    // Closes the transfer on the server side after the stream is read, before any
                    // further command such as delete.
                    ftpClient.completePendingCommand();
                    thread_message_text = "Загружена информация о товарах";
                };

                // Only the file in the program's own folder is removed after download; the shared
                // demo file stays on the server.
                if (!"".equals(GlobalPer.my_upc)){
                    ftpClient.deleteFile(tmp_path);
                };

                ftpClient.logout();
                ftpClient.disconnect();

            } catch (SocketException e) {
                thread_err_text = e.getMessage();
            } catch (IOException e) {
                thread_err_text = e.getMessage();
            } finally {
                // In finally, so the handler is signalled on success and on failure alike, and the
                // counter always drops.
                myHandlerIn.sendMessage(myHandlerIn.obtainMessage());
            };
        }
    };
    //-----------------------------------------------------------
    private Runnable SyncOutThread = new Runnable() {
        // сообщения своего потока: потоки загрузки и выгрузки работают одновременно
        String thread_err_text = "", thread_message_text = "";
        Handler myHandlerOut = new Handler() {
            public void handleMessage(Message msg) {
                // выводим сообщение в UI потоке
                if (thread_message_text!=""){
                    gp.s_ShowMessage(getApplicationContext(), thread_message_text);
                    thread_message_text = "";
                };

                // Unlike the download handler, this one also clears the error text after showing
                // it.
                if (thread_err_text!="") {
                    // выводим сообщение об ошибке потоке
                    gp.s_ShowError(getApplicationContext(), thread_err_text);
                    thread_err_text = "";
                };

                // Shares the counter with the download handler; see that handler for the order of
                // stopping.
                GlobalPer.sync_status--;
                if (GlobalPer.sync_status==0){
                    AnimationDrawable adp = (AnimationDrawable) pic_sync.getBackground();
                    adp.stop();
                    gp.s_ShowMessage(getApplicationContext(), "Синхронизация завершена");
                };
            }
        };

        public void run() {
            FTPClient ftpClient=new FTPClient();
            String tmp_path;
            // выгрузим документы
            thread_err_text = "";
            thread_message_text = "";

            GlobalPer gp_th = new GlobalPer();

            if ("".equals(GlobalPer.my_upc)){
                // Upload needs the program's folder, so without a code nothing is sent.
                thread_message_text = "Не указан уникальный код программы. Выгрузка документов остановлена";
                // сообщаем UI потоку, чтобы завершить синхронизацию
                myHandlerOut.sendMessage(myHandlerOut.obtainMessage());
                return;
            } else {
                // Target folder only; file names are appended per document.
                tmp_path = "/"+gp_th.MD5(GlobalPer.my_upc)+"/";
            };

            try {
                ftpClient.connect("ftp.vendor.example", 21);
                ftpClient.login("user@vendor.example", "YOUR_FTP_PASSWORD");
                ftpClient.enterLocalPassiveMode();
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

                // формируем строку для записи и выгружаем файл с документом на сервер FTP
                String file_name, tmp_file, line;
                FileReader fileDocs;
                BufferedReader buffDocs;

                // Each line of docs.txt is split on ";" and read as id, type code and header text
                // at positions 0, 1 and 2.
                fileDocs = new FileReader(GlobalPer.my_path+"docs.txt");
                buffDocs = new BufferedReader(fileDocs);
                while ((line = buffDocs.readLine()) != null) {
                    String [] tmp_docs = line.split(";");

                    // The output file starts with the document's header field.
                    tmp_file = tmp_docs[2];

                    // docsgoods.txt is reopened for every document and scanned in full to collect
                    // that document's lines.
                    FileReader fileGoods = new FileReader(GlobalPer.my_path+"docsgoods.txt");
                    BufferedReader buffGoods = new BufferedReader(fileGoods);

                    while ((line = buffGoods.readLine()) != null) {
                        // The limit -1 keeps trailing empty fields, so "7;4600;2;;" gives five
                        // parts and empty prices still occupy positions 3 and 4.
                        String [] tmp_goods = line.split(";", -1);

                        // A goods line belongs to the document when its first field equals the
                        // document id; each match starts on a new line.
                        if (tmp_docs[0].equals(tmp_goods[0])) {
                            tmp_file = tmp_file+"\n";

                            if (tmp_docs[1].contains("0")) {            // документ по оприходованию
                                tmp_file = tmp_file+
                                        tmp_goods[1]+";"+           // штрих-код товара
                                        tmp_goods[2]+";"+           // количество
                                        tmp_goods[3]+";"+           // цена поставщика
                                        tmp_goods[4];               // цена розничная
                            } else if (tmp_docs[1].contains("1")) {     // документ по переценке
                                tmp_file = tmp_file+
                                        tmp_goods[1]+";"+           // штрих-код товара
                                        tmp_goods[2]+";"+           // количество
                                        tmp_goods[3];               // цена розничная новая
                            } else if (tmp_docs[1].contains("2")) { // документ по инвентаризации
                                tmp_file = tmp_file+
                                        tmp_goods[1]+";"+           // штрих-код товара
                                        tmp_goods[2];               // количество
                            } else if (tmp_docs[1].contains("3")) { // документ по движению
                                tmp_file = tmp_file+
                                        tmp_goods[1]+";"+           // штрих-код товара
                                        tmp_goods[2];               // количество
                            } else if (tmp_docs[1].contains("4")) { // документ по списанию
                                tmp_file = tmp_file+
                                        tmp_goods[1]+";"+           // штрих-код товара
                                        tmp_goods[2];               // количество
                            } else {
                                // A type code matching no branch writes "?" instead of fields.
                                tmp_file = tmp_file+"?";
                        };
                    };
                };
                buffGoods.close();

                // Named type, underscore, id: type "2" with id "15" gives "2_15.txt".
                file_name = tmp_docs[1]+"_"+tmp_docs[0]+".txt";
                // FileWriter replaces any earlier file with the same name.
                FileWriter writer = new FileWriter(GlobalPer.my_path+file_name);
                writer.write(tmp_file);
                writer.flush();
                writer.close();

                // подготовка файлов на выгрузку в FTP
                FileInputStream fInput = new FileInputStream(GlobalPer.my_path+file_name);

                // Uploads under the program's folder, then the local copy is deleted so only
                // docs.txt and docsgoods.txt remain.
                ftpClient.storeFile(tmp_path+file_name, fInput);
                fInput.close();
                File file = new File(GlobalPer.my_path+file_name);
                file.delete();

                // Set after each uploaded document, so it is shown once if at least one document
                // went out.
                thread_message_text = "Выгружены документы";
            };
            buffDocs.close();

            ftpClient.logout();
            ftpClient.disconnect();

            } catch (SocketException e) {
                thread_err_text = e.getMessage();
            } catch (IOException e) {
                thread_err_text = e.getMessage();
            };

            // Reached after a caught SocketException or IOException too, so the counter still
            // drops.
            myHandlerOut.sendMessage(myHandlerOut.obtainMessage());
        }
    };
}
