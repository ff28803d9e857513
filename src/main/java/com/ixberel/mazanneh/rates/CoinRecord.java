/*
 * Stores coin rates in a local SQLite table named coin and turns them into rows for a
 * SimpleAdapter list. Records are written one at a time through save and read back by query,
 * filtered by interval and optionally by sub. createAdapter runs that query, flattens each record
 * into a map keyed by ViewKey names, and pairs those keys with view ids held in the static
 * CoinColumnIds. CoinViewBinder then binds each value by the concrete class of its target view.
 * CoinColumnIds.setViewIds and layoutId must both be set before any adapter is built.
 */
package com.ixberel.mazanneh.rates;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixberel.mazanneh.R;
import com.ixberel.mazanneh.base.AppApplication;
import com.ixberel.mazanneh.base.AppDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CoinRecord
  {
    /**
     * Map keys for adapter rows; each constant's index equals its ordinal and selects its slot in
     * CoinColumnIds.viewIds.
     */
    private enum ViewKey
      {
        ctrl(0), title(1), today(2), yesterday(3), change(4), state(5);
        
        int index;
        
        private ViewKey(int i)
          {
            index = i;
          }
        
        public int getViewId()
          {
            // Returns the view id stored through CoinColumnIds, not the ordinal. setViewIds must
            // run before an adapter is built, or every id is 0.
            return CoinColumnIds.viewIds[index];
          }
      }
    
    /**
     * Declaration order sets the projection order that query passes, so fromCursor can read each
     * column at its ordinal even though the table declares _interval last.
     */
    private enum DbColumn
      {
        _id, _title, _main, _interval, _sub, _today, _yesterday
      }
    
    /**
     * View ids shared by every adapter. layoutId is passed as the row layout resource, so it
     * must hold a real layout id before createAdapter runs.
     */
    public static class CoinColumnIds
      {
        public static int layoutId = -1;
        static int[]      viewIds      = new int[6];
        
        /**
         * Argument order must follow ViewKey order, because each ViewKey reads its slot by a fixed
         * index from 0 to 5.
         */
        public static void setViewIds(int ctrl, int title, int today, int yesterday, int change, int state)
          {
            viewIds[0] = ctrl;
            viewIds[1] = title;
            viewIds[2] = today;
            viewIds[3] = yesterday;
            viewIds[4] = change;
            viewIds[5] = state;
          }
      }
    
    /**
     * The composite primary key (_id, _title, _interval) lets one coin appear once per interval;
     * save matches rows on these same three columns.
     */
    private static final String createSql = "create table if not exists coin ("
                                        + DbColumn._id.name() + " text not null, "
                                        + DbColumn._title.name() + " text not null, "
                                        + DbColumn._main.name() + " text not null, "
                                        + DbColumn._sub.name() + " text not null, "
                                        + DbColumn._today.name() + " double not null, "
                                        + DbColumn._yesterday.name() + " double not null, "
                                        + DbColumn._interval.name() + " text not null, "
                                        + "primary key(" + DbColumn._id.name()
                                        + " , "
                                        + DbColumn._title.name()
                                        + " , "
                                        + DbColumn._interval.name()
                                        + "));";
    
    // The table is created as soon as the class is loaded
    static
      {
        createTable();
      }
    
    private String            code         = "";
    private String            interval     = "";
    private String            main         = "";
    private String            sub          = "";
    private String            title        = "";
    private double            today        = 0.0;
    private double            yesterday    = 0.0;
    
    public String getCode()
      {
        return code;
      }
    
    public String getInterval()
      {
        return interval;
      }
    
    public String getMain()
      {
        return main;
      }
    
    public String getSub()
      {
        return sub;
      }
    
    public String getTitle()
      {
        return title;
      }
    
    public double getToday()
      {
        return today;
      }
    
    public double getYesterday()
      {
        return yesterday;
      }
    
    public void setCode(String c)
      {
        code = c;
      }
    
    public void setInterval(String i)
      {
        interval = i;
      }
    
    public void setMain(String m)
      {
        main = m;
      }
    
    public void setSub(String s)
      {
        sub = s;
      }
    
    public void setTitle(String t)
      {
        title = t;
      }
    
    public void setToday(double t)
      {
        today = t;
      }
    
    public void setYesterday(double y)
      {
        yesterday = y;
      }
    
    private static String[] getKeyNames()
      {
        // Builds the "from" array for SimpleAdapter: slot i holds the name of the ViewKey with
        // ordinal i, parallel to the array from getKeyViewIds.
        String[] s = new String[ViewKey.values().length];
        for (ViewKey key : ViewKey.values())
          {
            s[key.ordinal()] = key.name();
          }
        return s;
      }
    
    private static int[] getKeyViewIds()
      {
        // Slot i holds the view id for key i, so the names and ids line up pair by pair.
        int[] s = new int[ViewKey.values().length];
        for (ViewKey key : ViewKey.values())
          {
            s[key.ordinal()] = key.getViewId();
          }
        return s;
      }
    
    /**
     * Runs the query on the calling thread and builds the row list once, so the adapter does not
     * reflect later saves; showing fresh data needs a new adapter.
     */
    public static SimpleAdapter createAdapter(Context c, String sub, String interval)
      {
        SimpleAdapter a = new SimpleAdapter(c, // Context
            buildRows(c, sub, interval), // List of data as rows
            CoinColumnIds.layoutId, // Layout of each item
            getKeyNames(), // String[] of map keys
            getKeyViewIds()); // int[] view ids in the layout
        
        // The binder returns true for every view, so SimpleAdapter never applies its own default
        // binding.
        a.setViewBinder(new CoinViewBinder());
        return a;
      }
    
    private static List<Map<String, Object>> buildRows(Context c, String sub, String interval)
      {
        Vector<CoinRecord> records = CoinRecord.query(sub, interval);
        return toRows(records);
      }
    
    /**
     * A null Vector, which query returns when the lookup itself fails, yields an empty list.
     */
    private static List<Map<String, Object>> toRows(Vector<CoinRecord> records)
      {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        
        if (records != null)
          {
            for (CoinRecord rec: records)
              {
                final Map<String, Object> rowMap = new HashMap<String, Object>();
                rowMap.put(ViewKey.ctrl.name(), rec.code);
                rowMap.put(ViewKey.title.name(), rec.title);
                // Prices are truncated toward zero before display, so 1250.7 shows as 1250.
                rowMap.put(ViewKey.today.name(), (int) rec.today);
                rowMap.put(ViewKey.yesterday.name(), (int) rec.yesterday);
                // The difference is taken on the unrounded doubles and then truncated: 1250.7 and
                // 1200.2 give 50.5, stored as 50; 99.9 and 100.4 give -0.5, stored as 0, so the
                // shown prices 99 and 100 can differ while the change reads 0.
                int d = (int) (rec.today - rec.yesterday);
                rowMap.put(ViewKey.change.name(), d);
                // The same difference feeds the state key; if that view is an ImageView, the
                // binder turns its sign into an up or down arrow.
                rowMap.put(ViewKey.state.name(), d);
                list.add(rowMap);
              }
            return list;
          }
        
        return list; // rows
      }
    
    private static String[] getDbColumnNames()
      {
        String[] s = new String[DbColumn.values().length];
        for (DbColumn column : DbColumn.values())
          {
            s[column.ordinal()] = column.name();
          }
        return s;
      }
    
    // Doubles single quotes so a value cannot break out of its SQL string literal
    private static String escape(String s)
      {
        return s == null ? null : s.replace("'", "''");
      }
    
    public static void createTable()
      {
        AppDatabase.execute(CoinRecord.createSql);
      }
    
    public static void deleteByInterval(String intvl)
      {
        // Removes every coin row of the given interval, whatever its title or sub.
        AppDatabase.delete("coin", DbColumn._interval.name() + "='" + escape(intvl) + "'");
      }
    
    /**
     * The where clause covers the full primary key, so it can match at most one row; it and the
     * insert flag are both handed to AppDatabase.save.
     */
    public void save(boolean insert)
      {
        ContentValues values = new ContentValues();
        values.put(DbColumn._id.name(), getCode());
        values.put(DbColumn._title.name(), getTitle());
        values.put(DbColumn._main.name(), getMain());
        values.put(DbColumn._sub.name(), getSub());
        values.put(DbColumn._today.name(), getToday());
        values.put(DbColumn._yesterday.name(), getYesterday());
        values.put(DbColumn._interval.name(), getInterval());
        final String where = DbColumn._id.name() + "='" + escape(getCode()) + "' " + "and " + DbColumn._title.name() + "='" + escape(getTitle()) + "' "
                             + "and " + DbColumn._interval.name() + "='" + escape(getInterval()) + "' ";
        AppDatabase.save(insert, "coin", where, values);
      }
    
    /**
     * A null interval drops the interval filter, and a null or blank sub drops the sub filter.
     * With sub null the rows are ordered by today descending; otherwise, even for a blank sub,
     * they are ordered by _id ascending.
     */
    public static Vector<CoinRecord> query(String sub, String interval)
      {
        Vector<CoinRecord> result = null;
        Cursor cursor = null;
        String where = "";
        if (interval != null)
          {
            where = DbColumn._interval.name() + "='" + escape(interval) + "' ";
          }
        if ((sub != null) && !sub.trim().equals(""))
          {
            // Joined with "and" only after an interval clause.
            where += (where.equals("") ? "" : " and ") + DbColumn._sub + "=" + "'" + escape(sub) + "'";
          }
        try
          {
            if (sub == null)
              {
                cursor = AppDatabase.query("coin", getDbColumnNames(), where, DbColumn._today.name() + " desc");
              }
            else
              {
                cursor = AppDatabase.query("coin", getDbColumnNames(), where, DbColumn._id.name() + " asc");
              }
            // On an empty cursor moveToFirst returns false and the first read in fromCursor
            // throws; the catch logs it, and the empty Vector already created is returned. If the
            // query call itself throws, result stays null.
            cursor.moveToFirst();
            result = new Vector<CoinRecord>();
            do
              {
                result.add(fromCursor(cursor));
              }
            while (cursor.moveToNext());
          }
        catch (Exception ex)
          {
            Log.e("", ex.toString());
          }
        finally
          {
            if (cursor != null)
              {
                cursor.close();
              }
          }
        return result;
      }
    
    private static CoinRecord fromCursor(Cursor c)
      {
        CoinRecord d = new CoinRecord();
        d.setCode(c.getString(DbColumn._id.ordinal()));
        d.setTitle(c.getString(DbColumn._title.ordinal()));
        d.setMain(c.getString(DbColumn._main.ordinal()));
        d.setSub(c.getString(DbColumn._sub.ordinal()));
        d.setToday(c.getDouble(DbColumn._today.ordinal()));
        d.setYesterday(c.getDouble(DbColumn._yesterday.ordinal()));
        d.setInterval(c.getString(DbColumn._interval.ordinal()));
        return d;
      }
    
    /**
     * Dispatches on the exact runtime class name, so a subclass of any of these widgets matches no
     * branch and is left as it is. The RatingBar branch needs a value that parses as a float, and
     * unlike the ImageView branch it does not catch a parse failure.
     */
    public static class CoinViewBinder implements SimpleAdapter.ViewBinder
      {
        @Override
        public boolean setViewValue(View v, Object data, String textRepresentation)
          {
            if (v.getClass().toString().equalsIgnoreCase("class android.widget.TextView"))
              {
                TextView tv = (TextView) v;
                tv.setTypeface(AppApplication.getAppTypeface());
                tv.setText(textRepresentation);
              }
            else if (v.getClass().toString().equalsIgnoreCase("class android.widget.LinearLayout"))
              {
                LinearLayout llayout = (LinearLayout) v;
                // Layouts get the value only as a tag, not as visible content.
                llayout.setTag(textRepresentation);
              }
            else if (v.getClass().toString().equalsIgnoreCase("class android.widget.RelativeLayout"))
              {
                RelativeLayout llayout = (RelativeLayout) v;
                llayout.setTag(textRepresentation);
              }
            else if (v.getClass().toString().equalsIgnoreCase("class android.widget.ImageView"))
              {
                ImageView imageView = (ImageView) v;
                
                try
                  {
                    // Zero clears the arrow a recycled row may hold. A non-numeric value leaves the
                    // view's current image unchanged.
                    double d = Double.parseDouble(textRepresentation);
                    if (d < 0)
                      {
                        imageView.setImageResource(R.drawable.itm_triangle_down);
                      }
                    else if (d > 0)
                      {
                        imageView.setImageResource(R.drawable.itm_triangle_up);
                      }
                    else
                      {
                        imageView.setImageDrawable(null);
                      }
                  }
                catch (Exception ex)
                  {
                  }
              }
            else if (v.getClass().toString().equalsIgnoreCase("class android.widget.RatingBar"))
              {
                ((RatingBar) v).setRating(Float.parseFloat(textRepresentation));
              }
            // Returning true marks the view as bound even when no branch matched.
            return true;
          }
      }
  }
