/*
 * Sets up an activity's header: a title showing the last update time, plus back, logo and about
 * buttons whose visibility and click handling depend on a mode number. init must receive an
 * Activity, since it casts the context to one, and it configures the header at once. A click on
 * logo or back closes the activity, and a click on about opens an InfoDialog.
 */
package com.ixberel.mazanneh.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixberel.mazanneh.R;
import com.ixberel.mazanneh.base.AppApplication;
import com.ixberel.mazanneh.base.TimeFormatter;

public class HeaderBar implements View.OnClickListener
  {
    private Context context;
    private Activity activity;
    
    String headerText="";
    
    
    public void init(Context c,int mode)
      {
        context=c;
        activity=(Activity) c;
      
        setMode(mode);
      }
    
    private void setMode(int mode)
      {
       // Falls back to the current time when no lastUpdateTime is stored, so a fresh install shows
       // now as the last update.
       Long d=AppApplication.prefs.getLong("lastUpdateTime", System.currentTimeMillis ());
       headerText=context.getString (R.string.last_update)+" "+new TimeFormatter (d).format ();
       
        TextView header = (TextView) activity.findViewById (R.id.hd_title);
        ImageButton backButton = (ImageButton) activity.findViewById (R.id.hd_back_button);
        ImageButton logoButton = (ImageButton) activity.findViewById (R.id.hd_logo_button);
        ImageButton aboutButton= (ImageButton) activity.findViewById (R.id.hd_about_button);
        
        // Modes other than 1, 2 and 3 leave the header views as the layout defines them, with
        // headerText computed but unused.
        switch (mode){
          case 1:
            applyHome(header,backButton,logoButton,aboutButton);
            break;
          case 2:
            applyBack(header,backButton,logoButton,aboutButton);
            break;
          case 3:
            applyCompact(header,backButton,logoButton,aboutButton);
            break;
        }
      }
    private void applyHome(TextView tv,ImageButton backButton,ImageButton logoButton,ImageButton aboutButton)
      {
        tv.setVisibility (View.VISIBLE);
        backButton.setVisibility (View.GONE);
        logoButton. setVisibility (View.VISIBLE);
        aboutButton.setVisibility (View.VISIBLE);
        
        logoButton. setOnClickListener (this);
        aboutButton.setOnClickListener (this);
        // The logo listener is cleared right after being set, so in this mode only the about
        // button reacts to clicks.
        logoButton. setOnClickListener (null);

        tv.setText (headerText);
      }
    private void applyBack(TextView tv,ImageButton backButton,ImageButton logoButton,ImageButton aboutButton)
      {
        tv.setVisibility (View.VISIBLE);
        backButton.setVisibility (View.VISIBLE);
        logoButton. setVisibility (View.VISIBLE);
        aboutButton.setVisibility (View.VISIBLE);
        
        // Back mode is the only one in which all three buttons are visible and react to clicks.
        backButton.setOnClickListener (this);
        logoButton. setOnClickListener (this);
        aboutButton.setOnClickListener (this);

        tv.setText (headerText);
      }
    private void applyCompact(TextView tv,ImageButton backButton,ImageButton logoButton,ImageButton aboutButton)
      {
        tv.setVisibility (View.VISIBLE);
        backButton.setVisibility (View.GONE);
        logoButton. setVisibility (View.VISIBLE);
        aboutButton.setVisibility (View.VISIBLE);
        
        // Back is hidden here and the logo listener is cleared below, so only the about button can
        // be clicked.
        backButton.setOnClickListener (this);
        aboutButton.setOnClickListener (this);
        logoButton. setOnClickListener (null);

        tv.setText (headerText);
      }
    
    @Override
    public void onClick (View v)
    {
      // Back and logo both finish the activity.
      switch(v.getId ()){
        default:
          
          break;
        case R.id.hd_logo_button:
         
          activity.finish ();
          break;
        case R.id.hd_about_button:
          InfoDialog d=new InfoDialog ();
          // Each click builds a new InfoDialog instance, so the single-dialog check inside show
          // applies only within that one instance.
          d.show (activity, context.getResources ().getString (R.string.dg_about_title),context.getResources ().getString (R.string.dg_about_content),"image","link");
          break;
          
        case R.id.hd_back_button:
          activity.finish ();
          break;
      }
      
    }
  }
