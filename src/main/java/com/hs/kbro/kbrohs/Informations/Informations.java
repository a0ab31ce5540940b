/*
 * Holds process-wide state in public static fields: screen sizes, login and repeat flags, the
 * current download ID and flag, selected days and hour, a file ID and URL, a pager index and lists
 * of file names. Other classes read and write these fields directly.
 */
package com.hs.kbro.kbrohs.Informations;

import java.util.ArrayList;
import java.util.List;

public class Informations {
    public static int width_px;
    public static int height_px;

    public static Boolean Autologin = false; // 快速登入
    public static Boolean repeatTime = false;
    public static long Download_ID = 0;

    public static boolean downloading = false;
    public static int width;
    public static int height;
    public static String OldDay = "";
    public static String OldDay_Shirink = "";
    public static String newDay = "";
    public static String newHour = "";


    public static String str_fileid = "";
    public static String str_url = "";

    public static int View_Pager_index = 0;

    public static String filename = "";
    /**
     * Both lists are created once and shared, so every caller reads and changes the same list
     * instance.
     */
    public static List<String> filename_List = new ArrayList<String>(); // 讀取檔名
    public static List<String> DownloadFile_List = new ArrayList<String>(); // 下載的檔名

}
