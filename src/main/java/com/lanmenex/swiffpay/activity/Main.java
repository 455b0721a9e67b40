/*
 * Runs the app's main screen: a navigation drawer picks one of seven pages, each a fragment added
 * once to a shared content frame and switched by hiding one and showing another. onCreate builds
 * the drawer, the action bar and the fragments, and starts a loader for the merchant list. The
 * first onResume, guarded by start, sets up each supported card reader, gives the payment
 * controller to the card page and shows position 1. currentFragment tracks the page on screen and
 * decides which action bar items appear. The same reader flags decide which readers onDestroy
 * stops.
 */
package com.lanmenex.swiffpay.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synemex.direct.R;
import com.lanmenex.swiffpay.device.PaymentController;
import com.lanmenex.swiffpay.fragment.AboutVF;
import com.lanmenex.swiffpay.fragment.HistoryVF;
import com.lanmenex.swiffpay.fragment.SettingsVF;
import com.lanmenex.swiffpay.fragment.SupportVF;
import com.lanmenex.swiffpay.fragment.TranxACHVF;
import com.lanmenex.swiffpay.fragment.TranxCardVF;
import com.lanmenex.swiffpay.fragment.TranxCashVF;
import com.lanmenex.swiffpay.listener.FragmentListener;
import com.lanmenex.swiffpay.model.Setting;
import com.lanmenex.swiffpay.utils.GlobalVariables;
import com.lanmenex.swiffpay.utils.Helper;
import com.lanmenex.swiffpay.utils.MerchantLoader;
import com.lanmenex.swiffpay.utils.PropertyFileSetting;
import com.lanmenex.swiffpay.widgets.MenuListAdapter;
import com.velsafen.sdk.MerchantInfo;
import com.velsafen.sdk.VelsafenInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the fragments' navigation host, receives history change callbacks for menu updates, and
 * loads the merchant list as loader callbacks.
 */
public class Main extends ActionBarActivity implements FragmentListener, HistoryVF.OnHistoryClearListener, LoaderManager.LoaderCallbacks<List<MerchantInfo>>{

    private Setting setting ;
    /**
     * True until the card page is first shown through selectItem, and passed to its initializePage
     * so that page can tell its first setup from later ones.
     */
    private boolean firstInit;
    public StateListDrawable menuselector;
    private ActionBarDrawerToggle mDrawerToggle;
    private String[] mMenuList;
    private MenuListAdapter menuListAdapter;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private String mTitle;
    private TextView mActionBarTitle;
    
    private Dialog processingDialog;
    
    private PaymentController paymentController;
    private ImageView menu_logo;
    private Staffpinform staffpinform;

    private String fragmentTag;
    /**
     * Page now visible; selectItem and showFragment hide it before showing the next one, and
     * onPrepareOptionsMenu reads its tag.
     */
    private Fragment currentFragment;
    
    private TranxCardVF tranxCardVF;
    private TranxCashVF tranxCashVF;
    private TranxACHVF tranxACHVF;
    private HistoryVF historyVF;
    private SettingsVF settingsVF;
    private SupportVF supportVF;
    private AboutVF aboutVF;
    
    /**
     * Set in onCreate and cleared by the first onResume, so reader setup and the first page
     * selection run once per activity instance.
     */
    private boolean start;
    
    private final static int result_intent_code = 2;
    
    /**
     * Drawer icons in menu order; index i belongs to mMenuList[i] and to drawer position i+1 in
     * selectItem.
     */
    private Integer[] imageList = { R.drawable.icon_card, R.drawable.icon_cash,
    		R.drawable.icon_ach ,R.drawable.icon_history, R.drawable.icon_settings,
    		R.drawable.icon_support, R.drawable.icon_about};
    /**
     * White variants of the same icons, same order, for the selected row.
     */
    private Integer[] imageListSelected = {R.drawable.icon_card_white, R.drawable.icon_cash_white,
    		R.drawable.icon_ach_white, R.drawable.icon_history_white, R.drawable.icon_settings_white,
    		R.drawable.icon_support_white, R.drawable.icon_about_white};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        firstInit = true;
        
