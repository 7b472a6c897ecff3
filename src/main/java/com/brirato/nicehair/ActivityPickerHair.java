/*
 * Shows a tabbed gallery of hair colour sample images, grouped as Bright, Light and Dark, and
 * returns the chosen sample's palette file to the caller. Selecting an image builds the palette
 * path from the image path, sets it as the "pal_file" result extra with RESULT_OK and finishes.
 * The open tab is remembered in two places: the instance state bundle for recreation, and the
 * "nhprefs" shared preferences, written in onStop, for later launches.
 */
package com.brirato.nicehair;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import com.brirato.vyslib.CrashlyticsHelper;
import com.brirato.vyslib.slidingtabs.ImagePagerAdapter;
import com.brirato.vyslib.slidingtabs.OnImageSelectedListener;
import com.brirato.vyslib.slidingtabs.SlidingTabLayout;

public class ActivityPickerHair extends ActivityBase implements OnImageSelectedListener  
{
	private final String logTag = "ActivityPickerHair";	
	
	/**
	 * Tab titles; entry i names row i of imagePaths, so the two must stay in the same order.
	 */
	private final String[] categoryNames = {"Bright", "Light", "Dark"};

	/**
	 * Asset paths of the sample images, one row per tab; the row and the index within it are what
	 * onImageSelected receives.
	 */
	private final String [][] imagePaths = {{ "hairimages/bright/blue01.jpg",
		   "hairimages/bright/blue02.jpg",
		   "hairimages/bright/cyan01.jpg",
		   "hairimages/bright/cyan02.jpg",
		   "hairimages/bright/green01.jpg",
		   "hairimages/bright/green02.jpg",
		   "hairimages/bright/orange01.jpg",
		   "hairimages/bright/orange02.jpg",
		   "hairimages/bright/pink01.jpg",
		   "hairimages/bright/pink02.jpg",
		   "hairimages/bright/purple01.jpg",
		   "hairimages/bright/purple02.jpg",
		   "hairimages/bright/red01.jpg",
		   "hairimages/bright/red02.jpg",
		   "hairimages/bright/yellow01.jpg",
		   "hairimages/bright/yellow02.jpg"
		},   
		{"hairimages/light/blonde01.jpg",
		   "hairimages/light/blonde02.jpg",
		   "hairimages/light/blonde03.jpg",
		   "hairimages/light/blonde04.jpg",
		   "hairimages/light/blonde05.jpg",
		   "hairimages/light/blonde06.jpg",
		   "hairimages/light/blonde07.jpg",
		   "hairimages/light/ginger01.jpg"},
		   
		   {"hairimages/dark/black00.jpg",
		   "hairimages/dark/black01.jpg",
		   "hairimages/dark/black03.jpg",
		   "hairimages/dark/black04.jpg",
		   "hairimages/dark/brown01.jpg",
		   "hairimages/dark/brown02.jpg"}};
	
	
    ViewPager pager;	
    ImagePagerAdapter pagerAdapter;
    SlidingTabLayout tabLayout;
  
	@Override
	public final void onImageSelected(int imageIndex, int colourPaletteIndex) {
		Intent resultIntent = new Intent();
		
		// The palette path is the image path plus ".pal": palette 1, image 7 gives
		// "hairimages/light/ginger01.jpg.pal". Indexes outside the arrays throw
		// ArrayIndexOutOfBoundsException.
		String resultHairFile = imagePaths[colourPaletteIndex][imageIndex] + ".pal";
		resultIntent.putExtra("pal_file", resultHairFile);
		
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}
 
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picker_hair);
				
        CrashlyticsHelper.logBoolean(logTag, true);
 
    	// Get and set up action bar
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_hairchooser);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
    	// The adapter builds its pages from the same category names and path arrays used to
    	// resolve a selection.
    	pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), categoryNames, imagePaths);
    	
        // Drop this onto the ViewPager   	
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        
        // Bind the tab indicator to the ViewPager        
        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setCustomTabColorizer(new TabIndicatorColorProvider(this));
        tabLayout.setTextColor(R.color.tabtext);
        tabLayout.setViewPager(pager);
        
        // Start from saved current tab
        if (savedInstanceState != null) {
        	// Saved instance state takes precedence; shared preferences are used only on a fresh
        	// start, defaulting to the first tab.
        	setCurrentTab(savedInstanceState.getInt("tabid"));
        	
        } else {
            SharedPreferences prefs = getSharedPreferences("nhprefs", MODE_PRIVATE);
            setCurrentTab(prefs.getInt("tabid", 0));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Remove certain items from the action bar
        hideHelpItem = true;
        hideMoreAppsItem = true;
        hideEmailItem = true;
        hideLoveItem = true;
        this.invalidateOptionsMenu();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }    	

    @Override
    protected void onStop() {
    	// Persisting the tab in onStop lets the next launch reopen on the tab last viewed.
    	SharedPreferences.Editor prefsEditor = getSharedPreferences("nhprefs", MODE_PRIVATE).edit();
    	int newTab = getCurrentTab();
    	prefsEditor.putInt("tabid", newTab);
    	prefsEditor.apply();

    	super.onStop();
    }

    @Override
    protected void onDestroy() {		
    	super.onDestroy();
    }
    
	/**
	 * Nothing is shown here; onResume also hides the help menu item.
	 */
	@Override
	public final void showHelp() {		
	}
    
    /**
     * Returns the index of the tab currently shown, or 0 if there is no pager.
     */
    private int getCurrentTab() { 	
    	// Falls back to tab 0 when the pager has not been found.
    	int tabId = 0;
    	
    	if (pager != null) 
    	{
    		tabId = pager.getCurrentItem();
    	}
    	
    	return tabId;
    }
    
    private void setCurrentTab(int tab)
    {
    	if (pager != null) 
		{
			pager.setCurrentItem(tab);
		}
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        
        // Save the tab id
        savedInstanceState.putInt("tabid", getCurrentTab());
    }
}
