/*
 * Keeps the app's shared state in static fields and offers helpers that store it as semicolon- or
 * hash-separated text files in the app's private files directory. Document headers live in
 * docs.txt as id;type;name lines, their goods rows in docsgoods.txt as doc_id;barcode;values, the
 * goods catalogue in goods.txt, and sync settings in optsync.txt. Readers mostly scan a file line
 * by line and load a match into the curr_goods_* fields. Writers rebuild the whole text and pass
 * it to f_FileSaveFromString, which swaps the file through a .txt.pr backup. Most paths are built
 * from my_path, so it has to be set before any file helper runs, and most errors are caught and
 * shown as Toasts instead of thrown.
 */
package ru.quavonia.tsd;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The instance methods keep no instance state of their own; they read and write the same static
 * fields as the static helpers, so values such as curr_doc_id and curr_doc_type are their real
 * inputs and outputs.
 */
public class GlobalPer 
{
	//Обобщеные глобальные переменные и функции которые могут понадобиться в любой активити
	
	public static String ftp_string;
		
	//путь к файлам настроек, закачки и т.д.
	public static String my_path;
	public static String curr_window;
	//текущий тип документа
	public static int curr_doc_type;
	//текущий выбор номера документа
	public static int curr_doc_id;
	//следующий номер после номера последнего документа
	public static int next_doc_id;
	//реквизиты текущего товара
	public static String curr_goods_barcode;
	public static String curr_goods_type;
	public static String curr_goods_name;
	public static String curr_goods_price_pr;
	public static String curr_goods_price_rozn;
	public static String curr_goods_amount;
	//ручной ввод кода товара
	public static boolean manual_goods_add;
	//наша организация по умолчанию
	public static String my_upc;
	//текст ошибки в потоке
	public static String thread_err_text;
	//сообщение о том что происходит в потоке
	public static String thread_message_text;
	//индикатор проведения обмена
	public static int sync_status;
	//параметры синхронизации
	public static String sync_type;
	public static String sync_ftpserver;
	public static String sync_ftplogin;
	public static String sync_ftppass;
	
	//массивы для сканируемых товаров и марок
	public static String[] ScanGoodsBarcode = {};
	/**
	 * Parallel to ScanGoodsBarcode: entry i of the price, quantity and marks arrays belongs to
	 * barcode i, and every loader resizes all four together.
	 */
	public static String[] ScanGoodsPrice = {};
	public static String[] ScanGoodsQuan = {};
	//сколько марок хранить - 999
	public static String ScanGoodsMarks[][] = {};
	/**
	 * Base file names; the file helpers prefix my_path and append ".txt". The scanned goods file
	 * holds one line per barcode as barcode#price#quantity#mark1#mark2..., for example 123#0#2#M1.
	 */
	public static String file_scan_goods = "goods_scan";
	//отдельно список отсканированных марок
	public static String file_scan_goods_only_marks = "goods_scan_only_marks";
	
	public static boolean mode_scan_only_marks;
	
	/**
	 * Appends a slash because callers concatenate file names straight onto the returned path;
	 * openFileInput in the document readers opens files in this same directory, so both kinds of
	 * access reach the same files only when my_path holds this value.
	 */
	public static String f_GetMyPath(Context con) //Активити текущая, возвращает путь к приложению
	{
		File fil = con.getFilesDir();
		return fil+"/";
	}
	
