/*
 * Keeps the Bluetooth barcode-scanner settings in static fields that the whole app shares.
 * s_Initialization resets every field and then reloads the MAC, prefix and suffix from the
 * "optscanner" file, which holds a semicolon-separated string. s_SetScannerOpt writes the same
 * three values back in the same layout. s_GetDevList lists the bonded devices of the default
 * adapter for choosing a scanner. Until s_Initialization runs, the String fields are null and the
 * ints are 0.
 */
package ru.quavonia.tsd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Set;

public class BTScanner {
    public static String btscan_mac_tmp;   //MAC адрес сканера в режиме настройки
    public static int btscan_prefix_tmp;   //Префикс в режиме настройки
    public static int btscan_suffix_tmp;   //Суффикс в режиме настройки
    public static int btscan_mode;         //Текущий режим работы
    public static String btscan_conn_result;
    public static String btscan_mac;       //MAC адрес сканера
    public static int btscan_prefix;       //Префикс
    public static int btscan_suffix;       //Суффикс
    public static String btscan_barcode;   //Содержимое штрихкода
    /**
     * Set to 1 by s_Initialization only when a non-empty MAC was loaded. No other value is set in
     * this class.
     */
    public static int btscan_conn_stat;    //Статус подключения (0-не подключен)
    public static String btscan_setup_scans;  //Сканы настройки префикса и суффикса (режим 0)
    /**
     * Fetched once when the class loads. It is null on a device without Bluetooth, which
     * s_GetDevList checks.
     */
    public static BluetoothAdapter bt_adapt = BluetoothAdapter.getDefaultAdapter();

    //Инициализация сканера
    public static void s_Initialization(Context c){
        btscan_conn_stat = 0;
        btscan_mode = 1;
        btscan_conn_result = "";
        btscan_mac = "";
        btscan_prefix = 0;
        btscan_suffix = 0;
        btscan_barcode = "";
        btscan_setup_scans = "";

        try {
            // The expected text is "mac;prefix;suffix"; for example "a;13;10" gives mac "a",
            // prefix 13 and suffix 10. Fewer than three parts, or non-numeric numbers, throw, and
            // the exception lands in the catch below. A null result keeps the defaults.
            String tmp_str = GlobalPer.f_FileReadToString(c,"optscanner");
            if (tmp_str != null) {
                String[] arr_str = tmp_str.split(";");
                btscan_mac = arr_str[0];
                btscan_prefix = Integer.parseInt(arr_str[1]);
                btscan_suffix = Integer.parseInt(arr_str[2]);
            }
        } catch (Exception e) {
            GlobalPer.s_ShowError(c,e.getMessage());
            GlobalPer.s_ShowMessage(c,"Требуется повторная настройка сканера!");
            GlobalPer.f_FileDelete(c,"optscanner");
            // The MAC may already have been assigned before a number failed to parse, so it is
            // cleared here to keep conn_stat at 0. A prefix parsed before the failure keeps its
            // value.
            btscan_mac = "";
        }

        if (!btscan_mac.equals(""))
            btscan_conn_stat = 1;
    }

    //Сохранить настройки подключенного сканера
    public static void s_SetScannerOpt(Context c){
        // Writes the layout that s_Initialization parses: MAC, prefix and suffix joined by ";".
        GlobalPer.f_FileSaveFromString(c,"optscanner", btscan_mac + ";" + btscan_prefix + ";" + btscan_suffix );
    }

    //Получить список сопряжённых устройств
    public static String[] s_GetDevList(Context c){
        // Stays null when the adapter is missing, when Bluetooth is off, or when no devices are
        // bonded, so callers must handle null rather than an empty array.
        String[] tmp_arr = null;

        if (bt_adapt == null) {
            GlobalPer.s_ShowError(c,"Блютуз не найден");
        } else if (bt_adapt.isEnabled()) {   //Bluetooth включен?
            Set<BluetoothDevice> pairedDevices = bt_adapt.getBondedDevices();   //Cписок устройств

            if (pairedDevices.size() > 0) {
                tmp_arr = new String[pairedDevices.size()];
                int curr_dev = 0;
                // The array follows the set's iteration order, which is not sorted; curr_dev fills
                // the slots from 0 upward.
                for (BluetoothDevice device : pairedDevices){
                    // Each entry is two lines, the name and then the address. A null name becomes
                    // the text "null" through string concatenation.
                    tmp_arr[curr_dev] = device.getName() + "\n" + device.getAddress();
                    curr_dev++;
                }
            }
        } else {
            GlobalPer.s_ShowError(c,"Блютуз не включен");
        }
        return tmp_arr;
    }

}
