/*
 * Draws a line chart of rate history for the rate type named by the chart_type intent extra, with
 * the unit and period picked by two rows of three tabs. onCreate picks colors by type, wires the
 * tabs and starts a thread that runs reloadData and then configureRenderer. Any tab click that
 * changes the unit or period runs reloadData again. reloadData fetches records for the chosen unit
 * key and period and samples them into points. updateSeries then copies points into the single
 * series and recomputes its bounds before refreshChartView rebuilds the view. The dataset,
 * renderers and series go into the saved-state bundle.
 */
package com.ixberel.mazanneh;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.ixberel.mazanneh.ui.HeaderBar;
import com.ixberel.mazanneh.base.AdBanner;
import com.ixberel.mazanneh.base.DeviceInfo;
import com.ixberel.mazanneh.rates.CoinRecord;
import com.ixberel.mazanneh.rates.CurrencyQuote;
import com.ixberel.mazanneh.rates.GoldQuote;

import java.util.Vector;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Chart screen for one rate type (coin, gold or currency), with three unit tabs and three period
 * tabs. Data loads on a background thread at start and on the UI thread from tab clicks, one load
 * at a time. The chart view is always rebuilt on the UI thread.
 */
public class XYChartBuilderActivity extends Activity
{
  //Chart
  private GraphicalView chartView;
  /**
   * Stays null until configureRenderer creates it or restoreState restores it; until then
   * updateSeries returns at once, so a load only fills points without drawing.
   */
  private XYSeries currentSeries;
  private XYSeriesRenderer currentRenderer;


  //DATA NEEDED..................
  String chartType = ""; //coin or gold or currency
  /**
   * Static, so one header bar object is shared by every instance of this screen.
   */
  static HeaderBar headerBar = new HeaderBar();
  /**
   * Static, so it outlives an instance; onCreate resets it. The loaders only handle 0, 1 and 2, so
   * it must stay in that range.
   */
  static int selectedPeriod = 0; //0=day 1=twohours 2=month
  /**
   * Picks the query key in the fetch methods: 0, 1 or 2, with any other value falling back to the
   * key for 0.
   */
  static int selectedUnit = 0; //index of the selected unit tab (left, center, right)
  /**
   * These four colors are set in onCreate from chartType, before the tabs and the renderer read
   * them.
   */
  int inactiveTextColor = 0;
  int backgroundColor = 0;
  int lineColor = 0;
  int pointColor = 0;

  /**
   * Rebuilt by reloadData. The load started in onCreate fills it from a background thread, and tab
   * clicks fill it from the UI thread; reloadData is synchronized, so they take turns.
   */
  Vector<ChartPoint> points = new Vector<ChartPoint>();

  /**
   * Reset and recomputed by updateSeries on each rebuild; refreshChartView pads the axes from
   * them.
   */
  double minX = Double.MAX_VALUE, maxX = Double.MIN_VALUE, minY = Double.MAX_VALUE, maxY = Double.MIN_VALUE;  //chart dataset bounds

  //---------------------------------------------
  private XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
  /**
   * Replaced by restoreState after recreation, so code must read the field each time rather than
   * keep a reference.
   */
  private XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();

  /**
   * Looked up again on each refresh, so it always points at the current layout's container.
   */
  LinearLayout chartContainer = null;
  //*****************************************************************************************
  @Override
  protected void onCreate( Bundle state ) {
    super.onCreate( state );

    // Reset here because the static selections would otherwise carry over from a previous instance
    // of this screen.
    selectedPeriod = 0; //DAY
    selectedUnit = 0;

    // When the device tag equals "XLARGE", the screen is locked to landscape.
    if ( DeviceInfo.getTag().equals( "XLARGE" ) )
      setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );

    // Must come before setupUnitTabs and setupPeriodTabs, which look up their buttons in this
    // layout.
    setContentView( R.layout.chart_xy );

    // Without the extra, chartType stays empty: the colors take the currency branch, but
    // reloadData matches no type and loads no points.
    if ( getIntent().hasExtra( "chart_type" ) ) {
      chartType = getIntent().getStringExtra( "chart_type" );
    }

