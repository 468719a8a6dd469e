/*
 * Stores a user-given name and a connection count for each device address in one SQLite table.
 * Rows are keyed by address: insert adds a row, IsDeviceExict checks for one, and the getters and
 * setters look up the row by address. A setter changes nothing when no row has the address, and a
 * getter then returns an empty string or 0.
 */
package com.IG.BluetoothManagerICS;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class BDeviceSqlHelper extends SQLiteOpenHelper
{
    private static final int SCHEMA_VERSION=1;
    private static final String DATABASE_NAME="bluetoothbanager.db";

    public BDeviceSqlHelper(Context context)
    {
        super(context, DATABASE_NAME, null, SCHEMA_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Column order is _id, address, my_name, connect_count, that is indexes 0 to 3. GetMyName
        // and GetConnectCount read indexes 2 and 3 from SELECT *, so they depend on this order.
        db.execSQL("CREATE TABLE bdevices (_id INTEGER PRIMARY KEY AUTOINCREMENT,address TEXT, my_name TEXT,connect_count INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    public void insert(String address,String my_name)
    {
        ContentValues cv=new ContentValues();

        cv.put("my_name", my_name);
        cv.put("address", address);
        cv.put("connect_count", 0);

        // No uniqueness is enforced, so calling this twice for one address stores two rows.
        getWritableDatabase().insert("bdevices", "address", cv);
    }

    public boolean IsDeviceExict(String sAdress)
    {
        Cursor c = getReadableDatabase().rawQuery("SELECT address FROM bdevices WHERE address=?",new String[]{String.valueOf(sAdress)});

        // Any number of matches counts, so duplicate rows still give true.
        boolean bExist = c.getCount() != 0;
        c.close();
        return bExist;
    }

    public void SetMyName(String sAdress,String my_name)
    {
        if(my_name == null)my_name = "Set Name";
        // A null or empty name is stored as "Set Name", never as an empty value.
        String s = my_name.equals("") ? "Set Name" : my_name;
        ContentValues args=new ContentValues();
        args.put("my_name",s);
        getWritableDatabase().update("bdevices",args,"address =?",new String[]{String.valueOf(sAdress)});
    }

    public String GetMyName(String sAdress)
    {
        String sResult;
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM bdevices WHERE address = ?",new String[]{String.valueOf(sAdress)});
        c.moveToFirst();
        // A missing row or a NULL my_name both give "", and with duplicate rows the first one
        // returned is used.
        if (c.getCount() == 0){c.close(); sResult = "";}else {sResult = c.getString(2);c.close(); if(sResult == null) sResult = "";}
        return sResult;
    }

    public void SetConnectCount(String sAdress,int iCount)
    {
        ContentValues args=new ContentValues();
        args.put("connect_count", iCount);
        getWritableDatabase().update("bdevices",args,"address =?",new String[]{String.valueOf(sAdress)});
    }

    public int GetConnectCount(String sAdress)
    {
        int i;
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM bdevices WHERE address = ?",new String[]{String.valueOf(sAdress)});
        c.moveToFirst();
        // A missing row gives 0, the same value insert stores for a new device.
        if (c.getCount() == 0){c.close();i = 0;}else {i = c.getInt(3);c.close();}
        return i;
    }

}
