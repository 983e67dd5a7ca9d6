/*
 * Main screen of the app: it opens other screens by intent action strings, runs two-way FTP
 * synchronization and keeps a Bluetooth barcode scanner connected. Tapping the sync icon starts a
 * download runnable and an upload runnable on new threads. Each one reports back through a Handler
 * bound to the UI thread, which decrements sync_status and stops the icon animation when the count
 * reaches zero. A background loop polls BTScanner.btscan_conn_stat every second, starts a
 * connection thread when the state is 1 and refreshes the scanner icon. The connection thread
 * reads bursts of scanner bytes, cuts a learned prefix and suffix from each one, and in learning
 * mode uses the first scans to measure those lengths.
 */
package ru.quavonia.tsd;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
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

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.Calendar;
import java.util.UUID;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Holds the widgets that the button listeners, the sync handlers and the scanner polling loop
 * update.
 */
public class actMain extends AppCompatActivity {
    private Button btn_tasks, btn_docs, btn_scan, btn_check, btn_scan2;
    private TextView txt_ver;
    private ImageView pic_sync, pic_options, pic_scanner;
    /**
     * Error text from BasicThread's loop. It is written on the worker thread, then shown and
     * cleared by myHandlerErr on the UI thread.
     */
    String th_result = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        pic_sync = (ImageView) findViewById(R.id.picSync);
        // The sync handlers and the sync listener cast this background to AnimationDrawable to
        // start and stop it, so it must stay an animation drawable.
        pic_sync.setBackgroundResource(android.R.drawable.ic_popup_sync);
        pic_options = (ImageView) findViewById(R.id.picOptions);
        // Hidden until the polling loop sees connection state 3.
        pic_scanner = (ImageView) findViewById(R.id.picScanner); pic_scanner.setVisibility(View.INVISIBLE);

        btn_tasks = (Button) findViewById(R.id.btnTasks);
        btn_docs = (Button) findViewById(R.id.btnDocs);
        btn_check = (Button) findViewById(R.id.btnMarkCheck);
        btn_scan = (Button) findViewById(R.id.btnScan); btn_scan2 = (Button) findViewById(R.id.btnScan2);
        txt_ver = (TextView) findViewById(R.id.txtVersion);

        // Must run before BasicThread starts and before any listener fires. It sets my_path, which
        // both sync runnables use to build local file paths.
        s_Initialization();

        // ПОТОК общих служб
        BasicThread myBasTh = new BasicThread();
        // The loop never ends on its own. Its handlers are created here on the UI thread, so their
        // handleMessage runs there and may touch views.
        myBasTh.start();

