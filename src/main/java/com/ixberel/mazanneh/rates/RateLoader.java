/*
 * Downloads gold, coin and currency rates as JSON and replaces the matching rows in the local
 * database. fetchRates waits until MazanneActivity.updateInProgress is false, sets it, loads the
 * display labels once, picks an endpoint and starts FetchTask. FetchTask reads the response in the
 * background and then checks it on the main thread. On success it hands the JSON to a new thread,
 * which stores the server timestamps in preferences and writes the records through saveResponse,
 * saveSections and saveRecords. The success path clears the two activity flags after saving
 * finishes, and the failure path clears them at once, so the flags let only one update run at a
 * time.
 */
package com.ixberel.mazanneh.rates;

import android.content.Context;
import android.os.AsyncTask;

import com.ixberel.mazanneh.MazanneActivity;
import com.ixberel.mazanneh.R;
import com.ixberel.mazanneh.base.AppApplication;
import com.ixberel.mazanneh.base.AppDatabase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateLoader
{
	/**
	 * Outcome of checking a response in handleResult: only OK leads to saving.
	 */
	public static enum ResultCode
	{
		OK,
		FAIL
	}

	/**
	 * Context passed to the most recent fetchRates call, used by loadLabels to read string
	 * resources.
	 */
	static Context appContext = null;
	/**
	 * The label fields stay empty until loadLabels runs with a non-null context, and labelFor
	 * reads them to set record titles.
	 */
	static String goldOunceLabel = "";
	static String gold18Label = "";
	static String gold20Label = "";
	static String gold21Label = "";
	static String gold22Label = "";
	static String coinQuarterLabel = "";
	static String coinHalfLabel = "";
	static String coinFullLabel = "";
	static String coinEmamiLabel = "";
	static String coinGramLabel = "";
	static String currencyDollarLabel = "";
	static String currencyEuroLabel = "";
	static String currencyPoundLabel = "";
	static String currencyDirhamLabel = "";
	/**
	 * Set by the first successful loadLabels, so labels are read only once per process, from the
	 * first context supplied.
	 */
	static boolean labelsLoaded = false;
	
	/**
	 * Parameters are passed on as main category, sub category, period and URL, and FetchTask reads
	 * them in that order. A period of "last" fetches only current values for one category, or all
	 * of them. Any other period uses the endpoint whose reply holds the twohours, month and day
	 * sections.
	 */
	public static void fetchRates(Context context, String mainCategory, String subCategory, String period)
	{
		// suppressUpdateLabel is raised only for "last" fetches. Both FetchTask outcomes reset it
		// to false.
		if(period.equals("last"))
			MazanneActivity.suppressUpdateLabel = true;
		// Wait until a running update has finished
		while(MazanneActivity.updateInProgress)
		{
			try {Thread.sleep(3000);} catch (InterruptedException e) {e.printStackTrace();}
		}		
		// Set only after the wait ends. It stays true until handleResult or its saving thread
		// clears it, which blocks the next caller in the loop above.
		MazanneActivity.updateInProgress = true;
		appContext = context;
		loadLabels();
		
		String url = "";
		if(period.equals("last"))
		{
			if(mainCategory.equals("coin"))
				url = "http://rates-service.example/webservice/lastmain/coin/json";
			else if(mainCategory.equals("gold"))
				url = "http://rates-service.example/webservice/lastmain/gold/json";
			else if(mainCategory.equals("currency"))
				url = "http://rates-service.example/webservice/lastmain/currency/json";
			else
				url = "http://rates-service.example/webservice/lastmain/all/json";
		}
		else
		{
			// The period value is not part of this URL. saveResponse later uses it only to choose
			// between the two reply layouts.
			url = "http://rates-service.example/webservice/rate/json";
		}
		// The array order must match how requestJson unpacks params.
		new FetchTask().execute(new String[] {mainCategory, subCategory, period, url});
	}
	
	private static void loadLabels()
	{
		// A null context returns without setting labelsLoaded, so a later call with a valid
		// context can still load the labels.
		if(labelsLoaded || appContext == null)
			return;
		
		// The flag is set before the reads, so a later call never reloads, even if the context
		// changed.
		labelsLoaded = true;
		
		goldOunceLabel = appContext.getString(R.string.gold_o);
		gold18Label = appContext.getString(R.string.gold_18);
		gold20Label = appContext.getString(R.string.gold_20);
		gold21Label = appContext.getString(R.string.gold_21);
		gold22Label = appContext.getString(R.string.gold_22);
		
		coinQuarterLabel = appContext.getString(R.string.coin_q);
		coinHalfLabel = appContext.getString(R.string.coin_h);
		coinFullLabel = appContext.getString(R.string.coin_f);
		coinEmamiLabel = appContext.getString(R.string.coin_e);
		coinGramLabel = appContext.getString(R.string.coin_g);
		
		currencyDollarLabel = appContext.getString(R.string.currency_d);
		currencyEuroLabel = appContext.getString(R.string.currency_e);
		currencyPoundLabel = appContext.getString(R.string.currency_p);
		currencyDirhamLabel = appContext.getString(R.string.currency_h);
	}
	

	/**
	 * Network I/O runs in doInBackground. The result is checked in onPostExecute on the main
	 * thread, and database writes move to a separate thread.
	 */
	private static class FetchTask extends AsyncTask<String, Integer, JSONObject>
	{
		String url = "";
		String mainCategory = "";
		String subCategory = "";
		/**
		 * Changed by saveResponse before each saveSections call, because saveRecords stamps every
		 * record with the current value.
		 */
		String period;
		
		@Override
		protected JSONObject doInBackground(String... params)
		{
			return requestJson(params);
		}
		
	    @Override
	    protected void onPostExecute(JSONObject jsonObject)
	    {
	    	handleResult(jsonObject);
	    }

	    @Override
	    protected void onPreExecute()
	    {
	        super.onPreExecute();
	    }
	    
	    protected JSONObject requestJson(String... params)
	    {
	    	JSONObject jsonObject = null;
	    	StringBuilder responseText = null;
	    	 
	        try
	        {
	        	// The fields must be set before readResponse, which opens the connection from the
	        	// url field rather than from params.
	        	mainCategory = params[0];
	        	subCategory = params[1];
	        	period = params[2];
	        	url = params[3];
	        	responseText = readResponse(params);
	            
	            // If readResponse failed, responseText is null and toString throws. The catch
	            // below then leaves jsonObject null, which handleResult treats as FAIL.
	            if(responseText.toString().contains("{"))
	            	jsonObject = new JSONObject(responseText.toString());
	            else
	            	jsonObject = new JSONObject("{\"error\":{" +
	            			"\"code\":0," +
	            			"\"message\":\"error!\"" +
	            			"}}");
	        }
	        catch(Exception ex)
	        {
	        }
	        
	        return jsonObject;
	    }
	    
		private StringBuilder readResponse(String[] params)
		{
			StringBuilder result = null;
	        try
	        {
	            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
	            // Connect and read each give up after 10 seconds. The exception is caught below
	            // and turns into a null result.
	            conn.setConnectTimeout(10000);
	            conn.setReadTimeout(10000);	
	            
	            // The query string is built but not sent with the request
	        	String data = "";
	        	if(params[0] != null)
	        		data += "&" + URLEncoder.encode("main", "UTF-8") + "=" + URLEncoder.encode(params[0], "UTF-8");
	        	else
	        		data += "&" + URLEncoder.encode("main", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8");
	        	if(params[1] != null)
	        		data += "&" + URLEncoder.encode("sub", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8");
	        	else
	        		data += "&" + URLEncoder.encode("sub", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8");
	        	if(params[2] != null)
	        		data += "&" + URLEncoder.encode("interval", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8");
	        	else
	        		data += "&" + URLEncoder.encode("interval", "UTF-8") + "=" + URLEncoder.encode("", "UTF-8");
	        	
	
		        // A plain GET, because nothing is written to the connection. The response is read
		        // line by line and each line ends with "\n".
		        InputStream in = conn.getInputStream();
	        	BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	        	result = new StringBuilder();
	        	for(String line; (line = reader.readLine()) != null;)
	        	{
	        	    result.append(line + "\n");
	        	}
	        	reader.close();
	        }
	        catch(Exception ex)
	        {
	        	// Any connection, encoding or read error returns null, not a partial body.
	        	result = null;
	        }
			return result;
		}
		
	    protected void handleResult(JSONObject jsonObject)
	    {
	        // Runs on the main thread as the body of onPostExecute.
	        super.onPostExecute(jsonObject);
	        
	        ResultCode resultCode = ResultCode.OK;
	        try
	        {
				// A null object comes from a network or parse failure. An "error" key comes from
				// the server or from the placeholder object built in requestJson.
				if(jsonObject == null)
				{
					resultCode = ResultCode.FAIL;
				}
				else if(jsonObject.has("error"))
				{
					resultCode = ResultCode.FAIL;
				}
			}
	        catch (Exception e1)
	        {
				e1.printStackTrace();
			}
			
	        switch(resultCode)
	        {
	        case OK:
	        	
	    		final JSONObject response = jsonObject;
	    		// Saving runs on its own thread so the database writes stay off the main thread.
	    		// The flags are cleared only after saveResponse returns, so a waiting fetchRates
	    		// cannot start while rows are still being replaced.
	    		Thread thread = new Thread(new Runnable()
	    		{
	    			public void run()
	    			{
	    				saveResponse(response);
	    				MazanneActivity.updateInProgress = false;
	    				MazanneActivity.suppressUpdateLabel = false;
	    			}

	    		});
	    		thread.start();

	        	break;
	        	
	        case FAIL:
	        	MazanneActivity.updateInProgress = false;
				MazanneActivity.suppressUpdateLabel = false;
	        	break;
	        }
	    }
	    
	    private void saveResponse(JSONObject jsonObject)
	    {
	    	try
	        {
	    	    // Both timestamps are required: if either is missing, JSONException skips all
	    	    // saving. When both are present they are committed before any rate rows change.
	    	    long lastUpdateTime = jsonObject.getLong("lastUpdateTime");
	    	    long serverTime = jsonObject.getLong("serverTime");
	    	    AppApplication.prefsEditor.putLong("lastUpdateTime", lastUpdateTime);
	    	    AppApplication.prefsEditor.putLong("serverTime", serverTime);
	    	    AppApplication.prefsEditor.commit();
	    	    
	    	    // Full-history replies nest sections under data.twohours, data.month and data.day.
	    	    // "last" replies hold a flat data array.
	    	    if(!period.equals("last"))
		    	{
		    	    // For each section, period is set before saveRecords reads it, and old rows
		    	    // for that interval are deleted before new ones are inserted. If a later
		    	    // section is missing, the earlier ones are already replaced.
		    	    JSONObject sectionsObject = jsonObject.getJSONObject("data").getJSONObject("twohours");
		    	    period = "twohours";
		    	    CoinRecord.deleteByInterval("twohours");
					CurrencyQuote.deleteByInterval("twohours");
					GoldQuote.deleteByInterval("twohours");
		    	    saveSections(sectionsObject);
		    	    
		    	    sectionsObject = jsonObject.getJSONObject("data").getJSONObject("month");
		    	    period = "month";
		    	    CoinRecord.deleteByInterval("month");
					CurrencyQuote.deleteByInterval("month");
					GoldQuote.deleteByInterval("month");
		    	    saveSections(sectionsObject);
		    	    
		    	    sectionsObject = jsonObject.getJSONObject("data").getJSONObject("day");
		    	    period = "day";
		    	    CoinRecord.deleteByInterval("day");
					CurrencyQuote.deleteByInterval("day");
					GoldQuote.deleteByInterval("day");
		    	    saveSections(sectionsObject);
		    	}
		    	else
		    	{
		    	    period = "last";
	    	        // Only the tables covered by the requested category are cleared. For example,
	    	        // a "coin" request deletes last-interval coin rows and leaves currency and
	    	        // gold untouched.
	    	        if(mainCategory.equals("all"))
	    	        {
	        	        CoinRecord.deleteByInterval("last");
						CurrencyQuote.deleteByInterval("last");
						GoldQuote.deleteByInterval("last");
	    	        }
	    	        else if(mainCategory.equals("coin"))
	        	        CoinRecord.deleteByInterval("last");
	    	        else if(mainCategory.equals("currency"))
	    				CurrencyQuote.deleteByInterval("last");
	    	        else if(mainCategory.equals("gold"))
	    				GoldQuote.deleteByInterval("last");
		    	    JSONArray sectionRecords = jsonObject.getJSONArray("data");
	                saveRecords(sectionRecords);
		    	}
	        }
	        catch (JSONException e)
	        {
				e.printStackTrace();
			}

	    }
	    
	    /**
	     * Reads the fourteen arrays in a fixed order. The first missing key throws and skips every
	     * array after it, while the arrays already saved remain.
	     */
	    private void saveSections(JSONObject sectionsObject)
	    {
	    	try
	        {
	    	    JSONArray sectionRecords = sectionsObject.getJSONArray("currency_d");
                saveRecords(sectionRecords);
                sectionRecords = sectionsObject.getJSONArray("currency_e");
                saveRecords(sectionRecords);
                sectionRecords = sectionsObject.getJSONArray("currency_h");
                saveRecords(sectionRecords);
                sectionRecords = sectionsObject.getJSONArray("currency_p");
                saveRecords(sectionRecords);
                sectionRecords = sectionsObject.getJSONArray("coin_f");
                saveRecords(sectionRecords);
                sectionRecords = sectionsObject.getJSONArray("coin_e");
                saveRecords(sectionRecords);
                sectionRecords = sectionsObject.getJSONArray("coin_h");
                saveRecords(sectionRecords);
                sectionRecords = sectionsObject.getJSONArray("coin_q");
                saveRecords(sectionRecords);
                sectionRecords = sectionsObject.getJSONArray("coin_g");
                saveRecords(sectionRecords);
                sectionRecords = sectionsObject.getJSONArray("gold_o");
                saveRecords(sectionRecords);
                sectionRecords = sectionsObject.getJSONArray("gold_18");
                saveRecords(sectionRecords);
                sectionRecords = sectionsObject.getJSONArray("gold_20");
                saveRecords(sectionRecords);
                sectionRecords = sectionsObject.getJSONArray("gold_21");
                saveRecords(sectionRecords);
                sectionRecords = sectionsObject.getJSONArray("gold_22");
                saveRecords(sectionRecords);
	        }
	        catch (JSONException e)
	        {
				e.printStackTrace();
			}

	    }
	    
	    /**
	     * Wraps the whole array in one database transaction. Each record has its own try, so a
	     * record missing a required field is logged and skipped while the rest are saved.
	     */
	    private void saveRecords(JSONArray sectionRecords)
	    {
	    	int recordsNum = sectionRecords.length();
            AppDatabase.beginTransaction();
	        for(int recordIndex = 0; recordIndex < recordsNum; recordIndex++)
	        {
	            try
				{
		        	JSONObject recordObject = (JSONObject) sectionRecords.get(recordIndex);
		        	// Records whose main value is not currency, coin or gold fall through every
		        	// branch and are not stored.
		        	if(recordObject.getString("main").equals("currency"))
		        	{
		        		CurrencyQuote quote = new CurrencyQuote();
		        		// The record's time value is stored as the code, and its sub value selects
		        		// the display title.
		        		quote.setCode(recordObject.getString("time"));
		        		quote.setMain(recordObject.getString("main"));
		        		quote.setSub(recordObject.getString("sub"));
		        		quote.setInterval(period);
		        		quote.setTitle(labelFor(quote.getSub()));
		        		// Currency quotes store the same rate as both today and today-purchase
		        		// values.
		        		if(recordObject.has("rate"))
		        			quote.setToday(recordObject.getDouble("rate"));
		        		if(recordObject.has("yesterday_rate"))
		        			quote.setYesterday(recordObject.getDouble("yesterday_rate"));
		        		if(recordObject.has("rate"))
		        			quote.setTodayPurchase(recordObject.getDouble("rate"));
						// If yesterday reads 0 it takes today's value: a record with rate 52000
						// and yesterday_rate 0 is saved with yesterday 52000. Any change computed
						// from today and yesterday is then zero rather than the full rate.
						if(quote.getYesterday() == 0) quote.setYesterday(quote.getToday());
		        		quote.save(true);
		        	}
		        	else if(recordObject.getString("main").equals("coin"))
		        	{
		        		CoinRecord coin = new CoinRecord();
		        		coin.setCode(recordObject.getString("time"));
		        		coin.setMain(recordObject.getString("main"));
		        		coin.setSub(recordObject.getString("sub"));
		        		coin.setInterval(period);
						coin.setTitle(labelFor(coin.getSub()));
						
						if(recordObject.has("rate"))
		        			coin.setToday(recordObject.getDouble("rate"));
		        		if(recordObject.has("yesterday_rate"))
		        			coin.setYesterday(recordObject.getDouble("yesterday_rate"));
						// Same zero fallback as for currency: yesterday copies today when it reads
						// 0.
						if(coin.getYesterday() == 0) coin.setYesterday(coin.getToday());
		        		coin.save(true);
		        	}
		        	else if(recordObject.getString("main").equals("gold"))
		        	{
		        		GoldQuote gold = new GoldQuote();
		        		gold.setCode(recordObject.getString("time"));
		        		gold.setMain(recordObject.getString("main"));
		        		gold.setSub(recordObject.getString("sub"));
		        		gold.setInterval(period);
		        		gold.setTitle(labelFor(gold.getSub()));
		        		
		        		if(recordObject.has("rate"))
		        			gold.setToday(recordObject.getDouble("rate"));
		        		if(recordObject.has("yesterday_rate"))
		        			gold.setYesterday(recordObject.getDouble("yesterday_rate"));
		        		// Same zero fallback as for currency and coin.
		        		if(gold.getYesterday() == 0) gold.setYesterday(gold.getToday());
		        		gold.save(true);
		        	}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
	        }
			// Ends the transaction begun above after every record in the array has been tried.
			AppDatabase.endTransaction();
	    }
	    
	    /**
	     * Maps a sub code, which uses the same names as the JSON section keys, to the label loaded
	     * by loadLabels. An unknown code, or labels never loaded, gives an empty title.
	     */
	    private String labelFor(String code)
	    	{
	    	String label = "";
	    	if(code.equals("gold_o"))
	    		label = RateLoader.goldOunceLabel;
			else if(code.equals("gold_18"))
				label = RateLoader.gold18Label;
			else if(code.equals("gold_20"))
				label = RateLoader.gold20Label;
			else if(code.equals("gold_21"))
				label = RateLoader.gold21Label;
			else if(code.equals("gold_22"))
				label = RateLoader.gold22Label;
			else if(code.equals("coin_q"))
				label = RateLoader.coinQuarterLabel;
			else if(code.equals("coin_h"))
				label = RateLoader.coinHalfLabel;
			else if(code.equals("coin_f"))
				label = RateLoader.coinFullLabel;
			else if(code.equals("coin_g"))
				label = RateLoader.coinGramLabel;
			else if(code.equals("coin_e"))
				label = RateLoader.coinEmamiLabel;
			else if(code.equals("currency_d"))
				label = RateLoader.currencyDollarLabel;
			else if(code.equals("currency_e"))
				label = RateLoader.currencyEuroLabel;
			else if(code.equals("currency_p"))
				label = RateLoader.currencyPoundLabel;
			else if(code.equals("currency_h"))
				label = RateLoader.currencyDirhamLabel;
	    	return label;
	    	}
	}
}