    //Initialize Parameters
    if ( chartType.equalsIgnoreCase( "coin" ) ) {
      backgroundColor = getResources().getColor( R.color.coin );
      inactiveTextColor = getResources().getColor( R.color.coin_text );
      lineColor = getResources().getColor( R.color.coin_line );
      pointColor = getResources().getColor( R.color.coin_point );
    } else if ( chartType.equalsIgnoreCase( "gold" ) ) {
      backgroundColor = getResources().getColor( R.color.gold );
      inactiveTextColor = getResources().getColor( R.color.gold_text );
      lineColor = getResources().getColor( R.color.gold_line );
      pointColor = getResources().getColor( R.color.gold_point );

    } else {//Currency
      backgroundColor = getResources().getColor( R.color.currency );
      inactiveTextColor = getResources().getColor( R.color.currency_text );
      lineColor = getResources().getColor( R.color.currency_line );
      pointColor = getResources().getColor( R.color.currency_point );
    }

    // The colors must be set first, since both tab setups use inactiveTextColor for unselected
    // tabs.
    setupUnitTabs(); //Setup unit tabs
    setupPeriodTabs(); //Setup period tab

    headerBar.init( this, 2 );

    // Order matters: on a fresh start currentSeries is null, so reloadData only fills points, and
    // configureRenderer then creates the series and draws them.
    new Thread( new Runnable() {

      @Override
      public void run() {
        reloadData(); //load chart data
        configureRenderer(); //Configure chart parameters
      }
    } ).start();