        mMenuList = getResources().getStringArray(R.array.menu_list);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        
        LayoutInflater inflater = getLayoutInflater();
		ViewGroup menuHeader = (ViewGroup) inflater.inflate(R.layout.menu_header, mDrawerList, false);
        // The header is added as not selectable, so list position 0 is the header and menu entries
        // start at 1; selectItem relies on this offset.
        mDrawerList.addHeaderView(menuHeader, null, false);

        menuListAdapter = new MenuListAdapter(this, mMenuList, imageList, imageListSelected);
        mDrawerList.setAdapter(menuListAdapter);

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // enable ActionBar app icon to behave as action to toggle nav drawer
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_USE_LOGO);

        if ( PropertyFileSetting.getInstance(this).isShowActionBarLogo) {
        	getSupportActionBar().setLogo(R.drawable.logo_splash);

        }
        else{
        	getSupportActionBar().setLogo(android.R.color.transparent);

        }
        getSupportActionBar().setCustomView(R.layout.actionbar_view);
        mActionBarTitle = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.title);  
    	mActionBarTitle.setOnClickListener(onTitleClickListener);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_navigation_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
                ) {
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // A non-empty "source" extra locks the drawer closed, drops the home and up display
        // options and disables the title toggle, so the user cannot move to another page.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("source"))) {
        	mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);	
            mActionBarTitle.setOnClickListener(null);
        }
        
        Log.v("Build.VERSION.SDK_INT",String.valueOf(Build.VERSION.SDK_INT));
        Log.v("Build.VERSION_CODES.HONEYCOMB",String.valueOf(Build.VERSION_CODES.HONEYCOMB));

       	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		 .permitAll().build();
		// permitAll lifts every StrictMode thread check, so disk or network work on the UI thread
		// raises no StrictMode penalty.
		StrictMode.setThreadPolicy(policy); 
	
    start = true;
    
    // Fragments must exist before this call because initFragments starts the merchant loader, and
    // onLoadFinished writes to the card and ACH pages.
    initFragments();
    setting = new Setting(this);
    

    	// The controller is initialized here, before onResume sets listeners and starts readers
    	// through it.
    	paymentController = PaymentController.getInstance();
    	paymentController.init(this);
    	
        
    }
    
    
  private View.OnClickListener onTitleClickListener = new View.OnClickListener() {
	
	@Override
	public void onClick(View view) {
		// Tapping the custom title opens the drawer if it is closed and closes it if it is open.
		if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)==true)
		  mDrawerLayout.closeDrawer(Gravity.LEFT);
		else mDrawerLayout.openDrawer(Gravity.LEFT);
		
	}
};

  
    /**
     * All seven fragments are added once, with tags, and later only hidden or shown, so each keeps
     * its state while off screen. Pages restored with a saved state are removed in the same
     * transaction, so only these seven are in the frame. The commit is queued, not run at once.
     */
    private void initFragments(){

        tranxCardVF = new TranxCardVF();
        tranxCashVF = new TranxCashVF();
        tranxACHVF = new TranxACHVF();
        historyVF = new HistoryVF();
        settingsVF = new SettingsVF();
        supportVF = new SupportVF();
        aboutVF = new AboutVF();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction trans = fragmentManager.beginTransaction();
        // The list is checked for null before it is iterated.
        if (fragmentManager.getFragments() != null) {
            for (Fragment restored : fragmentManager.getFragments()) {
                if (restored != null) {
                    trans.remove(restored);
                }
            }
        }

        // These tags are what onPrepareOptionsMenu compares against through
        // currentFragment.getTag().
        trans.add(R.id.content_frame, tranxCardVF, GlobalVariables.FRAG_PAYMENT_CARD);
        trans.add(R.id.content_frame, tranxCashVF, GlobalVariables.FRAG_PAYMENT_CASH);
        trans.add(R.id.content_frame, tranxACHVF, GlobalVariables.FRAG_PAYMENT_ACH);
        trans.add(R.id.content_frame, historyVF, GlobalVariables.FRAG_HISTORY);
        trans.add(R.id.content_frame, settingsVF, GlobalVariables.FRAG_SETTINGS);
        trans.add(R.id.content_frame, supportVF, GlobalVariables.FRAG_HELP);
        trans.add(R.id.content_frame, aboutVF, GlobalVariables.FRAG_ABOUT)
        .commit();
        
        // Only the three payment pages get the action bar title view.
        tranxCardVF.setActionBarTitleView(mActionBarTitle);
        tranxCashVF.setActionBarTitleView(mActionBarTitle);
        tranxACHVF.setActionBarTitleView(mActionBarTitle);
        
        // The result comes back asynchronously in onLoadFinished.
        loadMerchants();
        VelsafenInterface.getInstance().setVerifyPin(true);
    }

    /**
     * Hides all seven pages in one queued transaction. On the first resume it is committed before
     * the transaction from selectFragment(1), so the card page ends up as the only one shown.
     */
    private void hideFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction trans = fragmentManager.beginTransaction();
        trans.hide(tranxCardVF);
        trans.hide(tranxCashVF);
        trans.hide(tranxACHVF);
        trans.hide(historyVF);
        trans.hide(settingsVF);
        trans.hide(supportVF);
        trans.hide(aboutVF)
        .commit();
    }

    @Override
    public Fragment getFragment(String fragmentTag) {

    	Fragment fr=null;
        if (fragmentTag.equals(GlobalVariables.FRAG_PAYMENT_CARD)) {
        	fr=tranxCardVF;
        }
        else if (fragmentTag.equals(GlobalVariables.FRAG_PAYMENT_CASH)) {
        	fr=tranxCashVF;
        }
        else if (fragmentTag.equals(GlobalVariables.FRAG_PAYMENT_ACH)) {
        	fr=tranxACHVF;
        }

        return fr;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	
    	Log.d("onPrepareOptionsMenu", currentFragment.getTag());
    	// Export shows only on the history page when it has entries. The card page shows manual
    	// key-in and hides export, and every other page hides export.
    	if (currentFragment.getTag().equals(GlobalVariables.FRAG_HISTORY)) {

        	Log.d("main", String.valueOf(historyVF.isHistoryEmpty()));
    		if (!historyVF.isHistoryEmpty()){ 
                menu.findItem(R.id.export).setVisible(true);
            }
            else  {
            	menu.findItem(R.id.export).setVisible(false);
            }
    	}
    	else if (currentFragment.getTag().equals(GlobalVariables.FRAG_PAYMENT_CARD)) {
    		menu.findItem(R.id.manual_keyin).setVisible(true);
    		menu.findItem(R.id.export).setVisible(false);
    	}
    	else  {
        	menu.findItem(R.id.export).setVisible(false);
        }
		return super.onPrepareOptionsMenu(menu);
	}
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	// The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        
        if (mDrawerToggle.onOptionsItemSelected(item)) {
          return true;
        }
        switch (item.getItemId()) {

        case R.id.export: 

            try {
           	 // An export failure is only printed, and the item still counts as handled.
           	 historyVF.exportTheDB();

			} catch (IOException e) {
				e.printStackTrace();
			}
            break;
            
        case R.id.manual_keyin: 
	           try {
	        	   
	                Log.v("Main", "manual key in");
	                // The key-in activity gets the card page's current merchant, amounts, tax, tip
	                // and four references. The request code is the enum ordinal, which
	                // onActivityResult maps back through values()[requestCode].
	                Intent intent = new Intent(this, TranxManualKeyInA.class);
	                intent.putExtra("type", "pay");
	                intent.putExtra("merchant_position", tranxCardVF.getCurrentMerchantLocalId());
	                intent.putExtra("amount", tranxCardVF.getInitialAmount());
	                intent.putExtra("total_amount", tranxCardVF.getAmount());
	                intent.putExtra("tax", tranxCardVF.getTax());
	                intent.putExtra("tip", tranxCardVF.getTip());
	                intent.putExtra("ref1", tranxCardVF.getRef1());
	                intent.putExtra("ref2", tranxCardVF.getRef2());
	                intent.putExtra("ref3", tranxCardVF.getRef3());
	                intent.putExtra("ref4", tranxCardVF.getRef4());
	                
	                startActivityForResult(intent, GlobalVariables.RequestCode.manualkeyin_intent.ordinal());
	          } 
	           catch (Exception e) {
	            e.printStackTrace();
	          }
	        break;
	        
        case R.id.about: 
      	  Helper.showInformationDialog(this);
	        break;

        default:
        return super.onOptionsItemSelected(item);
        }
        
        // Reached for each item the switch handles; unknown items return from the default branch
        // instead.
        return true;
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
           Log.d("position", String.valueOf(position));       
           selectItem(position);
            // Rebuilds the action bar menu so onPrepareOptionsMenu sees the new currentFragment.
            supportInvalidateOptionsMenu();
        }
    }



    /** Swaps fragments in the main content view */
    private void selectItem(int position) {
    	// update selected item and title, then close the drawer
    	menuListAdapter.setPositionSelected(position);
    	Log.v("Select Item", String.valueOf(position));
    	// The position includes the header, so position 1 reads mMenuList[0], the card entry.
    	mActionBarTitle.setText(mMenuList[position-1]);
    	Fragment fr = null;
    	fragmentTag = null;
    	switch (position) {
		case 1:
    		fr = tranxCardVF;
    		// The card page is registered as both controller listeners and ACH as the first one
    		// only, with null for the second. The other pages leave the listener as it was.
    		paymentController.setListener(tranxCardVF,tranxCardVF);
    		// initializePage gets true only on the first visit, because firstInit is cleared right
    		// after.
    		tranxCardVF.initializePage(firstInit);
    		firstInit = false;
    		fragmentTag = GlobalVariables.FRAG_PAYMENT_CARD;
    		break;
		case 2:
    		fr = tranxCashVF;
    		tranxCashVF.initializePage();
    		fragmentTag = GlobalVariables.FRAG_PAYMENT_CASH;
    		break;
		case 3:
    		fr = tranxACHVF;
    		paymentController.setListener(tranxACHVF,null);
    		tranxACHVF.initializePage();
    		fragmentTag = GlobalVariables.FRAG_PAYMENT_ACH;
    		break;
		case 4:
    		fr = historyVF;
    		historyVF.refreshHistory();
    		fragmentTag = GlobalVariables.FRAG_HISTORY;
    		break;
		case 5:
    		fr = settingsVF;
    		settingsVF.initializePage();
    		fragmentTag = GlobalVariables.FRAG_SETTINGS;
    		break;
		case 6:
    		fr = supportVF;
    		supportVF.initializePage();
    		fragmentTag = GlobalVariables.FRAG_HELP;
    		break;
		case 7:
    		fr = aboutVF;
    		fragmentTag = GlobalVariables.FRAG_ABOUT;
    		break;
    }
    
    // Hiding the old page and showing the new one happen in one queued transaction.
    // currentFragment changes at once, before that commit runs, and positions outside 1 to 7
    // change no page.
    if (fr != null) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction trans = fragmentManager.beginTransaction();
        if (currentFragment != null)
            trans.hide(currentFragment);
        trans.show(fr)
                .commit();
        currentFragment = fr;
    }

	 // Marks the row checked by list position, header included, and then closes the drawer.
	 mDrawerList.setItemChecked(position, true);
    
    mDrawerLayout.closeDrawer(mDrawerList);
    

}


    @Override
    public void onStart() {
    	Log.v("Main", "onstart");
        super.onStart();


    }

    
    private void initAudioReaders() {

	    // Starts the audio reader held by the payment controller.
	    paymentController.getAudioReader().initReader();
    }
    
    private void setPaymentHandler() {
    	// The card page gets the shared controller before it is first shown.
    	tranxCardVF.setPaymentController(paymentController);
    	
    }

    @Override
    public void onResume() {

    	Log.v("Main", "onResume");
    	// Runs only on the first resume after onCreate; later resumes only reapply the orientation
    	// rule.
    	if (start) {
    		paymentController.setListener(tranxCardVF,tranxCardVF);
        	hideFragment();
			Helper.getSupportedReaders();

			// Each reader type flagged as supported in GlobalVariables is set up. onDestroy checks
			// the same flags to stop them.
			if(GlobalVariables.isAudioReadersSupported)
			{
				Log.d("Main", "isAudioReadersSupported");
				initAudioReaders();
			}
			if(GlobalVariables.isUSBReadersSupported)
			{
				Log.d("Main", "isUSBReadersSupported");
				paymentController.getUSBReader().initReader();
			}
			if(GlobalVariables.isBluetoothReadersSupported)
			{
				Log.d("Main", "isBluetoothReadersSupported");
				paymentController.getBluetoothReader().initReader();
			}
			setPaymentHandler();
			start = false;
        	// Shows the card page as position 1 and registers it with the controller again.
        	selectFragment(1);
    	}
        // phones (and pre-Honeycomb devices) stay in portrait
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getResources().getBoolean(R.bool.is_tablet))		
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        super.onResume();
    }


    @Override
    public void onDestroy() {

    	 Log.v("Main", "onDestroy");
    	 // Audio readers stop listening before they are released; USB and Bluetooth readers are
    	 // only stopped.
    	 if(GlobalVariables.isAudioReadersSupported) {
    		 Log.d("Main", "onDestroy.isAudioReadersSupported");
    		 paymentController.getAudioReader().stopListen();
    	 	 paymentController.getAudioReader().release();
    	 }
    	 if(GlobalVariables.isUSBReadersSupported) {
    		 Log.d("Main", "onDestroy.isUSBReadersSupported");
    		 paymentController.getUSBReader().stop();
    	 }
		 if(GlobalVariables.isBluetoothReadersSupported) {
			 Log.d("Main", "onDestroy.isBluetoothReadersSupported");
			 paymentController.getBluetoothReader().stop();
		 }
    	 super.onDestroy();
    }
 
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        Log.v("Main", "onKeyDown");

        switch(keyCode) {
	      case KeyEvent.KEYCODE_BACK:
	    	  // On Back the card page is marked to be retained and gets the key first. The event
	    	  // still goes to super, so default Back handling goes on.
	    	  tranxCardVF.setRetainInstance(true);
	    	  tranxCardVF.fragOnKeyDown(keyCode);
	      	break;
	      default:
	      	break;
        }

        return super.onKeyDown(keyCode, event);
    }    

	@Override   
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("Main", "OnActivityResult=>"+requestCode);

		// Request codes at or past the enum size are ignored, so values()[requestCode] cannot
		// index past the array.
		if (requestCode<GlobalVariables.RequestCode.values().length) {
			switch (GlobalVariables.RequestCode.values()[requestCode]) {
			case manualkeyin_intent: 
				// The card page becomes the controller listener again whatever the result. It is
				// re-initialized only on RESULT_OK, and by then firstInit is usually false.
				paymentController.setListener(tranxCardVF,tranxCardVF);
				if (resultCode == RESULT_OK) {
					tranxCardVF.initializePage(firstInit);
				}
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    public void showDialog() {

    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

	
	@Override
	public void onPassDataToFragment(String FragmentInstance,
			HashMap<String, String> Data) {
		Log.v("Main", "onPassDataToFragment");
		
	}
	
	@Override
	public void selectFragment(int position) {
		Log.d("Main", "selectFragment="+position);
		selectItem(position);
	}
	
	@Override
	public void showFragment(Fragment fragment, boolean add) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction trans = fragmentManager.beginTransaction();
        if (currentFragment != null)
            trans.hide(currentFragment);
        // Pass add as true only for a fragment the manager does not hold yet; it is added without
        // a tag.
        if (add) trans.add(R.id.content_frame, fragment);  
        trans.show(fragment)
                .commit();
        currentFragment = fragment;
		
	}
 

    @Override
	public void onReceivedHistoryCleared() {
    	// A history change may switch the export item on or off, so the menu is rebuilt.
    	invalidateOptionsMenu();

	}

	@Override
	public void onReceiveHistoryAdded() {
		invalidateOptionsMenu();
		
	}

	public void loadMerchants() {
		// Loader id 0 is reused if it already exists; forceLoad asks for a new load on every call.
		getSupportLoaderManager().initLoader(0, null, this).forceLoad();
		
	}
	
	@Override
	public Loader<List<MerchantInfo>> onCreateLoader(int id, Bundle args) {
    	return new MerchantLoader(this);
    }

	@Override
	public void onLoadFinished(Loader<List<MerchantInfo>> loader,
			List<MerchantInfo> merchants) {
    	// The list is stored globally first, because the card and ACH pages rebuild their merchant
    	// choices from it next.
    	GlobalVariables.merchantList = merchants;
    	tranxCardVF.initMerchantList();
    	tranxACHVF.initMerchantList();
	}

	@Override
	public void onLoaderReset(Loader<List<MerchantInfo>> loader) {
		
	}

	
}
