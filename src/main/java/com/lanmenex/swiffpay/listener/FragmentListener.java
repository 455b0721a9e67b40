/*
 * Lets fragments ask their host to show, look up or select fragments, and to pass string-map data
 * tagged with the sender.
 */
package com.lanmenex.swiffpay.listener;

import android.support.v4.app.Fragment;

import java.util.HashMap;

public interface FragmentListener {
    public void showFragment(Fragment fragment, boolean addToBackStack);
    public Fragment getFragment(String tag);
    public void selectFragment(int index);
    public void onPassDataToFragment(String from_tag, HashMap<String, String>data);
}
