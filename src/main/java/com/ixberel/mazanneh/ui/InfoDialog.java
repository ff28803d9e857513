/*
 * Builds and shows a centred, cancellable dialog from the dialog layout, with a title and HTML
 * content. configure inflates the layout, caches its child views in fields and sets their
 * visibility by mode; show always uses mode 3, fills in the texts and wires the close button. The
 * view fields are overwritten on every configure call, so they point at the views of the dialog
 * built last. The dialog field holds the dialog that is shown, and a second show call on the same
 * instance does not open another while that one is still visible.
 */
package com.ixberel.mazanneh.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixberel.mazanneh.R;

public class InfoDialog
  {
    private ImageButton closeButton;
    private TextView titleView;
    private LinearLayout buttonLayout;
    private View titleDivider;
    private TextView contentView;
    private ImageView imageView;
    private View contentDivider;
    private Button rightButton;
    private Button leftButton;
    private Dialog dialog;
    Activity activity;
    
    
    private void configure (Dialog d, int mode)
    {
      // Must come before setContentView, because the platform rejects window features requested
      // after content is set.
      d.requestWindowFeature (Window.FEATURE_NO_TITLE);
      WindowManager.LayoutParams params = d.getWindow().getAttributes();
      params.gravity = Gravity.CENTER;
      d.getWindow().setAttributes (params);
      d.setContentView (R.layout.dialog);
      // Clears the default window background so only what the layout draws is visible.
      d.getWindow (). setBackgroundDrawableResource (android.R.color.transparent);
      
      // Both the back press and a touch outside the dialog dismiss it.
      d.setCancelable (true);
      d.setCanceledOnTouchOutside (true);
      
      titleView=(TextView)d.findViewById (R.id.dg_title);
      closeButton =(ImageButton) d.findViewById (R.id.dg_button);
      titleDivider =d.findViewById (R.id.dg_title_divider);
      contentView=(TextView) d.findViewById (R.id.dg_content);
      imageView=(ImageView) d.findViewById (R.id.dg_image);
      contentDivider =d.findViewById (R.id.dg_content_divider);
      buttonLayout=(LinearLayout) d.findViewById (R.id.buttonLayout);
      rightButton=(Button) d.findViewById (R.id.dg_right_button);
      leftButton=(Button) d.findViewById (R.id.dg_left_button);
      
      titleView.setGravity(Gravity.CENTER);
      contentView.setGravity(Gravity.CENTER);
      // Looked up only here; mode 3 alone shows it and makes it clickable.
      ImageView logoImage =(ImageView) d.findViewById (R.id.ara_image);
      
      // Modes other than 1, 2 and 3 keep the visibility set in the layout.
      switch (mode){
        default:
          
          break;
        case 1:
          titleView.setVisibility (View.VISIBLE);
          closeButton.setVisibility (View.GONE);
          titleDivider.setVisibility (View.VISIBLE);
          contentView.setVisibility (View.VISIBLE);
          imageView.setVisibility (View.VISIBLE);
          contentDivider.setVisibility (View.VISIBLE);
          buttonLayout.setVisibility (View.VISIBLE);
          break;
        case 2:
          titleView.setVisibility (View.VISIBLE);
          closeButton.setVisibility (View.GONE);
          titleDivider.setVisibility (View.VISIBLE);
          contentView.setVisibility (View.VISIBLE);
          imageView.setVisibility (View.VISIBLE);
          contentDivider.setVisibility (View.VISIBLE);
          buttonLayout.setVisibility (View.VISIBLE);
          break;
        case 3:
          logoImage.setVisibility (View.VISIBLE);
          // Tapping the logo opens a fixed web address in whichever app handles ACTION_VIEW for
          // it.
          logoImage.setOnClickListener (new View.OnClickListener () {
            
            @Override
            public void onClick (View v)
            {
              Intent i=new Intent (Intent.ACTION_VIEW, Uri.parse ("http://studio.example/"));
              activity.startActivity (i);
            }
          });
          titleView.setVisibility (View.VISIBLE);
          closeButton.setVisibility (View.VISIBLE);
          titleDivider.setVisibility (View.VISIBLE);
          contentView.setVisibility (View.VISIBLE);
          // Mode 3 hides the image, the content divider and the button row, leaving the title, the
          // content and a close button.
          imageView.setVisibility (View.GONE);
          contentDivider.setVisibility (View.GONE);
          buttonLayout.setVisibility (View.GONE);
          break;
        
      }
    }
    
    
    public void show (Activity a, String title, String content, String image, String link)
    {
      activity=a;
      final Dialog dialog = new Dialog (a);
      configure (dialog, 3);
      titleView.setText (title);
      contentView.setText (content);
      // Parses the content as HTML, replacing the plain text set just before; LinkMovementMethod
      // makes links inside it tappable.
      contentView.setText(Html.fromHtml(content));
      contentView.setMovementMethod(LinkMovementMethod.getInstance());
     
      closeButton.setOnClickListener (new View.OnClickListener () {
        
        @Override
        public void onClick (View v)
        {
          // Dismisses through the field, which holds the dialog that is actually showing.
          InfoDialog.this.dialog.dismiss ();
          
        }
      });
      
      // The new dialog is shown only if none is stored or the stored one is no longer showing;
      // otherwise it is built but never shown.
      if(this.dialog==null)
        {
          this.dialog=dialog;
          this.dialog.show ();
        }else if(!this.dialog.isShowing ()){
          this.dialog=dialog;
          this.dialog.show ();
        }
    }
  }