	public static void s_GetSyncOpt(Context con) //Активити текущая, получаем настройки синхронизации
	{
		try
		{
			String[] arr_str;
			// Reads optsync.txt with five fields in the order type;upc;server;login;password, as
			// written by s_SetSyncOpt; a missing file gives null and the defaults below.
			String tmp_str = f_FileReadToString(con, "optsync");
			if(tmp_str==null)
			{
				sync_type = "im";
				my_upc = "";
				sync_ftpserver = "";
				sync_ftplogin = "";
				sync_ftppass = "";
			}
			else
			{
				// The -1 limit keeps trailing empty fields, so "im;;;;" still yields five entries;
				// a file with fewer than five fields throws ArrayIndexOutOfBoundsException, caught
				// below and shown as a short Toast, with the fields already assigned kept.
				arr_str = tmp_str.split(";", -1);
				sync_type = arr_str[0];
				my_upc = arr_str[1];
				sync_ftpserver = arr_str[2];
				sync_ftplogin = arr_str[3];
				sync_ftppass = arr_str[4];
			}
		}
		catch (Exception e) 
		{
			Toast.makeText(con, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	public static void s_SetSyncOpt(Context con, String type, String supc, String sftps, String sftpl, String sftpp) //Активити текущая, записываем настройки синхронизации
	{
		// Semicolons are stripped from the four free-text values so the saved line always splits
		// back into five fields, e.g. a server typed as "a;b" is stored as "ab"; type is written
		// as given.
		supc = supc.replace(";", "");
		sftps = sftps.replace(";", "");
		sftpl = sftpl.replace(";", "");
		sftpp = sftpp.replace(";", "");
		
		// Fields are updated before the write, so memory holds the new settings even if
		// f_FileSaveFromString returns false.
		sync_type = type;
		my_upc = supc;
		sync_ftpserver = sftps;
		sync_ftplogin = sftpl;
		sync_ftppass = sftpp;
		
		f_FileSaveFromString(con, "optsync", type+";"+supc+";"+sftps+";"+sftpl+";"+sftpp);
	}
	
	/**
	 * Hashes the string's default-charset bytes and returns 32 lowercase hex digits; if MD5 is
	 * unavailable it prints the error and returns the input unchanged.
	 */
	public String MD5(String md5) 
	{
		try 
		{
		    MessageDigest md = MessageDigest.getInstance("MD5");
		    byte[] array = md.digest(md5.getBytes());
		    StringBuffer sb = new StringBuffer();
		    for (int i = 0; i < array.length; ++i) 
		    {
		    	// OR-ing 0x100 forces three hex digits so substring(1,3) keeps a leading zero:
		    	// byte 0x0A becomes 0x10A, "10a", then "0a".
		    	sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
		    }
		    return sb.toString();
		} 
		catch (NoSuchAlgorithmException e) 
		{
			System.err.println(e.toString());
		}
		return md5;
	}
	
	public static void s_ShowError(Context Con, String str)
	{
		Toast.makeText(Con, "Ошибка приложения:\n"+str, Toast.LENGTH_LONG).show();
	}
	
	public static void s_ShowSave(Context Con)
	{
		Toast.makeText(Con, "Сохранено", Toast.LENGTH_SHORT).show();
	}
	
	public static void s_ShowMessage(Context Con, String str)
	{
		Toast.makeText(Con, str, Toast.LENGTH_LONG).show();
	}
	
	public static String f_FileReadToString(Context Con, String nam_fil)
	{
		// Returns the whole file, null when the file does not exist or reading fails, and "" for
		// an empty file.
		String tmp_text = null;
		try
		{
			File file_db = new File(GlobalPer.my_path+nam_fil+".txt");
			if(file_db.exists())
			{
				FileInputStream inf = new FileInputStream(GlobalPer.my_path+nam_fil+".txt");
				// Sizes the buffer from available() and reads once, decoding with the platform
				// default charset.
				byte[] bytes = new byte[inf.available()];
				inf.read(bytes);
				inf.close();
				tmp_text = new String(bytes);
			}
		}
		catch (Exception e) 
		{
			s_ShowError(Con, e.getMessage());
		}	
		return tmp_text;
	}
	
	public static String[] f_FileReadToArr(Context Con, String nam_fil)
	{
		String tmp_arr[] = null;
		String tmp_str = f_FileReadToString(Con, nam_fil);
		if(tmp_str!=null)
		{
			try 
			{
				// split drops trailing empty strings, so a file ending in a newline gives no blank
				// last entry, while an empty file gives one element "", which the scan loaders
				// check for.
				tmp_arr = tmp_str.split("\n");
			} 
			catch (Exception e) 
			{  
				s_ShowError(Con, "f_ReadFromFileArr\n"+e.getMessage());
			}			
		}		
		return tmp_arr;
	}
	
	public static Boolean f_FileSaveFromString(Context Con, String nam_fil, String txt_fil)
	{
		// Writes in three steps: rename the old file to .txt.pr, write the new text, delete the
		// backup. If the rename fails nothing is written and false is returned; if the write fails
		// the backup stays on disk and false is returned with a Toast.
		Boolean def_err = true;
		
		File file_orig = new File(GlobalPer.my_path+nam_fil+".txt");
		File file_copy = new File(GlobalPer.my_path+nam_fil+".txt.pr");
		//если есть старый файл переименовываем в "pr"
		if(file_orig.exists())
		{
			if(!file_orig.renameTo(file_copy))
			{
				def_err = false;
			}
		}
		
		if(def_err)
		{
			try
			{
				FileOutputStream fos = new FileOutputStream(new File(GlobalPer.my_path+nam_fil+".txt"));
				fos.write(txt_fil.getBytes());
				fos.close();
				//старый удаляем
				def_err = !file_copy.exists() || file_copy.delete();		
			}			
			catch (Exception e) 
			{
				def_err = false;
				s_ShowError(Con, e.getMessage());
			}	
		}																	
		return def_err;
	}
	
	public static Boolean f_FileDelete(Context Con, String nam_fil)
	{
		// Returns true both when the file is deleted and when it never existed; only a failed
		// delete gives false with a Toast.
		Boolean def_err = true;	
		File file_del = new File(GlobalPer.my_path+nam_fil+".txt");
		if(file_del.exists())
		{
			def_err = file_del.delete();				
			if(!def_err)
			{
				s_ShowError(Con, "Ошибка удаления файла "+nam_fil);
			}
		}							
		return def_err;
	}
	
	/**
	 * Returns the docs.txt lines, decoded as UTF-8, whose type matches type_doc; num_row picks one
	 * column (0 id, 1 type, 2 name) instead of the whole line, and -1 keeps whole lines. As a side
	 * effect each call raises next_doc_id past the largest id it sees.
	 */
	public String[] f_fileReadDocs(Context con, int type_doc, int num_row) 
    {
		/*
		 * Получить спиок существующих документов с типом = type_doc
		 */
		
    	String tmp_arr[] = new String[999];
    	// Matching lines go into a fixed 999-slot buffer and are copied into an exact-size array
    	// at the end; a missing file gives a Toast and an empty array.
    	String fin_arr[];
    	int doc_amount = 0;
    	try
	    {
	      FileInputStream fileInput = con.openFileInput("docs.txt");
	      InputStreamReader reader = new InputStreamReader(fileInput, "UTF-8");
	      BufferedReader buffer = new BufferedReader(reader);
	      String lines;
	      while ((lines = buffer.readLine()) != null) 
	      {
	    	  String arr_check[] = lines.split(";"); 
	    	  //следующий номер после существующго максимального
	    	  if(next_doc_id-Integer.parseInt(arr_check[0])<=0)
	    	  {
	    		  // The test next_doc_id - id <= 0 means id >= next_doc_id, so next_doc_id only
	    		  // grows: starting at 1 with ids 3 and 5 it becomes 4, then 6. It runs before the
	    		  // type filter, so skipped documents count too, and the static value carries over
	    		  // between calls.
	    		  next_doc_id = Integer.parseInt(arr_check[0])+1;
	    	  }
	    	  
	    	  //пропускаем документы другого известного типа
		      if
		      (
		    	type_doc!=-1 //-1 - все типы документов
		    	&&
		    	(
		      	(
		    		Integer.valueOf(arr_check[1])!=0 //0-Поступление
		    		&&
		    		type_doc==0
		    	)
		      	||
		      	(
			      	Integer.valueOf(arr_check[1])!=1 //1-Цены
		    		&&
			      	type_doc==1
		    	)
		      	||
		      	(
			      	Integer.valueOf(arr_check[1])!=2 //2-Переоценка
			      	&&
			      	type_doc==2
		    	)
		      	||
		      	(
			   		Integer.valueOf(arr_check[1])!=3 //3-P-a+
			      	&&
			      	type_doc==3
		    	)
		      	||
		      	(
			      	Integer.valueOf(arr_check[1])!=4 //4-ОСТ
			      	&&
			      	type_doc==4
		    	)		      	
		      	||
		      	(
			      	Integer.valueOf(arr_check[1])!=10 //10-Приложения
			      	&&
			      	type_doc==10
		    	)
		    	)
		      )
		      {
		    	  // A line is skipped only when type_doc is one of 0, 1, 2, 3, 4 or 10 and the
		    	  // line's type differs; -1 or any other type_doc value keeps every line.
		    	  continue;
		      }
		      tmp_arr[doc_amount] = lines;
		      doc_amount = doc_amount + 1;
	      }
	      buffer.close();
    	} 
	      catch (FileNotFoundException e) 
	      {
	    	  s_ShowError(con, e.getMessage());
	      }
	      catch (IOException e) 
	      {
	    	  s_ShowError(con, e.getMessage());
	      } 
    	//отдаем окончательно
    	fin_arr = new String[doc_amount];
    	for(int i=0;i<doc_amount;i++)
        {
        	if(num_row!=-1)
        	{
        		// split without a limit drops trailing empty fields, so a header with an empty
        		// name has only two columns.
        		String tmp[] = tmp_arr[i].split(";"); 
        		fin_arr[i] = tmp[num_row];
        	}
        	else
        	{
        		fin_arr[i] = tmp_arr[i];
        	}      		      	  
        } 
    	return fin_arr;  	    	    	    
    }
	
	/**
	 * Returns the id of the first docs.txt line whose name column equals doc_name exactly, or 0
	 * when none matches or the file is missing.
	 */
	public int f_GetDocIDFromName(Context con, String doc_name)
    {
		/*
		 * По имени документа получить его ID
		 */
		
    	String lines, tmp_arr[];
    	int tmpIDDoc = 0;
    	try
	    {
	      FileInputStream fileInput = con.openFileInput("docs.txt");
	      InputStreamReader reader = new InputStreamReader(fileInput);
	      BufferedReader buffer = new BufferedReader(reader);
	      while ((lines = buffer.readLine()) != null) 
	      {
	    	  tmp_arr = lines.split(";"); 	    	  
	    	  if(doc_name.equals(tmp_arr[2]))
	    	  {
	    		  tmpIDDoc = Integer.parseInt(tmp_arr[0]);
	    		  break;
	    	  }	    			      		   
	      }
	      
	    } 
	      catch (FileNotFoundException e) 
	      {
	    	  s_ShowError(con, e.getMessage());
	      }
	      catch (IOException e) 
	      {
	    	  s_ShowError(con, e.getMessage());
	      } 	    	    	    
    	return tmpIDDoc;  	    	    	    
    }
	
	/**
	 * curr_doc_id 0 marks a document not yet saved, which gets the current date and time in
	 * year.month.day hour:minute form as its proposed name; otherwise the name of the line with
	 * that id is returned, or "empty" if no line has it.
	 */
	public String f_GetDocNameFromID(Context con)
    {
		/*
		 * По ID получить имя документа
		 */
		
		String tmpDocName = "empty";
    	String lines, tmp_arr[];
    	if(curr_doc_id==0)
    	{
    		//имя для нового документа
    		DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm");
    		tmpDocName = df.format(Calendar.getInstance().getTime()); 
    	}
    	else
    	{
        	try
    	    {
    	      FileInputStream fileInput = con.openFileInput("docs.txt");
    	      InputStreamReader reader = new InputStreamReader(fileInput);
    	      BufferedReader buffer = new BufferedReader(reader);
    	      while ((lines = buffer.readLine()) != null) 
    	      {
    	    	  tmp_arr = lines.split(";"); 
    	    	  
    	    	  if(curr_doc_id-Integer.parseInt(tmp_arr[0])==0)
    	    	  {
    	    		  tmpDocName = tmp_arr[2];
    	    		  break;
    	    	  }
    	    	     	    		   
    	      }
    	    }
    	    catch (FileNotFoundException e) 
    	    {
    	    	s_ShowError(con, e.getMessage());
    	    }
    	    catch (IOException e) 
    	    {
    	    	s_ShowError(con, e.getMessage());
    	    }
    	}     	    	    	    	    	
    	return tmpDocName;
    }
	
	/**
	 * Rewrites docs.txt with every header except those whose id equals doc_id, joined by newlines;
	 * only docs.txt is written, so rows of that document in docsgoods.txt stay in place.
	 */
	public void f_DocDelete(Context con, int doc_id)
    {
		/*
		 * Удалить документ
		 */
		
    	String tmp_arr[] = f_fileReadDocs(con, -1, -1);
    	String tmp_text = "";
    	String tmp[];
     	for(int i=0;i<tmp_arr.length;i++) 
	    {
     		tmp = tmp_arr[i].split(";");
		   	if(!(doc_id-Integer.parseInt(tmp[0])==0))
		   	{
		   		if(tmp_text!="")
	    		{
	    			tmp_text = tmp_text+"\n";
	    		}
		   		
		   		tmp_text = tmp_text+tmp_arr[i];
		   	} 
	    }
     	//сохраняем
     	f_FileSaveFromString(con, "docs", tmp_text);	  	    	    	    
    }
	
	/**
	 * Renames the current document or, when curr_doc_id is 0, creates it. The f_fileReadDocs call
	 * below also refreshes next_doc_id, which the creation branch then uses as the new id.
	 */
	public void f_DocSaveNumber(Context con, String new_name)
    {
		/*
		 * Записать номер документа или также создать если вызов из меню создания нового
		 */
		
    	String tmp_arr[] = f_fileReadDocs(con, -1, -1);
    	String tmp_text = "";
    	//в случае ручного указания номера - вдруг такой уже существует?
    	boolean name_exist = false;
    	String[] tmp;
    	for(int i=0;i<tmp_arr.length;i++) 
	    {
    		if(tmp_text!="")
    		{
    			tmp_text = tmp_text+"\n";
    		}
    		
   			tmp = tmp_arr[i].split(";");
		   	if(curr_doc_id==0)
		   	{
		   		// The duplicate check runs only for new documents and uses contains, so an
		   		// existing name "A12" also blocks "A1"; renaming an existing document is never
		   		// checked.
		   		if(tmp[2].contains(new_name))
		   		{
		   			name_exist = true;
		   		}
		   	}
		   	if(curr_doc_id-Integer.parseInt(tmp[0])==0)
		   	{
		   		// Keeps the id and type columns and replaces only the name.
		   		tmp_text = tmp_text+tmp[0]+";"+tmp[1]+";"+new_name;
		   	}
		   	else
		   	{
		   		tmp_text = tmp_text+tmp_arr[i];
		   	}		    	  	   	
	    }
     	if(name_exist)
     	{
     		s_ShowMessage(con, "Номер документа уже существует");
     	}
     	else
     	{
     		//новый
         	if(curr_doc_id==0)
         	{
         		curr_doc_id = next_doc_id;
         		if(tmp_text!="")
        		{
         			tmp_text = tmp_text+"\n";
        		}
         		tmp_text = tmp_text+curr_doc_id+";"+curr_doc_type+";"+new_name;
         	}
     		//сохраняем
         	f_FileSaveFromString(con, "docs", tmp_text);	    	    	    	    
     	}    	
    }
	
	/**
	 * Looks up s_bar in goods.txt (barcode;type;name;price_pr;price_rozn;amount) and copies the
	 * first exact match into the curr_goods_* fields; contains combined with equal length amounts
	 * to equality. All six fields are cleared first, so an unknown barcode leaves them empty.
	 */
	public void s_GoodsData(Context con, String s_bar)
    {
		/*
		 * Заполнить обшие переменные по штрихкоду
		 */
		
		curr_goods_barcode = "";
		curr_goods_type = "";
		curr_goods_name = "";
	 	curr_goods_price_pr = "";
	 	curr_goods_price_rozn = "";
	 	curr_goods_amount = "";
	 	String line, tmp_goods[];
	 	try
	 	{
	 		FileReader fileIn = new FileReader(GlobalPer.my_path+"goods.txt");
	 		BufferedReader buffIn = new BufferedReader(fileIn);
	 		while ((line = buffIn.readLine()) != null) 
		    {
	 			tmp_goods = line.split(";");	
		    	if((tmp_goods[0].contains(s_bar))&&(tmp_goods[0].length()==s_bar.length()))
		    	{	
		    		curr_goods_barcode = tmp_goods[0];
		    		curr_goods_type = tmp_goods[1];
		    		curr_goods_name = tmp_goods[2];
		    		curr_goods_price_pr = tmp_goods[3];
		    		curr_goods_price_rozn = tmp_goods[4];
		    		curr_goods_amount = tmp_goods[5];
		     		break;
		    	}     	    	  	   	
		    }	
	 		buffIn.close();
	 	}
	 	catch (FileNotFoundException e) 
 	    {
 	    	s_ShowError(con, e.getMessage());
 	    }
 	    catch (IOException e) 
 	    {
 	    	s_ShowError(con, e.getMessage());
 	    }
	}
	
	/**
	 * The value columns depend on curr_doc_type: type 0 has price_pr;price_rozn;amount, 1 has
	 * price_rozn;amount, 2 and 4 amount, 3 price_rozn; other types leave the three cleared fields
	 * empty.
	 */
	public void s_GoodsDataFromDoc(Context con)
    {
		/*
		 * Обновить цены и остаток по данным ранее записаным в документ
		 * на входе два глобальных параметра: curr_doc_id и curr_goods_barcode
		 */
		
		curr_goods_price_pr = "";
		curr_goods_price_rozn = "";
	 	curr_goods_amount = "";
	 	String line, tmp_goods[];
	 	try
	 	{
	 		FileReader fileIn = new FileReader(GlobalPer.my_path+"docsgoods.txt");
	 		BufferedReader buffIn = new BufferedReader(fileIn);
	 		while ((line = buffIn.readLine()) != null) 
		    {
	 			tmp_goods = line.split(";", -1);	
		    	// There is no break, so when several rows match, the last one wins; the -1 limit
		    	// keeps empty trailing values, so an empty amount is read as "".
		    	if((tmp_goods[0].equals(String.valueOf(curr_doc_id)))&&(tmp_goods[1].contains(curr_goods_barcode))&&(tmp_goods[1].length()==curr_goods_barcode.length()))
		    	{	
		    		if(curr_doc_type==0)
		    		{
		    			curr_goods_price_pr = tmp_goods[2];
		    			curr_goods_price_rozn = tmp_goods[3];
		    			curr_goods_amount = tmp_goods[4];
			    	}
		    		else if(curr_doc_type==1)
		    		{
		    			curr_goods_price_rozn = tmp_goods[2];
		    			curr_goods_amount = tmp_goods[3];
		     		}
		    		else if(curr_doc_type==2)
		    		{
		    			curr_goods_amount = tmp_goods[2];
		    		}
		    		else if(curr_doc_type==3)
		    		{
		    			curr_goods_price_rozn = tmp_goods[2];
		    		}
		    		else if(curr_doc_type==4)
		    		{
		    			curr_goods_amount = tmp_goods[2];
		    		}
		     	}     	    	  	   	
		    }	
	 	}
	 	catch (FileNotFoundException e) 
 	    {
 	    	s_ShowError(con, e.getMessage());
 	    }
 	    catch (IOException e) 
 	    {
 	    	s_ShowError(con, e.getMessage());
 	    }
	}
	
	/**
	 * Rebuilds docsgoods.txt, replacing the first row of the current document with the same
	 * barcode by the current field values and copying all other rows unchanged; if none matched, a
	 * row is appended. Types 1 to 4 use the shorter layouts read by s_GoodsDataFromDoc, every
	 * other type the three-value layout.
	 */
	public void s_DocGoodsSave(Context con)
    {
		/*
		 * Записать данные в документ
		 */
		
		String tmp_iddoc = String.valueOf(curr_doc_id);
		String line, tmp_goods[], text_data = "";
 		Boolean goods_exist = false;
 		try
	 	{
	 		FileReader fileIn = new FileReader(GlobalPer.my_path+"docsgoods.txt");
	 		BufferedReader buffIn = new BufferedReader(fileIn);
	 		while ((line = buffIn.readLine()) != null) 
		    {
	 			if(text_data!="")
	    		{
	 				text_data = text_data+"\n";
	    		}
	 			
	 			tmp_goods = line.split(";");	
		    	// goods_exist in the condition leaves later duplicate rows untouched once one row
		    	// has been replaced.
		    	if((!goods_exist)&&(tmp_goods[0].equals(tmp_iddoc))&&(tmp_goods[1].contains(curr_goods_barcode))&&(tmp_goods[1].length()==curr_goods_barcode.length()))
		    	{
		    		goods_exist = true;
		    		text_data = text_data+tmp_iddoc+";"+curr_goods_barcode+";";
		    		if(curr_doc_type==1)
			    		{
			    			text_data = text_data+curr_goods_price_rozn+";"+curr_goods_amount;
			    		}
			    		else if(curr_doc_type==2)
			    		{
			    			text_data = text_data+curr_goods_amount;
			    		}
			    		else if(curr_doc_type==3)
			    		{
			    			text_data = text_data+curr_goods_price_rozn;
			    		}
				    	else if(curr_doc_type==4)
			    		{
			    			text_data = text_data+curr_goods_amount;
			    		}
			    		else
			    		{
			    			text_data = text_data+curr_goods_price_pr+";"+curr_goods_price_rozn+";"+curr_goods_amount;
			    		} 	    	  									
		     	}
		    	else
		    	{
		    		text_data = text_data+line;		    
		    	}
		    }	
	 	}
	 	catch (FileNotFoundException e) 
 	    {
 	    	s_ShowError(con, e.getMessage());
 	    }
 	    catch (IOException e) 
 	    {
 	    	s_ShowError(con, e.getMessage());
 	    }
 		// Also reached when docsgoods.txt is missing: the read fails with a Toast, text_data stays
 		// empty, and the save creates the file with just this row, e.g. 6;123;99;3 for type 1 with
 		// price_rozn 99 and amount 3.
 		if(!goods_exist)
 		{
 			if(text_data!="")
    		{
 				text_data = text_data+"\n";
    		}
    		
 			text_data = text_data+tmp_iddoc+";"+curr_goods_barcode+";";
 			if(curr_doc_type==1)
			{
				text_data = text_data+curr_goods_price_rozn+";"+curr_goods_amount;
			}
			else if(curr_doc_type==2)
			{
				text_data = text_data+curr_goods_amount;
			}
			else if(curr_doc_type==3)
			{
				text_data = text_data+curr_goods_price_rozn;
			}
	    	else if(curr_doc_type==4)
			{
				text_data = text_data+curr_goods_amount;
			}
			else
			{
				text_data = text_data+curr_goods_price_pr+";"+curr_goods_price_rozn+";"+curr_goods_amount;
			} 
 		}
 		f_FileSaveFromString(con, "docsgoods", text_data);
    }
	
	/**
	 * Rewrites docsgoods.txt without any row of the current document whose barcode equals
	 * curr_goods_barcode; rows of other documents are kept.
	 */
	public void s_DocGoodsDelete(Context con)
    {
		/*
		 * Удалить товар из документа
		 */
		
		String tmp_iddoc = String.valueOf(curr_doc_id);
		String line, tmp_goods[], text_data = "";
 		try
	 	{
	 		FileReader fileIn = new FileReader(GlobalPer.my_path+"docsgoods.txt");
	 		BufferedReader buffIn = new BufferedReader(fileIn);
	 		while ((line = buffIn.readLine()) != null) 
		    {
	 			if(text_data!="")
	    		{
	 				text_data = text_data+"\n";
	    		}
	 			
	 			tmp_goods = line.split(";");	
		    	if(!((tmp_goods[0].equals(tmp_iddoc))&&(tmp_goods[1].contains(curr_goods_barcode))&&(tmp_goods[1].length()==curr_goods_barcode.length())))
		    	{
		    		text_data = text_data+line;		    	
		     	}     	    	  	   	
		    }	
	 	}
	 	catch (FileNotFoundException e) 
 	    {
 	    	s_ShowError(con, e.getMessage());
 	    }
 	    catch (IOException e) 
 	    {
 	    	s_ShowError(con, e.getMessage());
 	    }
 		f_FileSaveFromString(con, "docsgoods", text_data);
    }
	
	/**
	 * Builds display text for each row of the current document: barcode, goods name, then labelled
	 * values laid out by curr_doc_type. The file is read twice, first to count rows so the result
	 * array has exact size, then to fill it.
	 */
	public String[] f_fileReadDocGoods(Context con)
	{
		/*
		 * Получить список товаров документа
		 * на входе глобальный параметр curr_doc_id
		 */
		
		String line, arr_goods[], tmp_arr[];
		int tmp_index, line_amount = 0;
	 	try
	 	{
	 		FileReader fileIn = new FileReader(GlobalPer.my_path+"docsgoods.txt");
	 		BufferedReader buffIn = new BufferedReader(fileIn);
	 		while ((line = buffIn.readLine()) != null) 
		    {
	 			arr_goods = line.split(";", -1);	
		    	if(arr_goods[0].equals(String.valueOf(curr_doc_id)))
		    	{
		    		line_amount = line_amount + 1;
		     	}     	    	  	   	
		    }	
	 		buffIn.close();
	 	}
	 	catch (FileNotFoundException e) 
 	    {
 	    	s_ShowError(con, e.getMessage());
 	    }
 	    catch (IOException e) 
 	    {
 	    	s_ShowError(con, e.getMessage());
 	    }
 		tmp_arr = new String[line_amount];
 		//повторно читаем
 		tmp_index = 0;
 		try
	 	{
	 		FileReader fileIn = new FileReader(GlobalPer.my_path+"docsgoods.txt");
	 		BufferedReader buffIn = new BufferedReader(fileIn);
	 		while ((line = buffIn.readLine()) != null) 
		    {
	 			arr_goods = line.split(";", -1);	
		    	if(arr_goods[0].equals(String.valueOf(curr_doc_id)))
		    	{
		    		// s_GoodsData overwrites all curr_goods_* fields, so after this method they
		    		// hold the lookup result for the last listed row, not the item that was
		    		// current before.
		    		s_GoodsData(con, arr_goods[1]);
		    		//заносим результат
		    		tmp_arr[tmp_index] = arr_goods[1]+"\n";
		    		tmp_arr[tmp_index] = tmp_arr[tmp_index]+curr_goods_name+"\n";
		    		if(curr_doc_type==0)
		    		{
		    			tmp_arr[tmp_index] = tmp_arr[tmp_index]+"ЦенаПР:   "+arr_goods[2]+"\n";
			    		tmp_arr[tmp_index] = tmp_arr[tmp_index]+"ЦенаРОЗН: "+arr_goods[3]+"\n";
			    		tmp_arr[tmp_index] = tmp_arr[tmp_index]+"Кол-во:   "+arr_goods[4];
			    	}
		    		else if(curr_doc_type==1)
		    		{
			    		tmp_arr[tmp_index] = tmp_arr[tmp_index]+"ЦенаРОЗН: "+arr_goods[2]+"\n";
			    		tmp_arr[tmp_index] = tmp_arr[tmp_index]+"Кол-во:   "+arr_goods[3];
		     		}
		    		
		    		else if(curr_doc_type==2)
		    		{
		    			tmp_arr[tmp_index] = tmp_arr[tmp_index]+"Кол-во:   "+arr_goods[2];
		    		}
		    		
		    		else if(curr_doc_type==3)
		    		{
		    			tmp_arr[tmp_index] = tmp_arr[tmp_index]+"ЦенаРОЗН: "+arr_goods[2];
		    		}
			    	else if(curr_doc_type==4)
		    		{
		    			tmp_arr[tmp_index] = tmp_arr[tmp_index]+"Кол-во:   "+arr_goods[2];
		    		}
		    		
		    		tmp_index = tmp_index + 1;
		     	}     	    	  	   	
		    }	
	 		buffIn.close();
	 	}
	 	catch (FileNotFoundException e) 
 	    {
 	    	s_ShowError(con, e.getMessage());
 	    }
 	    catch (IOException e) 
 	    {
 	    	s_ShowError(con, e.getMessage());
 	    }
 		//возвращаем
		return tmp_arr;		
	}
	
	//Типа поиск номенклатуры
	public String[] f_fileReadGoodsSearch(Context con, int col_search, String goods_info, String type_goods)
	{
		/*
		 * col_search - номер колонки goods.txt для поиска
		 * goods_info - что пытаемся найти
		 * type_goods - тип позиций
		 *  Берем не больше 100 позиций.
		 */
		
		String line, arr_check[], tmp_arr[], arr_final[], tmp1, tmp2;
		// Column col_search matches when it contains goods_info ignoring case, and column 1 must
		// also contain type_goods, so an empty type_goods accepts any type. Results show the
		// catalogue stock in place of document amounts, and at most 100 are collected.
		int goods_found, num_pos = 100;
		
		tmp_arr = new String[num_pos];
		goods_found = 0;
		//если поиск пустой возвращаем пустой массив
		if(goods_info=="")
		{
			// This early exit returns the 100-slot buffer with every entry null, not the
			// exact-size array built at the end.
			return tmp_arr;
		}
	 	try
	 	{
	 		FileReader fileIn = new FileReader(GlobalPer.my_path+"goods.txt");
	 		BufferedReader buffIn = new BufferedReader(fileIn);
	 		while ((line = buffIn.readLine()) != null) 
		    {
	 			arr_check = line.split(";");
	 			
	 			//все переводим в нижний регистр
	 			tmp1 = arr_check[col_search].toLowerCase();
	 			tmp2 = goods_info.toLowerCase();
	 			
	 			if(tmp1.contains(tmp2))
		    	{	
	 				//проверяем тип
	 				if(arr_check[1].contains(type_goods))
	 				{
	 					//заносим результат
			    		tmp_arr[goods_found] = arr_check[0]+"\n";
			    		tmp_arr[goods_found] = tmp_arr[goods_found]+arr_check[2]+"\n";
			    		if(curr_doc_type==0)
			    		{
			    			tmp_arr[goods_found] = tmp_arr[goods_found]+"ЦенаПР:   "+arr_check[3]+"\n";
			    			tmp_arr[goods_found] = tmp_arr[goods_found]+"ЦенаРОЗН: "+arr_check[4]+"\n";
			    			tmp_arr[goods_found] = tmp_arr[goods_found]+"Остаток:   "+arr_check[5];
				    	}
			    		else if(curr_doc_type==1)
			    		{
				    		tmp_arr[goods_found] = tmp_arr[goods_found]+"ЦенаРОЗН: "+arr_check[4]+"\n";
				    		tmp_arr[goods_found] = tmp_arr[goods_found]+"Остаток:   "+arr_check[5];
			     		}
			    		
			    		else if(curr_doc_type==2)
			    		{
			    			tmp_arr[goods_found] = tmp_arr[goods_found]+"Остаток:   "+arr_check[5];
			    		}
			    		
			    		else if(curr_doc_type==3)
			    		{
			    			tmp_arr[goods_found] = tmp_arr[goods_found]+"ЦенаРОЗН: "+arr_check[4];
			    		}
				    	else if(curr_doc_type==4)
			    		{
			    			tmp_arr[goods_found] = tmp_arr[goods_found]+"Остаток:   "+arr_check[5];
			    		}
	 					
						goods_found = goods_found + 1;
	 				}
	 				
	 				// The limit check sits in the match branch but counts only entries that passed
	 				// the type test, so the loop ends right after the 100th stored result.
	 				if((num_pos-goods_found)==0)
		    		{
		    			break;
		    		}  	      	      	    	    	    	    	    	    
		    	}     	    	  	   	
		    }	
	 	}
	 	catch (FileNotFoundException e) 
 	    {
 	    	s_ShowError(con, e.getMessage());
 	    }
 	    catch (IOException e) 
 	    {
 	    	s_ShowError(con, e.getMessage());
 	    }
		//возвращаем
	 	arr_final = new String[goods_found];
	 	for(int i=0;i<goods_found;i++) 
	    {
	 		arr_final[i] = tmp_arr[i];
	    }
		return arr_final;		
	}
	
	//массив отсканированных товаров
	
	public static void s_ScanGoodsRecToFile(Context con)
	{
		// Serializes the in-memory scan arrays to goods_scan.txt, one line per barcode; entries
		// with an empty barcode are omitted, which is how s_ScanGoodsDelete removes rows.
		String text_data="";
		
		try
	 	{
			 	//записываем количество и цены если есть
			 	int indm;
				for(int ind=0;ind<ScanGoodsBarcode.length;ind++) 
			    {
					if(!ScanGoodsBarcode[ind].equals(""))
					{
						if(!text_data.equals(""))
						{
							text_data = text_data+"\n";
						}
						// Price and quantity are written even when empty, keeping the
						// barcode#price#quantity prefix that the loaders read by position.
						text_data = text_data+ScanGoodsBarcode[ind]+"#"+ScanGoodsPrice[ind]+"#"+ScanGoodsQuan[ind];
						//идем по маркам до конца заполнения
						indm = 0;
						while(true)
						{
							if((!(indm<999))||(ScanGoodsMarks[ind][indm]==null))
							{
								break;
							}
							
							text_data = text_data+"#"+ScanGoodsMarks[ind][indm];
							indm++;
						}
					}
			    }
				//сереализуем в файл
				f_FileSaveFromString(con, file_scan_goods, text_data);
	 	}
	 	catch (Exception e) 
	    {
	 		s_ShowError(con, "s_ScanGoodsRecToFile:\n"+e.getMessage());
	    }
	}
	
	public static void s_ScanGoodsLoadFromFile(Context con)
	{			
		try
	 	{
			// A missing file leaves the arrays unchanged; an empty file, left after the last row
			// was removed, yields one "" element and is turned into zero rows.
			String tmp_arr[] = f_FileReadToArr(con, file_scan_goods);	 				 	
			//пустой файл (удалена последняя позиция) - товаров нет
			if(tmp_arr!=null && tmp_arr[0].equals(""))
			{
				tmp_arr = new String[0];
			}
			if(tmp_arr!=null)
			{
				ScanGoodsBarcode = new String[tmp_arr.length];
				ScanGoodsPrice = new String[tmp_arr.length];
				ScanGoodsQuan = new String[tmp_arr.length];
				// Every row gets a fresh 999-slot marks array, so marks beyond the 999th in the
				// file are not loaded.
				ScanGoodsMarks = new String[tmp_arr.length][999];
				String tmp_arr2[];
				
				for(int ind=0;ind<tmp_arr.length;ind++)
				{
					tmp_arr2 = tmp_arr[ind].split("#", -1);
					//начиная с 3 стоят марки если есть
					ScanGoodsBarcode[ind] = tmp_arr2[0];
					ScanGoodsPrice[ind] = tmp_arr2[1];
					ScanGoodsQuan[ind] = tmp_arr2[2];
					//идем по маркам до конца заполнения
					int indm = 0;
					while(true)
					{
						// Stops when all fields after the third are used: "123#5#1#A#B" has five
						// fields, so marks A and B go into slots 0 and 1 and the loop ends at indm
						// 2.
						if((!(indm<999))||((tmp_arr2.length-3))<(indm+1))
						{
							break;
						}
						
						ScanGoodsMarks[ind][indm] = tmp_arr2[indm+3];
						indm++;
					}
				}
			}
	 	}
	 	catch (Exception e) 
	    {
	 		s_ShowError(con, "s_ScanGoodsLoadFromFile:\n"+e.getMessage());
	    }
	}
	
	public static void s_ScanGoodsAdd(Context con, String barcode, String mark, String price, String quan)
	{
	 	// Records one scan of barcode, optionally with a mark, price or quantity. It reads
	 	// goods_scan.txt rather than the in-memory arrays, rebuilds all four arrays with one extra
	 	// row when the barcode is new, applies the change, writes the file back and plays the
	 	// default notification sound. An empty barcode returns at once.
	 	try
	 	{
		 	int indm;
		 	//в принципе если код пустой выходим нафиг
		 	if(barcode.equals(""))
			{
				return;
			}
			
		 	boolean exist_goods = false;
		 	
		 	//читаем массив из файла
		 	String tmp_arr[] = f_FileReadToArr(con, file_scan_goods);	 				 	
		 	//пустой файл - товаров нет
		 	if(tmp_arr!=null && tmp_arr[0].equals(""))
			{
				tmp_arr = new String[0];
			}
		 	String tmp_arr2[];
		 	int length_arr;
			if(tmp_arr!=null)
			{
				//сразу резервируем место для предпологаемого общего количества
				length_arr = tmp_arr.length;
				//смотрим наличие данного товара по коду
				for(int ind=0;ind<tmp_arr.length;ind++) 
			    {
					tmp_arr2 = tmp_arr[ind].split("#", -1);
					// Only the presence of the barcode is decided here; the rows are parsed again
					// below when the arrays are filled.
					if(tmp_arr2[0].equals(barcode))
					{
						exist_goods = true;
						break;
					}
			    }
				//если еще не существует уточняем размерность
				if(!exist_goods)
				{
					// length_arr is the stored row count plus one for a new barcode, and the new
					// row goes in the last slot.
					length_arr = length_arr + 1;							
				}
			}
			else
			{
				length_arr = 1;
			}
		
			//готовим массивы
			ScanGoodsBarcode = new String[length_arr];
			ScanGoodsPrice = new String[length_arr];
			ScanGoodsQuan = new String[length_arr];
			//может хранить максимум 999 уникальных марок
			ScanGoodsMarks = new String[length_arr][999];
			//если что то есть заполняем значения
			if(tmp_arr!=null)
			{
				for(int ind=0;ind<tmp_arr.length;ind++) 
			    {
					tmp_arr2 = tmp_arr[ind].split("#", -1);
					ScanGoodsBarcode[ind] = tmp_arr2[0];
					ScanGoodsPrice[ind] = tmp_arr2[1];
					ScanGoodsQuan[ind] = tmp_arr2[2];
					//ранее сохраненные марки, начиная с 3 если есть
					for(indm=0;indm<999;indm++)
					{					
						// Copies every stored mark of the row into the new arrays so the rewrite
						// keeps them.
						if(((tmp_arr2.length-3>=indm+1)))
						{
							ScanGoodsMarks[ind][indm] = tmp_arr2[indm+3];
						}
					}
					
					//поиск позиции, увеличивать и добавлять марку если таковой нет
					if(tmp_arr2[0].equals(barcode))
					{
						//цены можем писать из документа или перезаписать
						if(price!=null)
						{
							ScanGoodsPrice[ind] = price;
						}				
						// An explicit quan replaces the count; when a mark comes with it, the mark
						// step below still subtracts one from that value.
						if(quan!=null)
						{
							ScanGoodsQuan[ind] = quan;
						}
						else
						{
							//только если не пришла марка
							if(mark==null)
							{
								// Quantity is stored as a Double string, so "1" becomes "2.0"
								// after one plain scan.
								ScanGoodsQuan[ind] = String.valueOf(Double.parseDouble(ScanGoodsQuan[ind])+1);
							}							
						}
						
						//если пришла марка - записываем если ее еще нет
						if(mark!=null)
						{
							//идем по маркам до конца заполнения
							indm = 0;
							while(true)
							{
								if(!(indm<999))
								{
									break;
								}	
								//добавляем если ее нет - остаток по коду уменьшаем
								if(ScanGoodsMarks[ind][indm]==null)
								{
									// A new mark moves one unit from the plain quantity to the
									// marks: quantity 2 with no marks becomes "1.0" with one mark,
									// so quantity plus marks stays the same; a mark already
									// present changes nothing.
									ScanGoodsQuan[ind] = String.valueOf(Double.parseDouble(ScanGoodsQuan[ind])-1);
									ScanGoodsMarks[ind][indm] = mark;
									break;
								}
								
								//если уже записана эта марка обломс
								if(ScanGoodsMarks[ind][indm].equals(mark))
								{
									break;
								}
								
								indm++;
							}
						}
					}				
			    }
			}
			
			//если не было в отсканированных то добавляем со значениями по умолчанию
			if(!exist_goods)
			{
				ScanGoodsBarcode[length_arr-1] = barcode;
				if(price==null)
				{
					ScanGoodsPrice[length_arr-1] = "0";
				}
				else
				{
					ScanGoodsPrice[length_arr-1] = price;
				}
				if(quan==null)
				{
					ScanGoodsQuan[length_arr-1] = "1";
				}
				else
				{
					ScanGoodsQuan[length_arr-1] = quan;
				}	
				
				if(mark!=null)
				{
					//если сразу с маркой - остаток 0, марка для 1
					ScanGoodsQuan[length_arr-1] = "0";
					ScanGoodsMarks[length_arr-1][0] = mark;
				}				
			}
			
			// Writing back keeps file and memory in step; the sound plays only if nothing threw
			// before this point.
			s_ScanGoodsRecToFile(con);
			//звуковой сигнал если нашли
			Uri notify = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(con, notify);
			if(r!=null) r.play();
	 	}
	 	catch (Exception e) 
	    {
	 		s_ShowError(con, "s_ScanGoodsAdd:\n"+e.getMessage());
	    }
	}
	
	/**
	 * Appends mark as a new line to goods_scan_only_marks.txt without checking for duplicates,
	 * then plays the notification sound; an empty mark is ignored.
	 */
	public static void s_ScanMarkAdd(Context con, String mark)
	{
	 	try
	 	{	
			//возьмем марку
		 	String tmp_str;
		 	//проверка недобора
		 	if(mark.equals(""))
			{
				return;
			}
			
			// The whole file is read and rewritten on every scan, so the cost grows with the
			// number of marks stored.
			tmp_str = f_FileReadToString(con, file_scan_goods_only_marks);
			if(tmp_str!=null)
			{
				tmp_str = tmp_str+"\n";
			}
			else
			{
				tmp_str = "";
			}
			tmp_str = tmp_str + mark;
			
			//сереализация в файл
			f_FileSaveFromString(con, file_scan_goods_only_marks, tmp_str);
			
			//звуковой сигнал 
			Uri notify = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(con, notify);
			if(r!=null) r.play();
	 	}
	 	catch (Exception e) 
	    {
	 		s_ShowError(con, "s_ScanGoodsAdd:\n"+e.getMessage());
	    }
	}
	
	public static void s_ScanGoodsDelete(Context con, String barcode)
	{
	 	try
	 	{
	 		// Works on the in-memory arrays as currently loaded: every row with this barcode is
	 		// blanked, the writer skips blank rows, and the reload compacts the arrays to the
	 		// remaining rows.
	 		for(int ind=0;ind<ScanGoodsBarcode.length;ind++) 
		    {
				if(ScanGoodsBarcode[ind].equals(barcode))				
				{
					ScanGoodsBarcode[ind] = "";
				}
		    }	
	 		s_ScanGoodsRecToFile(con);
	 		
	 		//перечитываем
	 		s_ScanGoodsLoadFromFile(con);
	 	}
	 	catch (Exception e) 
	    {
	 		s_ShowError(con, "s_ScanGoodsDelete:\n"+e.getMessage());
	    }
	}
	
	public static void s_ScanGoodsDeleteMarks(Context con, String barcode)
	{
	 	try
	 	{		 			 
	 		// Clears the marks of the first row with this barcode only, then saves; its quantity
	 		// is left as it is, so the units that had marks are not added back to it.
	 		for(int ind=0;ind<ScanGoodsBarcode.length;ind++) 
		    {
				if(ScanGoodsBarcode[ind].equals(barcode))				
				{	
					//очищаем все марки позиции
					for(int indm=0;indm<999;indm++) 
				    {
						ScanGoodsMarks[ind][indm] = null;
				    }
					break;
				}
		    }
	 		s_ScanGoodsRecToFile(con);
	 	}
	 	catch (Exception e) 
	    {
	 		s_ShowError(con, "s_ScanGoodsDeleteMarks:\n"+e.getMessage());
	    }
	}
	
	public static int f_ScanGoodsMarksQuan(Context con, String barcode)
	{
		/*
		 * Возвращает количество марок в позиции по штрихкоду
		 */
		
		int quan_marks = 0;
	 	try
	 	{
	 		// Counts the marks of the first matching row up to the first null slot, which gives
	 		// the full count because marks are stored without gaps; an unknown barcode gives 0.
	 		for(int ind=0;ind<ScanGoodsBarcode.length;ind++) 
		    {
				if(ScanGoodsBarcode[ind].equals(barcode))				
				{
					for(int indm=0;indm<999;indm++) 
	  				{
						if(ScanGoodsMarks[ind][indm]!=null)
						{
							quan_marks = quan_marks + 1;
						}
						else
						{
							break;
						}					
	  				}
					
					break;
				}
		    }
	 	}
	 	catch (Exception e) 
	    {
	 		s_ShowError(con, "f_ScanGoodsMarksQuan:\n"+e.getMessage());
	    }
	 	return quan_marks;
	}
}
