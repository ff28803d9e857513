/*
 * Keeps gold price rows in the "gold" SQLite table through AppDatabase and serves them to a list
 * through a SimpleAdapter. Loading the class creates the table. save writes one row keyed by code,
 * title and interval, and query reads rows back, filtered by interval and sub. toMaps scales
 * prices for display: rows whose sub is gold_o stay as stored, and the rest are divided by ten.
 * GoldViewBinder then fills each row view. GoldColumnIds must get its layout and view ids before
 * createAdapter runs.
 */
package com.ixberel.mazanneh.rates;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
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

public class GoldQuote {
	/**
	 * The primary key (_id, _title, _interval) is the same set of three columns that save matches
	 * on.
	 */
	private static final String createSql = "create table if not exists gold ("
			+ GoldField._id.name() + " text not null, "
			+ GoldField._title.name() + " text not null, "
			+ GoldField._main.name() + " text not null, "
			+ GoldField._sub.name() + " text not null, "
			+ GoldField._today.name() + " double not null, "
			+ GoldField._yesterday.name() + " double not null, "
			+ GoldField._interval.name() + " text not null, "
			+ "primary key(" + GoldField._id.name() + " , "
			+ GoldField._title.name() + " , "
			+ GoldField._interval.name() + "));";
	private String code="";
	private String interval="";
	private String title="";
	private String main="";
	private String sub="";
	private double today=0;
	private double yesterday=0;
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
	public void setCode(String code) {
		this.code = code;
	}
	/**
	 * index equals the ordinal and the viewIds slot, and the name is the map key used by toMaps
	 * and SimpleAdapter.
	 */
	private enum GoldColumn {
		ctrl(0), title(1), today(2), yesterday(3), change(4), state(5);
		int index;
		GoldColumn(int index) {
			this.index = index;
		}
		
		public int getViewId() {
			return GoldColumnIds.viewIds[this.index];
		}
	}
	
	/**
	 * Static and shared by every GoldQuote adapter. layoutId stays -1 and the view ids stay 0
	 * until they are assigned.
	 */
	public static class GoldColumnIds {
		public static int layoutId = -1;
		static int[] viewIds = new int[6];
		public static void setViewIds(int ctrl, int title, int today, int yesterday, int change, int state) {
			viewIds[0] = ctrl; viewIds[1] = title; viewIds[2] = today; viewIds[3] = yesterday; viewIds[4] = change; viewIds[5] = state;
		}
		
	}
	private static String[] columnNames() {
		String[] result = new String[GoldColumn.values().length];
		for (GoldColumn column : GoldColumn.values()) {
			result[column.ordinal()] = column.name();
		}
		return result;
	}
	
	/**
	 * Reads viewIds when the adapter is made, so later setViewIds calls reach only new adapters.
	 */
	private static int[] columnIds() {
		int[] result = new int[GoldColumn.values().length];
		for (GoldColumn column : GoldColumn.values()) {
			result[column.ordinal()] = column.getViewId();
		}
		return result;
	}
	static {
		GoldQuote.createTable();
	}
	public static class GoldViewBinder implements SimpleAdapter.ViewBinder {
		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation) {
		    // Only exact class names match. A subclass gets no branch and stays unbound, since
		    // true is still returned.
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
		    	// Text from a Double or an Integer parses alike, so both the unscaled gold_o
		    	// doubles and the scaled ints from toMaps set the arrow.
		    	try {
			    	// A zero difference clears the arrow a recycled row may hold. Unparsable text
			    	// leaves the image unchanged.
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
		    return true;
		}
	}
	
	/**
	 * Rows are queried now and held by the adapter, so call this again after new saves.
	 */
	public static SimpleAdapter createAdapter(Context context, String sub, String interval) {
		SimpleAdapter adapter = new SimpleAdapter(context, GoldQuote.queryMaps(context, sub, interval), GoldColumnIds.layoutId, columnNames(), columnIds());
		GoldViewBinder binder = new GoldViewBinder();
	    adapter.setViewBinder(binder);
		return adapter;
	}
	