    new AdBanner( XYChartBuilderActivity.this, (ImageView) findViewById( R.id.pImageView ) );
  }
  //*****************************************************************************************
  private synchronized void reloadData() {
    points.clear();

    if ( chartType.equalsIgnoreCase( "coin" ) )
      loadCoinSeries(); //Coin selected
    else if ( chartType.equalsIgnoreCase( "gold" ) )
      loadGoldSeries();
    else if ( chartType.equalsIgnoreCase( "currency" ) )
      loadCurrencySeries();

    updateSeries();
  }
  //*****************************************************************************************
  private void loadCurrencySeries() {
    Vector<CurrencyQuote> data = null;

    // Maps period 0, 1 and 2 to "day", "twohours" and "month"; any other value leaves data null,
    // so the loop below needs selectedPeriod in range and a non-null query result.
    switch (selectedPeriod) {
      case 0:
        data = fetchCurrencyRecords("day");
        break;
      case 1:
        data = fetchCurrencyRecords("twohours");
        break;
      case 2:
        data = fetchCurrencyRecords("month");
        break;
    }

    points.clear();

    // Takes at most record indices 0 to 119. With more than 100 records, index moves by 4 each
    // pass, so 200 records give x values 0, 4, ... 116, which is 30 points. With 100 or fewer,
    // every record below index 120 is used.
    for (int index = 0; index < data.size() && index < 120; index++) {
      // The x value is the record's index, not a time, so gaps between sampled points show up as
      // even steps of 4.
      points.add(new ChartPoint(index, data.get(index).getToday()));

      if (data.size() > 100)
        index += 3;
    }
  }

  /**
   * Maps unit tab 0, 1 and 2 to its query key, with any other index using the key for tab 0.
   */
  private Vector<CurrencyQuote> fetchCurrencyRecords(String period) {
    switch (selectedUnit) {
      case 0:
        return CurrencyQuote.query("currency_d", period);
      case 1:
        return CurrencyQuote.query("currency_e", period);
      case 2:
        return CurrencyQuote.query("currency_p", period);
      default:
        return CurrencyQuote.query("currency_d", period);
    }
  }

  private void loadGoldSeries() {
    Vector<GoldQuote> data=null;

    switch (selectedPeriod) {
      case 0:
        data = fetchGoldRecords("day");
        break;
      case 1:
        data = fetchGoldRecords("twohours");
        break;
      case 2:
        data = fetchGoldRecords("month");
        break;
    }

    points.clear();

    for (int index = 0; index < data.size() && index < 120; index++) {
      // Gold y values are scaled down by ten, so a getToday of 12345 plots as 1234.5.
      points.add(new ChartPoint(index, data.get(index).getToday()/10.0));

      if (data.size() > 100)
        index += 3;
    }
  }

  private Vector<GoldQuote> fetchGoldRecords(String period) {
    switch (selectedUnit) {
      case 0:
        return GoldQuote.query("gold_18", period);
      case 1:
        return GoldQuote.query("gold_20", period);
      case 2:
        return GoldQuote.query("gold_22", period);
      default:
        return GoldQuote.query("gold_18", period);

    }
  }

  /**
   * Same period mapping, sampling and index-as-x rule as the currency and gold loaders, without
   * scaling.
   */
  private void loadCoinSeries() {
    Vector<CoinRecord> data = null;

    switch (selectedPeriod) {
      case 0:
        data = fetchCoinRecords("day");
        break;
      case 1:
        data = fetchCoinRecords("twohours");
        break;
      case 2:
        data = fetchCoinRecords("month");
        break;
    }

    points.clear();

    for (int index = 0; index < data.size() && index < 120; index++) {
      points.add(new ChartPoint(index, data.get(index).getToday()));

      if (data.size() > 100)
        index += 3;
    }
  }

  private Vector<CoinRecord> fetchCoinRecords(String period) {
    switch (selectedUnit)
    {
      case 0:
        return CoinRecord.query("coin_q", period);
      case 1:
        return CoinRecord.query("coin_h", period);
      case 2:
        return CoinRecord.query("coin_f", period);
      default:
        return CoinRecord.query("coin_q", period);
    }
  }

  //*****************************************************************************************
  class ChartPoint  //one chart point structure
  {
    public double xValue = 0.0;
    public double yValue = 0.0;

    public ChartPoint( double x, double y ) {
      xValue = x;
      yValue = y;
    }
  }
  //*****************************************************************************************
  private void setupPeriodTabs() {

    final RadioButton tab1 = (RadioButton) findViewById( R.id.tab_chart_day );
    final RadioButton tab2 = (RadioButton) findViewById( R.id.tab_chart_online );
    final RadioButton tab3 = (RadioButton) findViewById( R.id.tab_chart_month );

    tab1.setTextColor(android.graphics.Color.WHITE);
    tab2.setTextColor(inactiveTextColor);
    tab3.setTextColor(inactiveTextColor);

    tab1.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if (selectedPeriod != 0) {
          selectedPeriod = 0;
          tab1.setTextColor(android.graphics.Color.WHITE);
          tab2.setTextColor(inactiveTextColor);
          tab3.setTextColor(inactiveTextColor);
          reloadData();
        }
      }
    });

    tab2.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if (selectedPeriod != 1) {
          selectedPeriod = 1;
          tab1.setTextColor(inactiveTextColor);
          tab2.setTextColor(android.graphics.Color.WHITE);
          tab3.setTextColor(inactiveTextColor);
          reloadData();
        }
      }
    });

    tab3.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if (selectedPeriod != 2) {
          selectedPeriod = 2;
          tab1.setTextColor(inactiveTextColor);
          tab2.setTextColor(inactiveTextColor);
          tab3.setTextColor(android.graphics.Color.WHITE);
          reloadData();
        }
      }
    });


  }
  //*****************************************************************************************
  private void setupUnitTabs() {
    // Unit tabs take their labels from chartType. For each type a click stores the tab's index and
    // reloads only when it changed. The tab colors are updated on every click, even when nothing
    // reloads or chartType matches no type.
    final RadioButton tab1 = (RadioButton) findViewById( R.id.btn_left );
    final RadioButton tab2 = (RadioButton) findViewById( R.id.btn_center );
    final RadioButton tab3 = (RadioButton) findViewById( R.id.btn_right );
    tab1.setTextColor(android.graphics.Color.WHITE);
    tab2.setTextColor(inactiveTextColor);
    tab3.setTextColor(inactiveTextColor);

    if ( chartType.equalsIgnoreCase( "coin" ) ) {
      tab1.setText( getString( R.string.coni_25 ) );
      tab2.setText( getString( R.string.coni_50 ) );
      tab3.setText( getString( R.string.coni_100 ) );
    } else if ( chartType.equalsIgnoreCase( "gold" ) ) {
      tab1.setText( getString( R.string.carat_18 ) );
      tab2.setText( getString( R.string.carat_22 ) );
      tab3.setText( getString( R.string.carat_24 ) );
    } else if ( chartType.equalsIgnoreCase( "currency" ) ) {
      tab1.setText( getString( R.string.money_d ) );
      tab2.setText( getString( R.string.money_e ) );
      tab3.setText( getString( R.string.money_p ) );
    }

    tab1.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        if ( chartType.equalsIgnoreCase( "coin" ) ) {
          if ( selectedUnit != 0 ) {
            selectedUnit = 0;
            reloadData();
          }
        } else if ( chartType.equalsIgnoreCase( "gold" ) ) {
          if ( selectedUnit != 0 ) {
            selectedUnit = 0;
            reloadData();
          }
        } else if ( chartType.equalsIgnoreCase( "currency" ) ) {
          if ( selectedUnit != 0 ) {
            selectedUnit = 0;
            reloadData();
          }
        }

        tab1.setTextColor( android.graphics.Color.WHITE );
        tab2.setTextColor( inactiveTextColor );
        tab3.setTextColor( inactiveTextColor );
      }
    });

    tab2.setOnClickListener(new View.OnClickListener() {
      public void onClick(View arg0) {
        if ( chartType.equalsIgnoreCase( "coin" ) ) {
          if ( selectedUnit != 1 ) {
            selectedUnit = 1;
            reloadData();
          }
        } else if ( chartType.equalsIgnoreCase( "gold" ) ) {
          if ( selectedUnit != 1 ) {
            selectedUnit = 1;
            reloadData();
          }
        } else if ( chartType.equalsIgnoreCase( "currency" ) ) {
          if ( selectedUnit != 1 ) {
            selectedUnit = 1;
            reloadData();
          }
        }
        tab1.setTextColor( inactiveTextColor );
        tab2.setTextColor( android.graphics.Color.WHITE );
        tab3.setTextColor( inactiveTextColor );

      }
    });

    tab3.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {

        if ( chartType.equalsIgnoreCase( "coin" ) ) {
          if ( selectedUnit != 2 ) {
            selectedUnit = 2;
            reloadData();
          }
        } else if ( chartType.equalsIgnoreCase( "gold" ) ) {
          if ( selectedUnit != 2 ) {
            selectedUnit = 2;
            reloadData();
          }
        } else if ( chartType.equalsIgnoreCase( "currency" ) ) {
          if ( selectedUnit != 2 ) {
            selectedUnit = 2;
            reloadData();
          }
        }
        tab1.setTextColor( inactiveTextColor );
        tab2.setTextColor( inactiveTextColor );
        tab3.setTextColor( android.graphics.Color.WHITE );

      }
    });

  }
  //*****************************************************************************************
  @Override
  protected void onResume() {
    super.onResume();
    // Rebuilds the chart view from the current dataset and bounds, so the chart reappears after
    // the activity returns to the foreground.
    redrawChart();
  }
  //*****************************************************************************************
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The bundle keys written here must match the ones restoreState reads.
    saveState(outState);
  }
  //*****************************************************************************************
  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
    restoreState(savedState);
  }
  //*****************************************************************************************
  private void updateSeries()
  {
    // Until configureRenderer or restoreState sets the series, the loaded points are kept only in
    // the points vector.
    if (currentSeries == null || points==null) return;

    minX = Double.MAX_VALUE; maxX=Double.MIN_VALUE; minY=Double.MAX_VALUE; maxY=Double.MIN_VALUE;
    // Clearing first keeps the series an exact copy of points; without it a reload would append to
    // the old data.
    currentSeries.clear();

    for ( int i=0 ; i<points.size() ; i=i+1 )
    {
      currentSeries.add( points.get(i).xValue, points.get(i).yValue );

      // Bounds are tracked in the same pass that copies points, so refreshChartView sees the
      // values for this load.
      if ( minX > points.get(i).xValue ) minX=points.get(i).xValue;
      if ( maxX < points.get(i).xValue ) maxX=points.get(i).xValue;

      if ( minY > points.get(i).yValue ) minY=points.get(i).yValue;
      if ( maxY < points.get(i).yValue ) maxY=points.get(i).yValue;
    }

    // Called from both threads; refreshChartView posts its work to the UI thread.
    refreshChartView();
  }
  //*****************************************************************************************
  private synchronized void configureRenderer()
  {
    // Called only from the loading thread started in onCreate. A series restored after recreation
    // is kept, with its restored renderer, so the chart has one series.
    if (currentSeries != null) return;
    renderer.setApplyBackgroundColor( true );
    renderer.setMarginsColor( Color.parseColor("#ffffff") );
    renderer.setBackgroundColor( backgroundColor );
    renderer.setLabelsColor( inactiveTextColor );
    renderer.setAxesColor( Color.parseColor( "#000000" ) );
    // Subtracts 100 from the packed ARGB int, which lowers the blue byte when it is at least 100:
    // 0xFF336699 gives 0xFF336635.
    renderer.setGridColor( backgroundColor-100 );
    renderer.setYLabelsColor(0, inactiveTextColor );
    renderer.setYLabelsAlign( Paint.Align.RIGHT );
    renderer.setXLabelsColor( inactiveTextColor );
    renderer.setYLabelsPadding( 10 );
    renderer.setShowGrid( true );
    renderer.setShowLegend( false );
    renderer.setShowCustomTextGrid( false );
    renderer.setAxisTitleTextSize( 22 );
    renderer.setChartTitleTextSize( 24 );
    renderer.setLabelsTextSize( 20 );
    renderer.setLegendTextSize( 20 );
    // Margins are in the order top, left, bottom, right; the wide left margin leaves room for the
    // right-aligned Y labels.
    renderer.setMargins( new int[] { 20, 100, 20, 20 } );
    renderer.setPointSize( 7 );
    renderer.setZoomButtonsVisible( false );

    // The series and its renderer are added at the same position, index 0, since the chart pairs
    // each series with the renderer at its own index.
    XYSeries series = new XYSeries("");
    dataset.addSeries( 0, series );
    currentSeries = series;
    XYSeriesRenderer r = new XYSeriesRenderer();
    renderer.addSeriesRenderer(r);
    r.setPointStyle( PointStyle.CIRCLE );
    r.setColor( pointColor );
    r.setFillPoints( true );
    r.setDisplayChartValues( true );
    r.setDisplayChartValuesDistance( 10 );
    r.setLineWidth( 5 );
    r.setPointStrokeWidth( 10 );
    // This later call overrides the earlier true, so values are not drawn at the points.
    r.setDisplayChartValues( false );

    r.setFillBelowLineColor(android.graphics.Color.WHITE);
    currentRenderer = r;
    // Copies the points already loaded by reloadData into the new series and draws them.
    updateSeries();
  }
  //*****************************************************************************************
  private void refreshChartView()
  {
    // The UI-thread post is needed because updateSeries can run on the loading thread, and views
    // may only be changed on the UI thread.
    runOnUiThread(new Runnable() {
      public void run() {
        chartContainer = (LinearLayout)findViewById(R.id.chart);
        // A new chart view is made on each refresh, and the old one is removed from the container
        // before the new one is added.
        chartView = ChartFactory.getLineChartView( XYChartBuilderActivity.this, dataset, renderer);
        renderer.setClickEnabled( true );
        renderer.setSelectableBuffer( 10 );
        chartView.setOnClickListener( new View.OnClickListener() {
          public void onClick( View v ) {
            chartView.getCurrentSeriesAndPoint();
          }
        } );
        chartView.setBackgroundColor( android.graphics.Color.WHITE );
        chartContainer.removeAllViews();
        chartContainer.addView(chartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // Pads each axis by a quarter of its data range on both sides: y values 100 to 140 give an
        // axis of 90 to 150, and x values 0 to 116 give -29 to 145. A single point has zero range,
        // so min and max are equal.
        if ( points!=null && points.size()>0 ) {
          renderer.setYAxisMin( minY-(maxY-minY)/4 );
          renderer.setYAxisMax( maxY+(maxY-minY)/4 );

          renderer.setXAxisMin( minX-(maxX-minX)/4 );
          renderer.setXAxisMax( maxX+(maxX-minX)/4 );
        }

        chartView.repaint();
        // setOnClickListener made the view clickable; this turns clicking back off after the
        // listener is set.
        chartView.setClickable( false );
      }
    });
  }
  //*****************************************************************************************
  private void redrawChart()
  {
    refreshChartView();
  }
  //*****************************************************************************************
  private void saveState(Bundle outState) {
    // The keys written here must match the ones read in restoreState.
    outState.putSerializable("dataset", dataset);
    outState.putSerializable("renderer", renderer);
    outState.putSerializable("current_series", currentSeries);
    outState.putSerializable("current_renderer", currentRenderer);
  }
  //*****************************************************************************************
  private synchronized void restoreState(Bundle savedState)
  {
    // Synchronized with configureRenderer, so a restore and the renderer setup never run at once.
    // Once currentSeries is non-null, configureRenderer skips its setup.
    dataset = (XYMultipleSeriesDataset) savedState.getSerializable("dataset");
    renderer = (XYMultipleSeriesRenderer) savedState.getSerializable("renderer");
    currentSeries = (XYSeries) savedState.getSerializable("current_series");
    currentRenderer = (XYSeriesRenderer) savedState.getSerializable("current_renderer");
  }
  //*****************************************************************************************
}
