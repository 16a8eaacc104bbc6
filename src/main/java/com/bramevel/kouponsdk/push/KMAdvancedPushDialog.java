/*
 * Shows the advanced push URL in a full-size WebView inside a dialog. newInstance puts the URL in
 * the fragment arguments, onCreate reads it back, and onCreateView builds the layout in code and
 * starts loading it. Dismissing the dialog finishes the hosting KMAdvancedPushActivity.
 */
package com.bramevel.kouponsdk.push;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class KMAdvancedPushDialog extends DialogFragment{
	
	/**
	 * Constants
	 */
    private static final String TAG = "**KMAdvancedPushDialog**";
	
	String mUrl;
	
	/** newInstance
	 * create a new instance of the KMAdvancedPushDialog
	 * @param url url to point the webview to
	 * @return Koupon Advanced Push Dialog instance
	 */
	static KMAdvancedPushDialog newInstance(String url) {
		KMAdvancedPushDialog f = new KMAdvancedPushDialog();

        // Supply the url as an argument.
        Bundle args = new Bundle();
        // Kept in the arguments rather than a field, so the URL survives the fragment being
        // recreated.
        args.putString("url", url);
        f.setArguments(args);
        return f;
    }
	
	/**
	 * onCreate
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    mUrl = getArguments().getString("url");
	    
	    try {
		    // A style failure is only printed, and the dialog keeps its default style.
		    setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
	    }
	    catch (Exception ex) {
	    	ex.printStackTrace();
	    }
	}
	
	/**
	 * onCreateView
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		RelativeLayout layout = new RelativeLayout(getActivity());
		WebView webView = new WebView(getActivity());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutParams);
		webView.setLayoutParams(layoutParams);
		layout.addView(webView);

		// JavaScript is on for the loaded page, while file and content URL access are off.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setAllowContentAccess(false);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		webView.setWebViewClient( new WebViewClient());
		webView.loadUrl(mUrl);
		Log.i(TAG, "Loading url: "+mUrl);
		return layout;
	}
	
	/**
	 * onStart
	 */
	@Override
	public void onStart() {
	    super.onStart();
	}
	
	/**
	 * Closes the hosting activity when the dialog is dismissed.
	 * @see android.app.DialogFragment#onDismiss(android.content.DialogInterface)
	 */
	@Override
    public void onDismiss(DialogInterface dialog) {
		((KMAdvancedPushActivity) getActivity()).onDialogClose();
        // The cast above requires the host to be KMAdvancedPushActivity; any other host throws
        // ClassCastException on dismiss.
        super.onDismiss(dialog);
    }

}
