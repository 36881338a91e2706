/*
 * Keeps user details, per-game scores and per-game play counts in a local SQLite database reached
 * through DB. open() must run before any query method, because it sets the shared sql handle that
 * all of them use. Data goes in and out as strings: records start with full-width ＄ and fields are
 * split by full-width ＠. Most methods catch their own exceptions, so an empty table gives an empty
 * string, "0" or a skipped update rather than an error.
 */
package r7eq.msx;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class Query
{
    private DB db;
    /**
     * Null until open() runs, and the query methods use it without checking.
     */
    private SQLiteDatabase sql;

    Query(Context context)
    {
        this.db = new DB(context);
    }

    void open() throws SQLException
    {
        sql = this.db.getWritableDatabase();
    }

    void close()
    {
        this.db.close();
    }

    void setUserData(String data)
    {
        // Expects "head＄settings". Without a ＄, arr[1] throws here, and nothing catches it.
        String[] arr = data.split("＄");
        ContentValues cv = new ContentValues();
        cv.put("UsrSettings", arr[1]);
        // Index 0 of the ＠ parts is skipped. For "x＠Ann＠NZ＄s", the name is Ann, the country is NZ,
        // and mobile and email fall back to "" because indexes 3 and 4 are out of bounds.
        arr = arr[0].split("＠");
        try
        {
            cv.put("UsrName", arr[1]);
        }
        catch(Exception ex)
        {
            cv.put("UsrName", "");
        }
        try
        {
            cv.put("UsrCountry", arr[2]);
        }
        catch(Exception ex)
        {
            cv.put("UsrCountry", "");
        }
        try
        {
            cv.put("UsrMobile", arr[3]);
        }
        catch(Exception ex)
        {
            cv.put("UsrMobile", "");
        }
        try
        {
            cv.put("UsrEMail", arr[4]);
        }
        catch(Exception ex)
        {
            cv.put("UsrEMail", "");
        }
        // A null where clause updates every row of sys_user.
        sql.update("sys_user", cv, null, null);
    }

    String getUserData()
    {
        try (Cursor cursor = sql.rawQuery("SELECT * FROM `sys_user`", null))
        {
            cursor.moveToFirst();
            // Column 2 holds the settings, and the part before its first ＠ becomes the language.
            // On an empty table getString throws, so no language is set and the method returns "".
            MainActivity.myLang = cursor.getString(2).split("＠")[0];
            return "＄" + cursor.getString(2);
        }
        catch(Exception ex)
        {
            return "";
        }
    }

    String getUserID()
    {
        try (Cursor cursor = sql.rawQuery("SELECT * FROM `sys_user`", null))
        {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
        catch(Exception ex)
        {
            // "0" is returned when the table is empty or the read fails.
            return "0";
        }
    }

    String getScores()
    {
        StringBuilder ret = new StringBuilder();
        try (Cursor cursor = sql.rawQuery("SELECT * FROM `sys_score`", null))
        {
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                // Each row adds "＄c0＠c1＠c2". Two rows give two ＄-led records in one string.
                ret.append("＄");
                ret.append(cursor.getString(0));
                ret.append("＠");
                ret.append(cursor.getString(1));
                ret.append("＠");
                ret.append(cursor.getString(2));
                cursor.moveToNext();
            }
        }
        catch(Exception ex)
        {
        }
        return ret.toString();
    }

    // Current timestamp with Arabic-Indic and Persian digits turned into ASCII digits
    private String now()
    {
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
        date = date.replace("٠", "0");
        date = date.replace("١", "1");
        date = date.replace("٢", "2");
        date = date.replace("٣", "3");
        date = date.replace("٤", "4");
        date = date.replace("٥", "5");
        date = date.replace("٦", "6");
        date = date.replace("٧", "7");
        date = date.replace("٨", "8");
        date = date.replace("٩", "9");
        date = date.replace("۰", "0");
        date = date.replace("۱", "1");
        date = date.replace("۲", "2");
        date = date.replace("۳", "3");
        date = date.replace("۴", "4");
        date = date.replace("۵", "5");
        date = date.replace("۶", "6");
        date = date.replace("۷", "7");
        date = date.replace("۸", "8");
        date = date.replace("۹", "9");
        return date;
    }

    void point(String game)
    {
        ContentValues cv = new ContentValues();
        cv.put("ScrGame", game);
        // The name is used as a LIKE pattern, so % or _ in it can match other games.
        try (Cursor cursor = sql.rawQuery("SELECT * FROM `sys_score` WHERE `ScrGame` LIKE ?", new String[] { game }))
        {
            cursor.moveToFirst();
            // Column 2 holds the mark, so a stored 4 becomes 5. With no matching row getString
            // throws, and the catch inserts a new row with mark 1.
            cv.put("ScrMark", Integer.parseInt(cursor.getString(2)) + 1);
            sql.update("sys_score", cv, "`ScrGame` LIKE ?", new String[] { game });
        }
        catch(Exception ex)
        {
            cv.put("ScrMark", 1);
            sql.insert("sys_score", null, cv);
        }
    }

    public void game(String game)
    {
        ContentValues cv = new ContentValues();
        cv.put("GamName", game);
        // Unlike point(), a game with no row is not inserted, because the exception is swallowed.
        try (Cursor cursor = sql.rawQuery("SELECT * FROM `sys_game` WHERE `GamName` LIKE ?", new String[] { game }))
        {
            cursor.moveToFirst();
            cv.put("GamPlay", Integer.parseInt(cursor.getString(2)) + 1);
            sql.update("sys_game", cv, "`GamName` LIKE ?", new String[] { game });
        }
        catch(Exception ex)
        {
        }
    }

    public String getGames()
    {
        String ret = "";
        try (Cursor cursor = sql.rawQuery("SELECT * FROM `sys_game` ORDER BY `GamPlay` DESC", null))
        {
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                // Each name is prefixed with a space, so the result starts with one and lists the
                // most-played games first.
                ret += " " + cursor.getString(1);
                cursor.moveToNext();
            }
        }
        catch(Exception ex)
        {
        }
        return ret;
    }

    void sync(String data)
    {
        // Empty input leaves the user row unchanged.
        if(data.length() > 0)
        {
            ContentValues cv = new ContentValues();
            String[] arr = data.split("＄");
            cv.put("UsrID", arr[0]);
            int type = 0;
            // "{full}" sets type 1, "{demo}" sets −1, and any other tag sets 0.
            if(arr[1].equals("{full}"))
            {
                type = 1;
            }
            else if(arr[1].equals("{demo}"))
            {
                type = -1;
            }
            cv.put("UsrType", type);
            sql.update("sys_user", cv, null, null);
        }
    }
}