        // ОБРАБОТЧИКИ СОБЫТИЙ
        ListenerOnButton();
    }

    /**
     * Download runnable. It picks the server, credentials and remote path from sync_type, then
     * fetches one file and always posts to myHandlerIn. For type "im" the text is kept in
     * ftp_string and written to goods.txt by the handler. Otherwise marks.txt is streamed straight
     * into my_path on this worker thread.
     */
    private Runnable SyncInThread = new Runnable() {
        // Сообщения своего потока: потоки загрузки и выгрузки работают одновременно
        String thread_err_text = "", thread_message_text = "";
        // This Handler is built when the activity is constructed, so it is bound to the main
        // looper and handleMessage runs on the UI thread.
        Handler myHandlerIn = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                GlobalPer gp_th = new GlobalPer();

                // An information message is shown once and then cleared, so the next sync does not
                // repeat it.
                if(!thread_message_text.equals("")) {
                    gp_th.s_ShowMessage(getApplicationContext(), thread_message_text);
                    thread_message_text = "";
                }

                if (thread_err_text.equals("")) {
                    try {
                        // ftp_string stays empty when the remote listing did not return exactly
                        // one file. In that case the existing goods.txt is kept rather than wiped.
                        if(!gp_th.ftp_string.equals("")) {
                            if (gp_th.sync_type.equals("im")) {
                                // openFileOutput writes into getFilesDir(), the same directory
                                // that my_path points to, so readers using my_path see this
                                // goods.txt.
                                gp_th.f_FileDelete(getApplicationContext(), "goods");
                                FileOutputStream fos = getApplicationContext().openFileOutput("goods.txt", Context.MODE_PRIVATE);
                                fos.write(gp_th.ftp_string.getBytes());
                                fos.close();
                            } else {
                                gp_th.f_FileDelete(getApplicationContext(), "marks");
                            }
                        }
                    } catch (FileNotFoundException ex) {
                        gp_th.s_ShowError(getApplicationContext(), ex.getMessage());
                    } catch (IOException ex) {
                        gp_th.s_ShowError(getApplicationContext(), ex.getMessage());
                    }
                } else {
                    gp_th.s_ShowError(getApplicationContext(), thread_err_text);
                }

                // Счетчик работающих потоков
                gp_th.sync_status = gp_th.sync_status - 1;
                if (gp_th.sync_status == 0) {
                    AnimationDrawable adp = (AnimationDrawable) pic_sync.getBackground();
                    adp.stop();
                    gp_th.s_ShowMessage(getApplicationContext(), "Синхронизация завершена");
                }
            }
        };

        // Runs on a worker thread. It only sets the message fields and ftp_string, and leaves file
        // writing for the UI to the handler.
        public void run() {
            FTPClient ftpClient = new FTPClient();
            String ftp_server, ftp_login, ftp_pass, ftp_path;

            GlobalPer gp_th = new GlobalPer();
            thread_err_text = ""; thread_message_text = "";

            // Настройки FTP зависят от типа синхронизации
            if(gp_th.sync_type.equals("im")) {
                ftp_server = "ftp.vendor.example";
                ftp_login = "user@vendor.example";
                ftp_pass = "FTP_PASSWORD";
                // With no program code, the shared file at the server root is used and the user is
                // told a demo list was loaded. Otherwise a folder named by gp_th.MD5(my_upc) is
                // used.
                if("".equals(gp_th.my_upc)) {
                    ftp_path = "/goods.txt";
                    thread_message_text = "Не указан уникальный код программы. Загружен демо-справочник товаров";
                } else {
                    ftp_path = "/" + gp_th.MD5(gp_th.my_upc) + "/goods.txt";
                }
            } else {
                // sync_ftpserver is either "host" or "host/folder". For example, "host/shop" gives
                // server "host" and path "/shop/marks.txt". "a/b/c" splits into three parts and
                // falls back to "/marks.txt".
                ftp_server = gp_th.sync_ftpserver.split("/")[0];
                ftp_login = gp_th.sync_ftplogin;
                ftp_pass = gp_th.sync_ftppass;
                if (gp_th.sync_ftpserver.split("/").length == 2) {
                    ftp_path = "/" + gp_th.sync_ftpserver.split("/")[1] + "/marks.txt";
                } else {
                    ftp_path = "/marks.txt";
                }
            }

            try {
                ftpClient.connect(ftp_server, 21);
                ftpClient.login(ftp_login, ftp_pass);
                // Passive mode is set before any data transfer, and binary type keeps file bytes
                // unchanged.
                ftpClient.enterLocalPassiveMode();
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

                // Cleared before the listing so the handler never writes stale text from an
                // earlier sync.
                gp_th.ftp_string = "";
                // The listing serves as an existence check: exactly one matching entry is required
                // before the file is retrieved.
                FTPFile[] remFile = ftpClient.listFiles(ftp_path);
                if (remFile.length == 1 && gp_th.sync_type.equals("im")) {
                    // Справочник товаров записывает в goods.txt обработчик
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    ftpClient.retrieveFile(ftp_path, bos);
                    gp_th.ftp_string = bos.toString("UTF-8");
                } else if (remFile.length == 1) {
                    // Any old marks.txt is deleted first, and the new one is written directly from
                    // the FTP stream.
                    String file_name = gp_th.my_path + "marks.txt";
                    File file = new File(file_name);
                    if (file.exists()) {
                        file.delete();
                    }
                    FileOutputStream fos = new FileOutputStream(file_name);

                    // retrieveFile returns false on a failed transfer, and only the message text
                    // reflects that.
                    if (ftpClient.retrieveFile(ftp_path, fos)) {
                        thread_message_text = "Загружен файл marks.txt";
                    } else {
                        thread_message_text = "Ошибка загружзки файла marks.txt";
                    }

                    fos.flush();
                    fos.close();
                }
                ftpClient.logout();
                ftpClient.disconnect();
            } catch (SocketException e) {
                thread_err_text = e.getMessage();
            } catch (IOException e) {
                thread_err_text = e.getMessage();
            } catch (Exception e) {
                thread_err_text = e.getMessage();
            } finally {
                // Sending from finally means the handler always runs and decrements sync_status.
                // Without it, a failed download would leave the counter above zero and block every
                // later sync.
                myHandlerIn.sendMessage(myHandlerIn.obtainMessage());
            }
        }
    };
    /**
     * Upload runnable. For type "im" it builds one file per document from docs.txt and
     * docsgoods.txt, uploads it and deletes the local copy. Otherwise it uploads up to three local
     * files under a timestamp prefix, and deletes each one only after it can be opened back from
     * the server.
     */
    private Runnable SyncOutThread = new Runnable() {
        // Сообщения своего потока: потоки загрузки и выгрузки работают одновременно
        String thread_err_text = "", thread_message_text = "";
        Handler myHandlerOut = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                GlobalPer gp_th = new GlobalPer();
                // Both the message and the error are shown through s_ShowMessage and then cleared.
                if (thread_message_text != "") {
                    gp_th.s_ShowMessage(getApplicationContext(), thread_message_text);
                    thread_message_text = "";
                }
                if (thread_err_text != "") {
                    gp_th.s_ShowMessage(getApplicationContext(), thread_err_text);
                    thread_err_text = "";
                }

                // Счетчик работающих потоков
                gp_th.sync_status = gp_th.sync_status - 1;
                if (gp_th.sync_status == 0) {
                    AnimationDrawable adp = (AnimationDrawable) pic_sync.getBackground();
                    adp.stop();
                    gp_th.s_ShowMessage(getApplicationContext(), "Синхронизация завершена");
                }
            }
        };

        public void run() {
            FTPClient ftpClient = new FTPClient();
            String ftp_server, ftp_login, ftp_pass, ftp_path;

            GlobalPer gp_th = new GlobalPer();
            thread_err_text = ""; thread_message_text = "";

            // Настройки FTP зависят от типа синхронизации
            if(gp_th.sync_type.equals("im")) {
                ftp_server = "ftp.vendor.example";
                ftp_login = "user@vendor.example";
                ftp_pass = "FTP_PASSWORD";
                // Without a program code nothing is uploaded. The early return still posts to the
                // handler so the counter is decremented.
                if("".equals(gp_th.my_upc)) {
                    thread_message_text = "Не указан уникальный код программы. Выгрузка документов остановлена";
                    myHandlerOut.sendMessage(myHandlerOut.obtainMessage());
                    return;
                } else {
                    ftp_path = "/" + gp_th.MD5(gp_th.my_upc) + "/";
                }
            } else {
                ftp_server = gp_th.sync_ftpserver.split("/")[0];
                ftp_login = gp_th.sync_ftplogin;
                ftp_pass = gp_th.sync_ftppass;

                // The path always ends with "/" so file names can be appended. For example,
                // "host/shop" gives "/shop/".
                ftp_path = "/";
                if (gp_th.sync_ftpserver.split("/").length == 2) {
                    ftp_path = ftp_path + gp_th.sync_ftpserver.split("/")[1] + "/";
                }
            }

            try {
                if (gp_th.sync_type.equals("im")) {
                    ftpClient.connect(ftp_server, 21);
                    ftpClient.login(ftp_login, ftp_pass);
                    ftpClient.enterLocalPassiveMode();
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

                    // After setFileType the reply code belongs to the last command sent, and only
                    // a positive completion reply lets the upload go on.
                    int reply = ftpClient.getReplyCode();
                    if (FTPReply.isPositiveCompletion(reply)) {
                        // Each docs.txt line is split on ";". Field 0 is the document id that
                        // links it to docsgoods.txt, field 1 is the document type and field 2 is
                        // the first line of the body.
                        String file_docs = gp_th.my_path + "docs.txt";
                        FileReader rdDocs = new FileReader(file_docs);
                        BufferedReader reader_docs = new BufferedReader(rdDocs);

                        String strDocs, strGoods;
                        while ((strDocs = reader_docs.readLine()) != null) {
                            String[] tmp_docs = strDocs.split(";");

                            String file_body = tmp_docs[2];
                            String file_goods_full = gp_th.my_path + "docsgoods.txt";
                            // docsgoods.txt is reopened and read in full for every document, and
                            // only rows whose first field equals the document id are added.
                            FileReader rdGoods = new FileReader(file_goods_full);
                            BufferedReader reader_goods = new BufferedReader(rdGoods);
                            while ((strGoods = reader_goods.readLine()) != null) {
                                // The limit -1 keeps trailing empty fields, so fields 1 to 4 exist
                                // even when the last columns are blank. For example, "7;A;;;"
                                // gives five fields, while the default split would give two.
                                String[] tmp_goods = strGoods.split(";", -1);

                                // Если id совпадают, блок добавляется к телу документа
                                if (tmp_docs[0].equals(tmp_goods[0])) {
                                    file_body = file_body + "\n";

                                    // The type decides how many columns are copied: a type
                                    // containing "0" gives four columns, "1" gives three, and "2",
                                    // "3" or "4" give two; anything else gives "?". The checks use
                                    // contains and run in this order, so type "10" takes the
                                    // four-column branch.
                                    if (tmp_docs[1].contains("0")) {
                                        file_body = file_body + tmp_goods[1] + ";" + tmp_goods[2] + ";" + tmp_goods[3] + ";" + tmp_goods[4];
                                    } else {
                                        if (tmp_docs[1].contains("1")) {
                                            file_body = file_body + tmp_goods[1] + ";" + tmp_goods[2] + ";" + tmp_goods[3];
                                        } else {
                                            if (tmp_docs[1].contains("2")) {
                                                file_body = file_body + tmp_goods[1] + ";" + tmp_goods[2];
                                            } else {
                                                if (tmp_docs[1].contains("3")) {
                                                    file_body = file_body + tmp_goods[1] + ";" + tmp_goods[2];
                                                } else {
                                                    if (tmp_docs[1].contains("4")) {
                                                        file_body = file_body + tmp_goods[1] + ";" + tmp_goods[2];
                                                    } else {
                                                        file_body = file_body + "?";
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            reader_goods.close();

                            // Формирование файла
                            String file_name = tmp_docs[1] + "_" + tmp_docs[0] + ".txt";
                            String file_str = gp_th.my_path + file_name;
                            FileWriter fw = new FileWriter(file_str);
                            fw.write(file_body);
                            fw.flush(); fw.close();

                            // Записываем файл на FTP, и удаляем его
                            FileInputStream fInput = new FileInputStream(file_str);
                            ftpClient.storeFile(ftp_path + file_name, fInput);
                            fInput.close();

                            File file = new File(file_str);
                            file.delete();
                            thread_message_text = "Выгружены документы";
                        }
                        reader_docs.close();
                        thread_message_text = "Выгружен файл";
                        ftpClient.logout();
                        ftpClient.disconnect();
                    } else {
                        thread_err_text = "Ошибка подключения к FTP:\n"  + Integer.toString(reply) + "\n" + ftpClient.getReplyString();
                        ftpClient.disconnect();
                    }

                } else {
                    // uid_date is built as yyyyMMddHHmmss, and each part below ten gets a leading
                    // "0". Calendar.MONTH counts from zero, so March is 2 + 1 = 3, which becomes
                    // "03".
                    Calendar sd = Calendar.getInstance();
                    String uid_date = Integer.toString(sd.get(Calendar.YEAR)); // год
                    if (Integer.toString(sd.get(Calendar.MONTH) + 1).length() == 1) {
                        uid_date = uid_date + "0";
                    }
                    uid_date = uid_date + Integer.toString(sd.get(Calendar.MONTH) + 1); // MONTH

                    if(Integer.toString(sd.get(Calendar.DATE)).length() == 1) {
                        uid_date = uid_date + "0";
                    }
                    uid_date = uid_date + Integer.toString(sd.get(Calendar.DATE));

                    if(Integer.toString(sd.get(Calendar.HOUR_OF_DAY)).length() == 1) {
                        uid_date = uid_date + "0";
                    }
                    uid_date = uid_date + Integer.toString(sd.get(Calendar.HOUR_OF_DAY));

                    if(Integer.toString(sd.get(Calendar.MINUTE)).length() == 1) {
                        uid_date = uid_date + "0";
                    }
                    uid_date = uid_date + Integer.toString(sd.get(Calendar.MINUTE));

                    if(Integer.toString(sd.get(Calendar.SECOND)).length() == 1) {
                        uid_date = uid_date + "0";
                    }
                    uid_date = uid_date + Integer.toString(sd.get(Calendar.SECOND));

                    // Порядок выгрузки: 1-сканирование, 2-маркировки OK, 3-маркировки NO
                    for (int num_file = 1; num_file <= 3; num_file++) {
                        ftpClient.connect(ftp_server, 21);
                        ftpClient.login(ftp_login, ftp_pass);
                        ftpClient.enterLocalPassiveMode();
                        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

                        int reply = ftpClient.getReplyCode();
                        if (FTPReply.isPositiveCompletion(reply)) {
                            String file_local = "";
                            if (num_file == 1) {
                                // The scan file name depends on mode_scan_only_marks, which the
                                // two scan buttons set to false and true.
                                if (gp_th.mode_scan_only_marks) {
                                    file_local = gp_th.file_scan_goods_only_marks + ".txt";
                                } else {
                                    file_local = gp_th.file_scan_goods + ".txt";
                                }
                            } else {
                                if (num_file == 2) {
                                    file_local = "marks_ok.txt";
                                } else {
                                    if (num_file == 3) {
                                        file_local = "marks_no.txt";
                                    }
                                }
                            }

                            String file_str = gp_th.my_path + file_local;
                            File file = new File(file_str);
                            // Missing local files are skipped, but the session is still logged
                            // out.
                            if (file.exists()) {
                                FileInputStream fos = new FileInputStream(file_str);
                                // All three files from one sync share the same timestamp prefix,
                                // so they sort together on the server.
                                ftpClient.storeFile(ftp_path + uid_date + "_" + file_local, fos);
                                fos.close();

                                // The file is opened back from the server to confirm it arrived.
                                // If the stream is null, the local file is kept for the next sync.
                                // Otherwise the stream is closed and completePendingCommand
                                // finishes the transfer before logout is sent.
                                InputStream is = ftpClient.retrieveFileStream(ftp_path + uid_date + "_" + file_local);
                                if (is == null) {
                                    thread_err_text = "Ошибка загрузки файла на FTP";
                                } else {
                                    is.close();
                                    ftpClient.completePendingCommand();
                                    file.delete();
                                }
                            }
                            thread_message_text = "Выгружен файл";
                            ftpClient.logout();
                            ftpClient.disconnect();
                        } else {
                            thread_err_text = "Ошибка подключения к FTP:\n" + Integer.toString(reply) + "\n" + ftpClient.getReplyString();
                            ftpClient.disconnect();
                        }
                    }
                }
            } catch (SocketException ex) {
                thread_err_text = ex.getMessage();
            } catch (IOException ex) {
                thread_err_text = ex.getMessage();
            }

            // This is reached after either branch completes or after a caught IO error, so the
            // handler runs and decrements the counter.
            myHandlerOut.sendMessage(myHandlerOut.obtainMessage());
        }
    };

    /**
     * Sets my_path to the internal files directory with a trailing slash, and starts document ids
     * at 1. It resets curr_window so that the screen guards in the listeners let the first screen
     * open.
     */
    void s_Initialization() {
        GlobalPer gp_th = new GlobalPer();

        gp_th.curr_window = "";
        gp_th.my_path = getFilesDir() + "/";

        gp_th.next_doc_id = 1;

        gp_th.s_GetSyncOpt(actMain.this);

        BTScanner.s_Initialization(actMain.this);
    }

    /**
     * Wires every clickable view. Each screen is opened by an intent whose action string starts
     * with a dot, and it is resolved through a matching intent-filter.
     */
    void ListenerOnButton() {
        txt_ver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a download page in whatever app handles ACTION_VIEW.
                Intent open_web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/downloads/tsd/tsd.apk"));
                startActivity(open_web);
            }
        });

        btn_tasks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        btn_docs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalPer gp_th = new GlobalPer();
                // curr_window records which screen was opened last. Within this class it is reset
                // only by s_Initialization.
                String nameWin = ".actDocs";
                gp_th.curr_window = nameWin;
                Intent act_open = new Intent(nameWin);
                startActivity(act_open);
            }
        });

        btn_check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalPer gp_th = new GlobalPer();
                String nameWin = ".actMarksCheck";
                gp_th.curr_window = nameWin;
                Intent act_open = new Intent(nameWin);
                startActivity(act_open);
            }
        });

        btn_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalPer gp_th = new GlobalPer();
                // Refuses to open the scan screen while curr_window already names it. That
                // prevents a second copy opening on a repeated tap.
                if (!gp_th.curr_window.equals(".actScan")) {
                    String nameWin = ".actScan";
                    gp_th.curr_window = nameWin;
                    // false selects file_scan_goods as the upload name, and btn_scan2 sets true to
                    // select file_scan_goods_only_marks.
                    gp_th.mode_scan_only_marks = false;
                    Intent act_open = new Intent(nameWin);
                    startActivity(act_open);
                }
            }
        });

        btn_scan2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalPer gp_th = new GlobalPer();
                if (!gp_th.curr_window.equals(".actScan")) {
                    String nameWin = ".actScan";
                    gp_th.curr_window = nameWin;
                    gp_th.mode_scan_only_marks = true;
                    Intent act_open = new Intent(nameWin);
                    startActivity(act_open);
                }
            }
        });

        pic_options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalPer gp_th = new GlobalPer();
                if (!gp_th.curr_window.equals(".actOptions")) {
                    String nameWin = ".actOptions";
                    gp_th.curr_window = nameWin;
                    Intent act_open = new Intent(nameWin);
                    startActivity(act_open);
                }
            }
        });

        pic_sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalPer gp_th = new GlobalPer();
                // A new sync starts only when no runnable is still running. The counter is set to
                // 2 before the threads start, matching the two handlers that will each decrement
                // it once.
                if (gp_th.sync_status == 0) {
                    AnimationDrawable adp = (AnimationDrawable) pic_sync.getBackground();
                    adp.start();

                    // Счетчик работающих потоков
                    gp_th.sync_status = 2;

                    new Thread(SyncInThread).start();
                    new Thread(SyncOutThread).start();
                } else {
                    gp_th.s_ShowMessage(getApplicationContext(), "Синхронизация уже запущена");
                }
            }
        });
    }

    /*
        Цвет кнопок зависит от типа синхронизации
     */
    void s_Color() {
        // This is called from BasicThread's myHandlerIn about once a second, so button colours
        // follow sync_type changes made on other screens. Any failure is shown as a toast.
        try {
            GlobalPer gp_th = new GlobalPer();
            if (gp_th.sync_type.equals("im")) {
                btn_tasks.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
                btn_docs.setTextColor(getResources().getColor(android.R.color.holo_orange_light));
            } else {
                btn_tasks.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                btn_docs.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            }
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // Поток ОБЩИХ СЛУЖБ: подключение к сканеру
    class BasicThread extends Thread {
        /**
         * Shows th_result once after the polling loop has stopped on an exception.
         */
        Handler myHandlerErr = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!th_result.equals("")) {
                    Toast.makeText(getApplicationContext(), th_result, Toast.LENGTH_LONG).show();
                    th_result = "";
                }
            }
        };

        Handler myHandlerIn = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Cостояние потока сканирования
                if (BTScanner.btscan_conn_stat == 3) {
                    pic_scanner.setVisibility(View.VISIBLE);
                } else {
                    pic_scanner.setVisibility(View.INVISIBLE);
                }

                if (BTScanner.btscan_conn_stat == 4) {
                    Toast.makeText(getApplicationContext(), BTScanner.btscan_conn_result, Toast.LENGTH_LONG).show();
                    BTScanner.btscan_conn_stat = 0; BTScanner.btscan_conn_result = "";
                }
                s_Color();
            }
        };

        public void run() {
            // Polls once a second. An exception, for example an interrupt during sleep, is
            // reported and ends the loop for good, after which the icon is no longer refreshed.
            while (true) {
                try {
                    // Bluetooth поток подключения к сканеру
                    if(BTScanner.btscan_conn_stat == 1) {
                        // Moving to state 2 before the thread starts keeps the next tick from
                        // starting a second connection thread.
                        BTScanner.btscan_conn_stat = 2;

                        ThreadBtConnect thBtConnect = new ThreadBtConnect();
                        thBtConnect.start();
                    }

                    Thread.sleep(1000);
                } catch (Exception e) {
                    th_result = e.getMessage();
                    myHandlerErr.sendMessage(myHandlerErr.obtainMessage());
                    break;
                }
                myHandlerIn.sendMessage(myHandlerIn.obtainMessage());
            }
        }
    }

    /*
        ПОТОК СВЯЗИ СО СКАНЕРОМ ШТРИХ-КОДОВ
    */
    class ThreadBtConnect extends Thread {
        @Override
        public void run() {
            // Runs only when started from the polling loop in state 2. Otherwise it reports
            // failure through state 4.
            if (BTScanner.btscan_conn_stat != 2) {
                BTScanner.btscan_conn_stat = 4;
                BTScanner.btscan_conn_result = "Не включен режим подключения";
            } else {
                // A MAC address in the form AA:BB:CC:DD:EE:FF has 17 characters, and any other
                // length is rejected without trying to connect.
                if (BTScanner.btscan_mac.length() != 17) {
                    BTScanner.btscan_conn_stat = 4;
                    BTScanner.btscan_conn_result = "Не указан MAC-адрес сканера";
                } else {
                    try {
                        BluetoothDevice device;
                        // Clearing setup_scans makes prefix and suffix learning start over on
                        // every new connection.
                        BTScanner.btscan_barcode = "";
                        BTScanner.btscan_setup_scans = "";

                        // Подключение по указанному MAC-адресу
                        device = BTScanner.bt_adapt.getRemoteDevice(BTScanner.btscan_mac);

                        BluetoothSocket btSocket;
                        InputStream mmInStream;
                        try {
                            // 00001101-0000-1000-8000-00805F9B34FB - c начальными нулями и в конце F
                            btSocket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                            btSocket.connect();
                            mmInStream = btSocket.getInputStream();
                        } catch (IOException ex) {
                            BTScanner.btscan_conn_stat = 4;
                            BTScanner.btscan_conn_result = "Нет связи\n" + ex.getMessage();
                            return;
                        }

                        // State 3 keeps the read loop running and makes the polling loop show the
                        // scanner icon. Setting any other state from outside ends the loop.
                        BTScanner.btscan_conn_stat = 3;
                        byte[] buffer; String strIncom = "", sbprint = "";
                        int bytes;
                        while (BTScanner.btscan_conn_stat == 3) {
                            try {
                                // Bytes are read one at a time while any are available. Once none
                                // are waiting, the collected burst is treated as one complete
                                // scan.
                                if (mmInStream.available() > 0) {
                                    buffer = new byte[1];
                                    bytes = mmInStream.read(buffer);
                                    strIncom = new String(buffer, 0, bytes);
                                    sbprint =  sbprint + strIncom;
                                } else {
                                    if (!sbprint.equals("")) {
                                        // Drops btscan_prefix characters from the front and
                                        // btscan_suffix from the end. For example, "XY12345Z" with
                                        // prefix 2 and suffix 1 gives "12345". A burst shorter
                                        // than prefix plus suffix makes substring throw, which the
                                        // outer catch turns into state 4.
                                        BTScanner.btscan_barcode = sbprint.substring(BTScanner.btscan_prefix, sbprint.length() - BTScanner.btscan_suffix);
                                        sbprint = "";

                                        String tmp_str = "";
                                        int sym_dec;
                                        // Так обрезается лишняя всячина. Например "2022112000134ï¾"
                                        for (int ind = 0; ind < BTScanner.btscan_barcode.length(); ind++) {
                                            sym_dec = BTScanner.btscan_barcode.charAt(ind);
                                            if (sym_dec >= 32 && sym_dec <= 126) {
                                                tmp_str = tmp_str + BTScanner.btscan_barcode.substring(ind, ind + 1);
                                            }
                                        }
                                        BTScanner.btscan_barcode = tmp_str;
                                        fin();
                                    }
                                }
                            } catch (IOException ex) {
                                BTScanner.btscan_conn_stat = 4;
                                BTScanner.btscan_conn_result = ex.getMessage();
                                break;
                            }
                        }
                        btSocket.close();
                    } catch (Exception ex) {
                        BTScanner.btscan_conn_stat = 4;
                        BTScanner.btscan_conn_result = ex.getMessage();
                    }
                }
            }
        }

        /**
         * Learning step, active only while btscan_mode is 0. Once mode is 1 it returns before
         * clearing, so the barcode stays in btscan_barcode.
         */
        void fin() {
            if (BTScanner.btscan_mode != 0 || BTScanner.btscan_barcode.equals("")) {
                return;
            }

            // A first scan containing the marker is paired with a copy where the marker is
            // replaced by an equal-length string. One such scan yields two entries that differ
            // only inside the marker.
            if (BTScanner.btscan_setup_scans.equals("") && BTScanner.btscan_barcode.indexOf("5555500000111") > -1) {
                BTScanner.btscan_setup_scans = BTScanner.btscan_barcode + ";" + BTScanner.btscan_barcode.replace("5555500000111","2222222222222");
            } else {
                // Without the marker, scans are appended with ";" between them. A repeat of the
                // same single scan is ignored, so two different scans are needed to reach two
                // entries.
                if (!BTScanner.btscan_setup_scans.equals("") && !BTScanner.btscan_barcode.equals(BTScanner.btscan_setup_scans))
                {
                    BTScanner.btscan_setup_scans = BTScanner.btscan_setup_scans + ";";
                }

                if (!BTScanner.btscan_barcode.equals(BTScanner.btscan_setup_scans))
                {
                    BTScanner.btscan_setup_scans = BTScanner.btscan_setup_scans + BTScanner.btscan_barcode;
                }
            }

            // Counts the leading and trailing characters the two entries share, and adds them to
            // btscan_prefix and btscan_suffix. For example, "AB5555500000111C" paired with
            // "AB2222222222222C" adds 2 to the prefix and 1 to the suffix.
            if (!BTScanner.btscan_setup_scans.equals("") && BTScanner.btscan_setup_scans.split(";").length == 2) {
                String[] arr_str = BTScanner.btscan_setup_scans.split(";");

                String symb1, symb2;
                for(int ind = 0; ind < arr_str[0].length()-1; ind++) {
                    symb1 = arr_str[0].substring(ind, ind + 1);
                    symb2 = arr_str[1].substring(ind, ind + 1);

                    if (symb1.equals(symb2)) {
                        BTScanner.btscan_prefix++;
                    } else {
                        break;
                    }
                }

                // The backward loop compares the same positions in both entries, so it matches
                // true tails only when the entries have equal length.
                for(int ind = arr_str[0].length()-1 ; ind >= 0; ind--) {
                    symb1 = arr_str[0].substring(ind, ind + 1);
                    symb2 = arr_str[1].substring(ind, ind + 1);

                    if (symb1.equals(symb2)) {
                        BTScanner.btscan_suffix++;
                    } else {
                        break;
                    }
                }
                // Mode 1 ends learning, and fin then leaves later barcodes in btscan_barcode.
                BTScanner.btscan_mode = 1;
            }
            BTScanner.btscan_barcode = "";
        }
    }
}
