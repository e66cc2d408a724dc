/*
 * Holds app-wide scratch values in public static fields that any class can read or write directly.
 * The fields last only as long as the process and are not synchronized. A value set on one screen
 * or thread is simply replaced by the next writer.
 */
package com.dorsazo.app.GlobalUtils;

import com.dorsazo.app.InfoItem.LuckyGameItem;

import java.util.ArrayList;

/**
 * 全域共用的暫存資料
 * **/
public class AppData {

     /**
      * Fields with no initializer start as null for String and list types and as 0 for int and
      * float, so readers must handle an unset value.
      */
     public static int app01 ;

    public static LuckyGameItem app02 = null;






    public static String app03;





    public static String app04;

    public static ArrayList<String> app05 ;



    public static String app06 ;
    public static String app07 ;
    public static String app08 ;
    public static String app09 ;
    public static String app10 ;
    public static String app11 ;





    public static String app15;

    public static String app37 ;
    public static String app38 ;
    public static String app39 ;
    public static String app40 ;
    public static String app41 ;
    public static String app42 ;
    public static String app43 ;



    /**
     * These lists start empty rather than null, so callers can add to them without creating them
     * first. Because they are shared, they keep their contents until some caller clears them.
     */
    public static ArrayList<String> app33 = new ArrayList<>();
    public static ArrayList<String> app44 = new ArrayList<>();





    public static int app45 = 0;
    public static ArrayList<String> app47 = new ArrayList<>();
    public static ArrayList<String> app48 = new ArrayList<>();


    public static ArrayList<String> app49 = new ArrayList<>();




    public static int app34 = 3000;
    public static ArrayList<String> app35 = new ArrayList<>();
    public static int app36 = 0;





    public static String app46 ;



    public static String app50;








    public static String app51 ;
    public static String app52 ;



    public static String app53 ;


    public static String app54 ;



    public static String app55 ;
    public static String app56 ;

    public static String app57;
    public static String app58;


    public static String app59 ;



    public static String app60;

    public static int app61;

    public static String app62 ;




    public static String app63 ;


    public static String app66 ;
    public static String app67 ;
    public static String app68 ;
    public static String app69 ;
    public static String app70 ;

    public static String app71 ;
    public static float app64 ;
    public static float app65 ;


}
