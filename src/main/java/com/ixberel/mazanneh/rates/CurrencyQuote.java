/*
 * Stores exchange-rate rows in the "currency" SQLite table through AppDatabase and turns them into
 * a SimpleAdapter for a list screen. Loading the class runs createTable, so the table exists
 * before save, query or deleteByInterval runs. query builds a selection from interval and sub,
 * reads each row with fromCursor, and toMaps flattens the quotes into maps keyed by CurrencyColumn
 * names. createAdapter binds those keys to the view ids in CurrencyColumnIds, so layoutId and
 * setViewIds must be set before it is called. CurrencyViewBinder then fills each view according to
 * its exact class.
 */
package com.ixberel.mazanneh.rates;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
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

public class CurrencyQuote {
	/**
	 * The primary key spans _id, _title and _interval, so one code can hold several rows that
	 * differ by title or interval. save matches on the same three columns.
	 */
	private static final String createSql = "create table if not exists currency ("
			+ CurrencyField._id.name() + " text not null, "
			+ CurrencyField._title.name() + " text not null, "
			+ CurrencyField._main.name() + " text not null, "
			+ CurrencyField._sub.name() + " text not null, "
			+ CurrencyField._today.name() + " double not null, "
			+ CurrencyField._yesterday.name() + " double not null, "
			+ CurrencyField._todayPurchase.name() + " double not null, "
			+ CurrencyField._interval.name() + " text not null, "
			+ "primary key(" + CurrencyField._id.name() + " , "
			+ CurrencyField._title.name() + " , "
			+ CurrencyField._interval.name() + "));";
	private String code="";
	private String interval="";
	private String title="";
	private String main="";
	private String sub="";
	private double today=0;
	private double yesterday=0;
	private double todayPurchase=0;
	public String getCode() {
		return code;
	}
	public String getInterval() {
		return interval;
	}
	public void setInterval(String interval) {
		this.interval = interval;
	}

