/*
 * Drives three tabs, coin, currency and gold, above a rates list. It highlights the chosen tab,
 * loads that tab's column titles into the header views and tells a Handler which tab was picked.
 * attach must receive an Activity and runs bind, which caches colors and views, registers the
 * click listener and selects the coin tab. columnTitles is static, so the titles of the tab
 * selected last are visible to any class that reads it.
 */
package com.ixberel.mazanneh.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixberel.mazanneh.R;

public class TabController implements View.OnClickListener
  {

    /**
     * Shared by all instances and replaced each time selectTab runs with 1, 2 or 3.
     */
    public static String[] columnTitles;
    
    private Activity activity;
    private Button coinTab;
    private Button currencyTab;
    private Button goldTab;
    
    private TextView nameView;
    private TextView todaySellView;
    private TextView yesterdayBuyView;
    private TextView changeView;
    Handler handler=null;
    
    int pressedColor=0;
    int coinNormalColor=0;
    int currencyNormalColor=0;
    int goldNormalColor=0;
    
    public void attach(Context c,Handler h)
      {
        activity=(Activity) c;
        handler=h;
        bind();
      }
    
    /**
     * Looks views up by id, so it must run after the activity's content view is set.
     */
    public void bind()
      {
        coinNormalColor=activity.getResources().getColor(R.color.coin_normal);
        currencyNormalColor=activity.getResources().getColor(R.color.cuurency_normal);
        goldNormalColor=activity.getResources().getColor(R.color.gold_normal);
        pressedColor=activity.getResources().getColor(R.color.pressed);
        
        coinTab=(Button)activity.findViewById(R.id.tab_coin);
        currencyTab=(Button)activity.findViewById(R.id.tab_currency);
        goldTab=(Button)activity.findViewById(R.id.tab_gold);
        
        nameView=(TextView)activity.findViewById(R.id.titleName);
        todaySellView=(TextView)activity.findViewById(R.id.titleTodaySell);
        yesterdayBuyView=(TextView)activity.findViewById(R.id.titleYesterdayBuy);
        changeView=(TextView)activity.findViewById(R.id.titleChange);
        
        goldTab.setOnClickListener(this);
        coinTab.setOnClickListener(this);
        currencyTab.setOnClickListener(this);
        // Starts on the coin tab; unlike a click, this sends no Handler message.
        selectTab(1);
      }
  
    /**
     * Tab numbers are 1 for coin, 2 for currency and 3 for gold. The chosen tab gets its pressed
     * background and the shared pressed text color, and the others get their own normal ones. Any
     * other number changes no tab and reuses the current columnTitles.
     */
    public void selectTab(int i)
      {
        switch (i){
          case 1:
            coinTab.setBackgroundResource(R.drawable.tab_coin_pressed);
            currencyTab.setBackgroundResource(R.drawable.tab_currency_normal);
            goldTab.setBackgroundResource(R.drawable.tab_gold_normal);
            
            coinTab.setTextColor(pressedColor);
            currencyTab.setTextColor(currencyNormalColor);
            goldTab.setTextColor(goldNormalColor);
            columnTitles=activity.getResources ().getStringArray (R.array.coin_column);
            break;
          case 2:
            coinTab.setBackgroundResource(R.drawable.tab_coin_normal);
            currencyTab.setBackgroundResource(R.drawable.tab_currency_pressed);
            goldTab.setBackgroundResource(R.drawable.tab_gold_normal);
            
            coinTab.setTextColor(coinNormalColor);
            currencyTab.setTextColor(pressedColor);
            goldTab.setTextColor(goldNormalColor);
            columnTitles=activity.getResources ().getStringArray (R.array.currency_column);
            break;
          case 3:
            coinTab.setBackgroundResource(R.drawable.tab_coin_normal);
            currencyTab.setBackgroundResource(R.drawable.tab_currency_normal);
            goldTab.setBackgroundResource(R.drawable.tab_gold_pressed);
            
            coinTab.setTextColor(coinNormalColor);
            currencyTab.setTextColor(currencyNormalColor);
            goldTab.setTextColor(pressedColor);
            columnTitles=activity.getResources ().getStringArray (R.array.gold_column);
            break;
        }
        // Only the first four entries are shown, so each column array must hold at least four.
        nameView.setText(columnTitles[0]);
        todaySellView.setText(columnTitles[1]);
        yesterdayBuyView.setText(columnTitles [2]);
        changeView.setText(columnTitles[3]);
      }
    @Override
    public void onClick (View v)
    {
      // Message codes are the tab number minus one: coin sends 0, currency 1 and gold 2. With no
      // Handler, a click only switches the tab on screen.
      switch (v.getId ()){
        default:
          
          break;
       
          case R.id.tab_gold:
          selectTab(3);
          if(handler!=null)
          handler.sendEmptyMessage(2);
          break;
          case R.id.tab_currency:
          selectTab(2);
          if(handler!=null)
          handler.sendEmptyMessage(1);
          break;
          case R.id.tab_coin:
          selectTab(1);
          if(handler!=null)
          handler.sendEmptyMessage(0);
          break;
     }
    }
    
  
    
  }
