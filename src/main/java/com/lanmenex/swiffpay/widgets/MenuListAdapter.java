/*
 * Renders navigation drawer rows from parallel arrays of titles, normal icons and highlighted
 * icons, and draws one row as highlighted. setPositionSelected stores the index to highlight, and
 * getView compares each row's position with it to choose the text color and icon array. Colors
 * come from ServerConfigurable. Newly inflated rows also get a state-based background that shows
 * the selected color while pressed, selected or activated.
 */
package com.lanmenex.swiffpay.widgets;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.model.ServerConfigurable;

public class MenuListAdapter extends ArrayAdapter<String> {

  private final Activity context;
  private final String[] menulist;
  private final Integer[] imageList;
  private final Integer[] imageListSelected;
  /**
   * -1 matches no row, because positions start at 0.
   */
  private int position = -1;
  public StateListDrawable menuselector2;
    ColorStateList textselector = new ColorStateList(
     new int[][] {
          new int[] { // touch states
                  android.R.attr.state_pressed,  
                  android.R.attr.state_activated,   
                  android.R.attr.state_selected, 
                  android.R.attr.state_focused   
                  },
          },
          new int[] {        
        		  ServerConfigurable.menu_selected,      
		  ServerConfigurable.menu_selected,          
		  ServerConfigurable.menu_selected,          
		  ServerConfigurable.menu_selected,          
		  ServerConfigurable.menu_not_selected  
          });

  public MenuListAdapter(Activity context,
		  String[] menulist, Integer[] imageId, Integer[] imageSelected) {
    super(context, R.layout.drawer_list_item, menulist);
    this.context = context;
    this.menulist = menulist;
    this.imageList = imageId;
    this.imageListSelected = imageSelected;

  }
  
  /**
   * Takes a number counted from 1: passing 3 highlights row 2, and passing 0 stores -1, which
   * clears the highlight.
   */
  public void setPositionSelected(int position)
  {
	  this.position = position-1;
	 
  }
  
  @Override
  public View getView(int position, View view, ViewGroup parent) {
   View rowView = view;
    if (rowView == null) {
          LayoutInflater inflater = context.getLayoutInflater();
          rowView = inflater.inflate(R.layout.drawer_list_item, null, false);
          
        
          
          // Built only for newly inflated rows; a recycled row keeps its background.
          // StateListDrawable uses the first matching state set, so the empty catch-all set with
          // the normal color must be added last.
          StateListDrawable menuselector = new StateListDrawable();
          menuselector.addState( new int[] {android.R.attr.state_pressed }, new ColorDrawable(ServerConfigurable.menu_selected) );
          menuselector.addState( new int[] {android.R.attr.state_selected }, new ColorDrawable(ServerConfigurable.menu_selected) );
          menuselector.addState( new int[] {android.R.attr.state_activated }, new ColorDrawable(ServerConfigurable.menu_selected) );
          menuselector.addState(new int[] {}, new ColorDrawable(ServerConfigurable.menu_not_selected));
          LinearLayout llayout = (LinearLayout)rowView.findViewById(R.id.drawer_item);
          llayout.setBackgroundDrawable(menuselector);
    }
    
 
    TextView txtTitle = (TextView) rowView.findViewById(R.id.navDrawerText);

    ImageView imageView = (ImageView) rowView.findViewById(R.id.navDrawerImage);
    // menulist, imageList and imageListSelected are indexed by the same position, so both image
    // arrays need at least as many entries as menulist.
    txtTitle.setText(menulist[position]);
    
    if(this.position == position)
    {
    	txtTitle.setTextColor(ServerConfigurable.menu_txt_selected);
    	imageView.setImageResource(imageListSelected[position]);
    }
    else
    {
    	txtTitle.setTextColor(ServerConfigurable.menu_txt_not_selected);
    	imageView.setImageResource(imageList[position]);
    }
   

    return rowView;
  };
  
}
