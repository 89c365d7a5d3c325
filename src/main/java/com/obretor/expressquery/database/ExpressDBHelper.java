/*
 * Opens the app's SQLite database through one shared helper and, when the database file is first
 * created, builds three tables: tracked orders, their progress entries and the courier company
 * list. Callers use getWritableInstance, which creates the helper on its first call and reuses it
 * afterwards, so the Context passed on that first call is the one the helper keeps. Progress rows
 * relate to order rows only through the shared UID text column; no foreign key is declared.
 */
package com.obretor.expressquery.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DBHelper implements DB opening
 * Singleton with static creation
 */
public class ExpressDBHelper extends SQLiteOpenHelper{
    private static final String DB_NAME = "express.db";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the database file and calls
     * onUpgrade when this one is higher.
     */
    private static final int DB_VERSION = 1;
    private Context mContext;

    /*
    DATATABLES INIT SQL and a Singleton
     */
    private static ExpressDBHelper sExpressDBHelper;

    /**
     * Returns the writable database of the single helper; SQLiteOpenHelper keeps the opened
     * database and hands back the same one while it stays open.
     */
    public static SQLiteDatabase getWritableInstance(Context context){
        if (sExpressDBHelper == null) { sExpressDBHelper = new ExpressDBHelper(context); }
        return sExpressDBHelper.getWritableDatabase();
    }

    private static final String CREATE_ORDER = "create table ExpressOrder ("
            + "id integer primary key autoincrement, "
            + "UID text, "
            + "com text, "
            + "comCNName text, "
            + "num text, "
            + "ischeck, "
            + "state text, "
            + "status text, "
            + "remark text, "
            + "JSON text, "
            + "isRead integer, "
            + "latestProgress integer, "
            + "lastUpdate integer, "
            + "addTime integer)";

    private static final String CREATE_DATA = "create table ExpressData ("
            + "id integer primary key autoincrement, "
            + "UID text, "
            + "time integer, "
            + "context text)";

    private static final String CREATE_COMPANY = "create table CompanyList ("
            + "id integer primary key autoincrement, "
            + "comCode text, "
            + "comName text, "
            + "available text, "
            + "tel text)";


    /*
    Constructor
     */
    private ExpressDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        mContext = context;
    }

    private ExpressDBHelper(Context context, int version) {
        this(context, DB_NAME, null, version);
    }

    private ExpressDBHelper(Context context){
        this(context, DB_NAME, null, DB_VERSION);
    }



    /*
    CREATE/UPGRADE automatically
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The framework runs onCreate inside a transaction, so if any statement fails, none of the
        // tables are kept.
        sqLiteDatabase.execSQL(CREATE_ORDER);
        sqLiteDatabase.execSQL(CREATE_DATA);
        sqLiteDatabase.execSQL(CREATE_COMPANY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

}