	public String getMain() {
		return main;
	}
	public void setMain(String main) {
		this.main = main;
	}
	public String getSub() {
		return sub;
	}
	public void setSub(String sub) {
		this.sub = sub;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public double getToday() {
		return today;
	}
	public void setToday(double today) {
		this.today = today;
	}
	public double getYesterday() {
		return yesterday;
	}
	public void setYesterday(double yesterday) {
		this.yesterday = yesterday;
	}
	public double getTodayPurchase() {
		return todayPurchase;
	}
	public void setTodayPurchase(double todayPurchase) {
		this.todayPurchase = todayPurchase;
	}
	public void setCode(String code) {
		this.code = code;
	}
	/**
	 * Each constant's index equals its ordinal and the slot in CurrencyColumnIds.viewIds that
	 * setViewIds fills. Its name is both the map key toMaps writes and the from-key SimpleAdapter
	 * reads.
	 */
	private enum CurrencyColumn {
		ctrl(0), title(1), today(2), yesterday(3), change(4), state(5);
		int index;
		CurrencyColumn(int index) {
			this.index = index;
		}
		
		public int getViewId() {
			return CurrencyColumnIds.viewIds[this.index];
		}
	}
	
	/**
	 * Static state shared by every adapter this class makes. layoutId stays -1 and every view id
	 * stays 0 until the caller assigns them.
	 */
	public static class CurrencyColumnIds {
		public static int layoutId = -1;
		static int[] viewIds = new int[6];
		public static void setViewIds(int ctrl, int title, int today, int yesterday, int change, int state) {
			viewIds[0] = ctrl; viewIds[1] = title; viewIds[2] = today; viewIds[3] = yesterday; viewIds[4] = change; viewIds[5] = state;
		}
		
	}
	private static String[] columnNames() {
		String[] result = new String[CurrencyColumn.values().length];
		for (CurrencyColumn column : CurrencyColumn.values()) {
			result[column.ordinal()] = column.name();
		}
		return result;
	}
	
	/**
	 * Copies the ids at call time, so a later setViewIds does not change adapters that already
	 * exist.
	 */
	private static int[] columnIds() {
		int[] result = new int[CurrencyColumn.values().length];
		for (CurrencyColumn column : CurrencyColumn.values()) {
			result[column.ordinal()] = column.getViewId();
		}
		return result;
	}
	static {
		CurrencyQuote.createTable();
	}
	public static class CurrencyViewBinder implements SimpleAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation) {
		    // The match is on the exact class name, so a subclass of TextView or of the other
		    // widgets falls through every branch. Because true is still returned, SimpleAdapter
		    // leaves that view unbound.
		    if(view.getClass().toString().equalsIgnoreCase("class android.widget.TextView")) {
		    	TextView b = (TextView) view;
		    	b.setTypeface(AppApplication.getAppTypeface());
		    	b.setText(textRepresentation);
		    } else if(view.getClass().toString().equalsIgnoreCase("class android.widget.LinearLayout")) {
		    	LinearLayout l = (LinearLayout) view;
		    	l.setTag(textRepresentation);
		    } else if(view.getClass().toString().equalsIgnoreCase("class android.widget.RelativeLayout")) {
		    	RelativeLayout l = (RelativeLayout) view;
		    	l.setTag(textRepresentation);
		    } else if(view.getClass().toString().equalsIgnoreCase("class android.widget.ImageView")) {
		    	ImageView iv = (ImageView) view;
		    	try {
			    	// A zero difference clears the arrow a recycled row may hold. Unparsable text
			    	// leaves the image as it was.
			    	double diff = Double.parseDouble(textRepresentation);
			    	if(diff<0) {
			    		iv.setImageResource(R.drawable.itm_triangle_down);
			    	} else if(diff>0) {
			    		iv.setImageResource(R.drawable.itm_triangle_up);
			    	} else {
			    		iv.setImageDrawable(null);
			    	}
		    	} catch(Exception exc) {
		    		
		    	}
		    } else if(view.getClass().toString().equalsIgnoreCase("class android.widget.RatingBar")) {
		    	RatingBar rb = (RatingBar) view;
		    	rb.setRating(Float.parseFloat(textRepresentation));
		    }
		    // Returning true for every view, matched or not, stops SimpleAdapter's own default
		    // binding.
		    return true;
		}
	}
	
	/**
	 * The data list is read now and held by the adapter, so rows saved later show only in a new
	 * adapter.
	 */
	public static SimpleAdapter createAdapter(Context context, String sub, String interval) {
		SimpleAdapter adapter = new SimpleAdapter(context, CurrencyQuote.queryMaps(context, sub, interval), CurrencyColumnIds.layoutId, columnNames(), columnIds());
		CurrencyViewBinder binder = new CurrencyViewBinder();
	    adapter.setViewBinder(binder);
		return adapter;
	}
	

	/**
	 * Every number is cast to int, which truncates toward zero. For example, today 1234.7 and
	 * yesterday 1230.2 give 1234, 1230 and a change of 4, taken from 4.5.
	 */
	private static List<Map<String,Object>> toMaps(Vector<CurrencyQuote> quotes) {
		List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
		// A null Vector from query yields an empty list, so the adapter shows no rows instead of
		// failing.
		if(quotes!=null) {
			for(CurrencyQuote quote : quotes) {
				Map<String,Object> map = new HashMap<String, Object>();
				map.put(CurrencyColumn.ctrl.name(), quote.code);
				map.put(CurrencyColumn.title.name(), quote.title);
				map.put(CurrencyColumn.today.name(), (int)quote.today);
				map.put(CurrencyColumn.yesterday.name(),  (int)quote.yesterday);
				// The difference is taken before truncation: today 10.9 and yesterday 10.2 show as
				// 10 and 10 with change 0, from 0.7. change and state both get that same int, so
				// an ImageView bound to it shows no arrow.
				double change = quote.today - quote.yesterday;
				map.put(CurrencyColumn.change.name(), (int)change);
				map.put(CurrencyColumn.state.name(), (int)change);
				result.add(map);
			}
		}
		return result;
	}
	private static List<Map<String,Object>> queryMaps(Context context, String sub, String interval) {
		return toMaps(CurrencyQuote.query(sub, interval));
	}	
	/**
	 * The projection follows CurrencyField's declaration order, which fromCursor relies on when it
	 * reads columns by ordinal.
	 */
	private static String[] fieldNames() {
		String[] result = new String[CurrencyField.values().length];
		for(CurrencyField f : CurrencyField.values()) {
			result[f.ordinal()] = f.name();
		}
		return result;
	}
	private enum CurrencyField {
		_id, _title, _main, _sub, _today, _interval, _yesterday, _todayPurchase;
	}
	public static void createTable() {
		AppDatabase.execute(createSql);
	}	
	/**
	 * String.valueOf turns null into the text null, which sqlEscapeString then quotes. Inner
	 * quotes are doubled, so a'b becomes 'a''b'.
	 */
	private static String literal(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	/**
	 * Removes every currency row of the given interval, whatever its code or title.
	 */
	public static void deleteByInterval(String interval) {
		AppDatabase.delete("currency", CurrencyField._interval.name()+"="+literal(interval));
	}
	/**
	 * The where clause names the three primary-key columns, so it matches at most one row.
	 * updateExisting is passed on to AppDatabase.save unchanged.
	 */
	public void save(boolean updateExisting) {
		ContentValues values = new ContentValues();
		values.put(CurrencyField._id.name(), this.getCode());
		values.put(CurrencyField._title.name(), this.getTitle());
		values.put(CurrencyField._main.name(), this.getMain());
		values.put(CurrencyField._sub.name(), this.getSub());
		values.put(CurrencyField._today.name(), this.getToday());
		values.put(CurrencyField._yesterday.name(), this.getYesterday());
		values.put(CurrencyField._todayPurchase.name(), this.getTodayPurchase());
		values.put(CurrencyField._interval.name(), this.getInterval());
		AppDatabase.save(updateExisting, "currency", CurrencyField._id.name()+"="+literal(this.getCode())+" and "+CurrencyField._title.name()+"="+literal(this.getTitle())+" and "+CurrencyField._interval.name()+"="+literal(this.getInterval())+" ", values);
	}
	/**
	 * A null sub sorts by today's rate, highest first. Any other sub, even a blank one, sorts by
	 * code.
	 */
	public static Vector<CurrencyQuote> query(String sub, String interval) {
		Cursor cursor = null;
		String selection = "";
		// A null interval adds no interval filter, so rows of all intervals are read.
		if(interval!=null) {
			selection= CurrencyField._interval.name()+"="+literal(interval)+" ";
		}
		if(sub!=null&&!sub.trim().equals("")) {
			// _sub joins the string as its name because an enum's toString returns the name.
			// Joined with "and" only after an interval clause.
			selection += (selection.equals("") ? "" : " and ")+CurrencyField._sub+"="+literal(sub);
		}
		Vector<CurrencyQuote> result = null;
		try {
			// Trace: with sub null and interval d, the selection is _interval='d' ordered by
			// _today desc. With sub x, it becomes _interval='d'  and _sub='x' ordered by _id asc.
			if(sub==null)
				cursor = AppDatabase.query("currency", CurrencyQuote.fieldNames(), selection, CurrencyField._today.name()+" desc");
			else
				cursor = AppDatabase.query("currency", CurrencyQuote.fieldNames(), selection, CurrencyField._id.name()+" asc");
			// On an empty cursor moveToFirst returns false, yet the do block still reads once.
			// That read throws, so result stays an empty Vector. If the query call itself throws,
			// result is still null.
			cursor.moveToFirst();
			result = new Vector<CurrencyQuote>();
			do {
				result.add(CurrencyQuote.fromCursor(cursor));
			} while(cursor.moveToNext());
		} catch(Exception exc) {
			// a failed or empty query returns what was read so far
		} finally {
			if(cursor!=null) cursor.close();
		}
		return result;
	}		
	/**
	 * Columns are read by CurrencyField ordinal. This works only because query asks for
	 * fieldNames() in that same order, so reordering the enum keeps both in step, but a different
	 * projection would not.
	 */
	private static CurrencyQuote fromCursor(Cursor cursor) {
		CurrencyQuote result = new CurrencyQuote();
		result.setCode(cursor.getString(CurrencyField._id.ordinal()));
		result.setTitle(cursor.getString(CurrencyField._title.ordinal()));
		result.setMain(cursor.getString(CurrencyField._main.ordinal()));
		result.setSub(cursor.getString(CurrencyField._sub.ordinal()));
		result.setToday(cursor.getDouble(CurrencyField._today.ordinal()));
		result.setYesterday(cursor.getDouble(CurrencyField._yesterday.ordinal()));
		result.setTodayPurchase(cursor.getDouble(CurrencyField._todayPurchase.ordinal()));
		result.setInterval(cursor.getString(CurrencyField._interval.ordinal()));
		return result;
	}		
}