	/**
	 * For sub gold_o the doubles pass through unscaled. Any other sub shows today, yesterday and
	 * change divided by ten and truncated, so 12345 and 12300 give 1234, 1230 and a change of 4,
	 * taken from 45.
	 */
	private static List<Map<String,Object>> toMaps(Vector<GoldQuote> quotes) {
		List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
		if(quotes!=null) {
			for(GoldQuote quote : quotes) {
				Map<String,Object> map = new HashMap<String, Object>();
				map.put(GoldColumn.ctrl.name(), quote.code);
				map.put(GoldColumn.title.name(), quote.title);
				if(quote.sub.equals("gold_o")) {
					map.put(GoldColumn.today.name(), quote.today);
				} else {
					map.put(GoldColumn.today.name(), (int)(quote.today/10));
				}
				if(quote.sub.equals("gold_o")) {
					map.put(GoldColumn.yesterday.name(), quote.yesterday);
				} else {
					map.put(GoldColumn.yesterday.name(),  (int)(quote.yesterday/10));
				}
				
				// The difference comes from the unscaled prices, before any division. With 12341
				// and 12339 the row shows 1234 and 1233 yet change 0 (from 2), so a state arrow is
				// cleared.
				double change = quote.today - quote.yesterday;
				if(quote.sub.equals("gold_o")) {
					map.put(GoldColumn.change.name(), change);
					map.put(GoldColumn.state.name(), change);
				} else {
					map.put(GoldColumn.change.name(), (int)(change/10));
					map.put(GoldColumn.state.name(), (int)(change/10));
				}
				result.add(map);
			}
		}
		return result;
	}
	private static List<Map<String,Object>> queryMaps(Context context, String sub, String interval) {
		return toMaps(GoldQuote.query(sub, interval));
	}	
	private static String[] fieldNames() {
		String[] result = new String[GoldField.values().length];
		for(GoldField f : GoldField.values()) {
			result[f.ordinal()] = f.name();
		}
		return result;
	}
	private enum GoldField {
		_id, _title, _interval, _main, _sub, _today, _yesterday;
	}
	public static void createTable() {
		AppDatabase.execute(createSql);
	}	
	/**
	 * null becomes the quoted text 'null', and inner quotes are doubled.
	 */
	private static String literal(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	/**
	 * Deletes all gold rows of that interval, whatever their code or title.
	 */
	public static void deleteByInterval(String interval) {
		AppDatabase.delete("gold", GoldField._interval.name()+"="+literal(interval));
	}
	/**
	 * Matches the row on code, title and interval, the table's primary key. updateExisting goes to
	 * AppDatabase.save as given.
	 */
	public void save(boolean updateExisting) {
		ContentValues values = new ContentValues();
		values.put(GoldField._id.name(), this.getCode());
		values.put(GoldField._title.name(), this.getTitle());
		values.put(GoldField._main.name(), this.getMain());
		values.put(GoldField._sub.name(), this.getSub());
		values.put(GoldField._today.name(), this.getToday());
		values.put(GoldField._yesterday.name(), this.getYesterday());
		values.put(GoldField._interval.name(), this.getInterval());
		AppDatabase.save(updateExisting, "gold", GoldField._id.name()+"="+literal(this.getCode())+" " +
				"and "+GoldField._title.name()+"="+literal(this.getTitle())+" " +
				"and "+GoldField._interval.name()+"="+literal(this.getInterval())+" ", values);
	}
	/**
	 * A null sub orders by today's price, highest first, and any other sub orders by code.
	 */
	public static Vector<GoldQuote> query(String sub, String interval) {
		Cursor cursor = null;
		String selection = "";
		// A null interval adds no filter, so rows of every interval are read.
		if(interval!=null) {
			selection= GoldField._interval.name()+"="+literal(interval)+" ";
		}
		if(sub!=null&&!sub.trim().equals("")) {
			// Joined with "and" only after an interval clause.
			selection += (selection.equals("") ? "" : " and ")+GoldField._sub+"="+literal(sub);
		}
		Vector<GoldQuote> result = null;
		try {
			// A blank but non-null sub adds no filter yet still orders by _id.
			if(sub==null)
				cursor = AppDatabase.query("gold", GoldQuote.fieldNames(), selection, GoldField._today.name()+" desc");
			else
				cursor = AppDatabase.query("gold", GoldQuote.fieldNames(), selection, GoldField._id.name()+" asc");
			// An empty result makes the first fromCursor read throw, and the catch logs it and
			// returns an empty Vector. A failure before the Vector is made returns null, which
			// toMaps treats as no rows.
			cursor.moveToFirst();
			result = new Vector<GoldQuote>();
			do {
				result.add(GoldQuote.fromCursor(cursor));
			} while(cursor.moveToNext());
		} catch(Exception exc) {
			Log.e("", exc.toString());
		} finally {
			if(cursor!=null) cursor.close();
		}
		return result;
	}		
	/**
	 * Reads by GoldField ordinal, which is valid because query's projection is fieldNames() in the
	 * same order. Here _interval is the third column, unlike in the table definition.
	 */
	private static GoldQuote fromCursor(Cursor cursor) {
		GoldQuote result = new GoldQuote();
		result.setCode(cursor.getString(GoldField._id.ordinal()));
		result.setTitle(cursor.getString(GoldField._title.ordinal()));
		result.setMain(cursor.getString(GoldField._main.ordinal()));
		result.setSub(cursor.getString(GoldField._sub.ordinal()));
		result.setToday(cursor.getDouble(GoldField._today.ordinal()));
		result.setYesterday(cursor.getDouble(GoldField._yesterday.ordinal()));
		result.setInterval(cursor.getString(GoldField._interval.ordinal()));
		return result;
	}		
}
