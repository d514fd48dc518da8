/*
 * Runs the app as two web views. A welcome page from local assets is shown while the remote site
 * loads in the main view, and the two views swap once the first page finishes. onCreate checks
 * connectivity. When online, it registers with the push service, registers with the app server in
 * the background, and after APP_DELAY loads the server home or a notification's app_entry path;
 * when offline, it shows a dialog leading to the offline page. The main view's client intercepts
 * custom schemes for documents, sharing, video, calendar events, saved-file listing, mail, dialing
 * and exit, and sends outside http links to the browser. GCMIntentService reaches the main view
 * through the static field.
 */
package com.sg.R97A.Investors;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Calendar;

@SuppressLint("SetJavaScriptEnabled")
public class LoadActivity extends Activity {

	/**
	 * Set once at the start of onCreate and never refreshed; it picks both the registration path
	 * and the first page to load.
	 */
	boolean hasInternet;
	
	/**
	 * Non-null only while the app-server registration runs. onPostExecute clears it and onDestroy
	 * cancels it if it is still set.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;
	
	/** Called on new message */
	private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Shows the text that CommonUtilities.displayMessage broadcasts, as long as this
            // receiver is registered.
            String newMessage = intent.getExtras().getString(CommonUtilities.EXTRA_MESSAGE);
            Toast.makeText(getApplicationContext(), newMessage, Toast.LENGTH_SHORT).show();
        }
    };
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Static so GCMIntentService can append the registration id to its user agent; it holds the
	 * view of the most recently created activity.
	 */
	static WebView WebViewMain = null;
	WebView WebViewWelcome = null;
	
	ProgressDialog progressDialog;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Checked before setContentView, because the result decides whether push registration and
        // the receiver setup happen at all.
        hasInternet = checkConnection();
        
        if(hasInternet) {
        	checkNotNull(CommonUtilities.SERVER_URL, "SERVER_URL");
            checkNotNull(CommonUtilities.SENDER_ID, "SENDER_ID");
            // Make sure the device has the proper dependencies.
            GCMRegistrar.checkDevice(this);
            // Make sure the manifest was properly set - comment out this line
            // while developing the app, then uncomment it when it's ready.
            GCMRegistrar.checkManifest(this);
    		
        	setContentView(R.layout.main);
        	
        	// The receiver is registered only in this online branch, which is why onDestroy
        	// swallows the error from unregistering.
        	registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
        	// Get GCM registration id
        	final String regId = GCMRegistrar.getRegistrationId(this);
        	// Check if regid already presents
        	if (regId.equals("")) {
        		// Registration is not present, register now with GCM          
        		try {
					// Registration is asynchronous; the new id arrives later in
					// GCMIntentService.onRegistered, not here.
					GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
				}
        	}
        	
        	// Register with the app server, but not in the UI thread.
        	// It's also necessary to cancel the thread onDestroy(),
        	// hence the use of AsyncTask instead of a raw thread.
        	final Context activity = this;
        	// Runs ServerUtilities.register off the UI thread with the id read above. On failure
        	// it unregisters from the push service, so the next launch tries again.
        	mRegisterTask = new AsyncTask<Void, Void, Void>() {

        		@Override
        		protected Void doInBackground(Void... params) {
        			boolean registered =
                            ServerUtilities.register(activity, regId);
        			// At this point all attempts to register with the app
        			// server failed, so we need to unregister the device
        			// from GCM - the app will try to register again when
        			// it is restarted. Note that GCM will send an
        			// unregistered callback upon completion, but
        			// GCMIntentService.onUnregistered() will ignore it.
        			if (!registered) {
        				GCMRegistrar.unregister(activity);
        			}
        			return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    mRegisterTask = null;
                }

            };
            // AsyncTask.execute must be called on the UI thread, which onCreate satisfies.
            mRegisterTask.execute(null, null, null);	
        	
    	}
        
        else {
        	// Offline path: same layout, but no receiver, push registration or server
        	// registration.
        	setContentView(R.layout.main);
        }
    	
    	WebViewWelcome = findViewById(R.id.WV1);
        WebViewWelcome.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebViewWelcome.getSettings().setJavaScriptEnabled(true);
        WebViewWelcome.getSettings().setDomStorageEnabled(true);
        
        // Store the current WebView in the correct variable
        WebViewMain = findViewById(R.id.WV2);
        // Modify the User Agent        
        String myUserAgent = WebViewMain.getSettings().getUserAgentString();
        // The registration id travels to the server in every request's user agent. If registration
        // has not finished yet, onRegistered appends the id later.
        myUserAgent += " REGID="+GCMRegistrar.getRegistrationId(this);
        WebViewMain.getSettings().setUserAgentString(myUserAgent);
        // Hide the scrollbar
        WebViewMain.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Activate JavaScript
        WebViewMain.getSettings().setJavaScriptEnabled(true);
        WebViewMain.getSettings().setDomStorageEnabled(true);
        // 1024*1024*8 = 8388608 bytes of application cache, stored in the app's cache directory
        // set below.
        WebViewMain.getSettings().setAppCacheMaxSize(1024*1024*8); // 8MB
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        WebViewMain.getSettings().setAppCachePath(appCachePath);
        WebViewMain.getSettings().setAllowFileAccess(true);
        WebViewMain.getSettings().setAppCacheEnabled(true);
        WebViewMain.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // load online by default
        WebViewMain.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Transparent background
        WebViewMain.setBackgroundColor(Color.TRANSPARENT);
        
        WebViewMain.requestFocus();
        // shouldOverrideUrlLoading returns true for every link it handles itself, so the web view
        // does not navigate. A false return lets the page load inside the app.
        WebViewMain.setWebViewClient(new WebViewClient() {
        	public boolean shouldOverrideUrlLoading(WebView webview, String url) {
        	
            	boolean action_performed = false;
            	
            	// Branch order matters only for the http test. Custom prefixes never start with
            	// "http", so they reach their own branches, and plain mailto: or other schemes
            	// fall through and return false.
            	if(url.startsWith(CommonUtilities.PROTOCOL_PDF)) { // Redirectection to the Internal PDF viewer

            		url = url.replace(CommonUtilities.PROTOCOL_PDF, "http://");
            		
            		// Saved in a field because DownloadFileFromURL.onPostExecute opens this
            		// address after the download ends.
            		fileURLdownloading = url;
            		
            		// The local copy is looked up by the last path segment only, so two URLs
            		// ending in the same file name share one saved file.
            		if(symexFileExists(url))
                		symexViewer(url);
                	else
                		new DownloadFileFromURL().execute(url);   
            		
            		// When the document was opened from the news_view page, the main view is sent
            		// back to the server home.
            		if(webview.getOriginalUrl().contains("news_view.php")){
                		WebViewMain.loadUrl(CommonUtilities.APP_SERVER_PATH);
                	}
            		
            		action_performed = true;
            		
            	} else if (url.startsWith("snxx")) {
            		
            		String[] parts = url.split("__");
            		String shareText = parts[1];
            		String shareURL = "http" + parts[0].substring(4);
            		
            		try {
						shareText = URLDecoder.decode(shareText, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
            		
            		Intent sendIntent = new Intent();
            		sendIntent.setAction(Intent.ACTION_SEND);
            		sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareText);
            		sendIntent.putExtra(Intent.EXTRA_TEXT, shareText + "\n" +shareURL);
            		sendIntent.setType("text/plain");
            		// The chooser lets the user pick the sharing app; its title is APP_NAME.
            		startActivity(Intent.createChooser(sendIntent, CommonUtilities.APP_NAME));
            		
            		action_performed = true;
            		            		
            	} else if(url.startsWith(CommonUtilities.PROTOCOL_VIDEO)) { // Redirectection to the Internal VIDEO viewer
            		url = url.replace(CommonUtilities.PROTOCOL_VIDEO, "http://");

                	// The MIME type is guessed from the file extension; it may be null when the
                	// extension is unknown.
                	String type = URLConnection.guessContentTypeFromName(url);
            		
            		Intent intent = new Intent();
            		intent.setAction(Intent.ACTION_VIEW);
            		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		intent.setDataAndType(Uri.parse(url), type);
            		// Starting an activity from the application context requires
            		// FLAG_ACTIVITY_NEW_TASK, which is set above.
            		getApplicationContext().startActivity(intent);           		
            		
            		action_performed = true;
            		
            	} else if((url.startsWith("http://") || url.startsWith("https://")) && !url.startsWith(CommonUtilities.APP_SERVER_PATH)) { // Redirection to the External browser if the URL doesn't contain the domain name
                    getApplicationContext().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    action_performed = true;
            	} else if(url.startsWith(CommonUtilities.PROTOCOL_CALENDAR)) { // Add this event to the calendar
            		String otherInfos = url.substring(7); // Strip the protocol from the URL
            		String[] tmp = otherInfos.split("_");
            		
            		Calendar cal = Calendar.getInstance();
            		// Calendar months are zero-based, so month 3 becomes index 2. This
            		// three-argument set keeps the current time of day from getInstance.
            		cal.set(Integer.parseInt(tmp[1].split("/")[0]), Integer.parseInt(tmp[1].split("/")[1])-1, Integer.parseInt(tmp[1].split("/")[2]));
            		
            		// Five or more date parts set the hour and minute; fewer make the event
            		// all-day, as the allDay extra below also says.
            		if(tmp[1].split("/").length >= 5) {
            			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tmp[1].split("/")[3]));
            			cal.set(Calendar.MINUTE, Integer.parseInt(tmp[1].split("/")[4]));
            		}
            		
            		Intent intent = new Intent(Intent.ACTION_EDIT);
            		intent.setType("vnd.android.cursor.item/event");
            		intent.putExtra("allDay", tmp[1].split("/").length < 5);            		
            		intent.putExtra("beginTime", cal.getTimeInMillis());
            		// The end is one hour later: 60*60*1000 = 3600000 ms after the start.
            		intent.putExtra("endTime", cal.getTimeInMillis()+60*60*1000);
            		try {
						intent.putExtra("title", URLDecoder.decode(tmp[0], "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
            		
            		startActivity(intent);         		
            		
            		action_performed = true;
            	} else if(url.startsWith(CommonUtilities.PROTOCOL_OFFLINE)) { // List the files if on the offline page
            		// The file list is sent only when the current page is the offline page;
            		// elsewhere the link is still consumed and nothing happens.
            		if(webview.getOriginalUrl().contains(CommonUtilities.APP_OFFLINE)) {
            			String symexFiles = "";
                		
                		String sdcardPath = Environment.getExternalStorageDirectory().toString();
                		File f = new File(sdcardPath+"/"+CommonUtilities.APP_LOCAL_FILE_DIRECTORY);            		
                		File[] files = f.listFiles();
                		
                		// listFiles returns null when the folder is missing, which leaves the list
                		// empty.
                		if(files != null) {
                			for (int i=0; i < files.length; i++)
                    		{
                    			// Names are joined with '^' and the trailing separator is removed.
                    			// For example, "a.pdf^b.mp4^" becomes "a.pdf^b.mp4".
                    			symexFiles += files[i].getName()+"^";
                    		}
                			symexFiles = symexFiles.replaceAll("\\^$", "");
                		}
                		
                		Log.d("APP DEBUG", "Local files detected: \""+symexFiles+"\"");
                		
                		// Passes the list to the page's listSavedDocs function as a double-quoted
                		// JavaScript string.
                		WebViewMain.loadUrl("javascript:listSavedDocs(\""+symexFiles+"\")");
            		}
            		action_performed = true;
            	} else if(url.startsWith(CommonUtilities.PROTOCOL_EXIT)) { // Get off the app
            		// Ends the whole process at once.
            		System.exit(0);
            		action_performed = true;
            	} else if(url.startsWith(CommonUtilities.PROTOCOL_MAILTO)) { // Send an email
            		// The "//" makes the URI hierarchical, so its "to" and "subject" query
            		// parameters can be read. Each is URL-decoded and added only if present.
            		Uri uri = Uri.parse(url);
            		Intent iMail = new Intent(Intent.ACTION_SEND);
            		iMail.setType("message/rfc822");
            		try {
	            		if(uri.getQueryParameter("to") != null) {
	            			iMail.putExtra(Intent.EXTRA_EMAIL, new String[]{URLDecoder.decode(uri.getQueryParameter("to"), "UTF-8")});
	            		}
	            		if(uri.getQueryParameter("subject") != null) {
	            			iMail.putExtra(Intent.EXTRA_SUBJECT, URLDecoder.decode(uri.getQueryParameter("subject"), "UTF-8"));
	            		}
            		} catch(UnsupportedEncodingException e) {
            			e.printStackTrace();
            		}
            		startActivity(iMail);
            		action_performed = true;
            	} else if(url.startsWith(CommonUtilities.PROTOCOL_TEL)) { // Phone call
            		// ACTION_DIAL opens the dialer with the number filled in; it does not place
            		// the call.
            		Intent iTel = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            		startActivity(iTel);
            		action_performed = true;
            	}
            	
        		// False for every URL no branch handled, including pages under APP_SERVER_PATH.
        		return action_performed;
            }
                	
			public void onPageFinished(WebView view, String url) {
			  
				// Runs once per activity: the first finished page hides the welcome view and shows
				// the main view.
				if(isInitialRequest) {
					
					isInitialRequest = false;
					
					findViewById(R.id.WV1).setVisibility(View.GONE);
			        findViewById(R.id.WV2).setVisibility(View.VISIBLE);
		        
				}
					
				// Writes cookies to storage after each page, so the language cookie read in
				// onCreate is there on the next launch.
				CookieSyncManager.getInstance().sync();
				Log.i("___Dev___", "Synchronized!");
					
			}
        });
        // Add HTML5 Audio and Video support
        WebViewMain.setWebChromeClient(new WebChromeClient());
        
        WebViewMain.requestFocus( View.FOCUS_DOWN );
        // Returns false so the web view still handles the touch; it only takes focus back on press
        // and release.
        WebViewMain.setOnTouchListener(new View.OnTouchListener() {
             @Override
             public boolean onTouch(View v, MotionEvent event) {
                 switch (event.getAction()) {
                     case MotionEvent.ACTION_DOWN:
                     case MotionEvent.ACTION_UP:
                         if (!v.hasFocus()) {
                             v.requestFocus();
                         }
                         break;
                 }
                 return false;
             }
         });
        // Checks the app server's cookies for "sgo_fr_lang=" followed by each code. A later match
        // overrides an earlier one, and "fr", the first entry, is the default.
        String cookies = CookieManager.getInstance().getCookie(CommonUtilities.APP_SERVER_PATH);
        String[] strings = "fr,en".split("\\,");
        String langDetected = "";
        
        for(String tmp:strings) {
        	if(cookies != null)
        		if(cookies.contains("sgo_fr_lang="+tmp)) {
        			langDetected = tmp;
        			Log.i("Dev", "Language is: "+tmp);
        		}
        }        	
        
        if(langDetected.length() == 0) {
        	langDetected = strings[0]; // "fr" by default
        }
        WebViewWelcome.loadUrl(CommonUtilities.APP_LOCAL_PATH+"/index_"+langDetected+".html");
        
        if(hasInternet) {
        	Bundle extras = getIntent().getExtras();
        	if (extras !=null  && extras.getString(CommonUtilities.EXTRA_APP_ENTRY) != null) {
                // extract the extra-data in the Notification
                Handler handler = new Handler();
                // Waits APP_DELAY, 1000 ms, before loading the main view, so the welcome page is
                // on screen first.
                handler.postDelayed(new Runnable() {
                	public void run() {
                		WebViewMain.loadUrl(CommonUtilities.APP_SERVER_PATH+getIntent().getExtras().getString(CommonUtilities.EXTRA_APP_ENTRY));
                	}
                }, CommonUtilities.APP_DELAY);	                
            } else {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                	public void run() {
                		WebViewMain.loadUrl(CommonUtilities.APP_SERVER_PATH);
                	}
                }, CommonUtilities.APP_DELAY);	                
            }
        } else {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.message_no_net)
                   .setPositiveButton(R.string.btn_no_net, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           // The offline page uses the same server base as the online pages.
                           WebViewMain.loadUrl(CommonUtilities.APP_SERVER_PATH+CommonUtilities.APP_OFFLINE);
                       }
                   });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
	
	@Override
    public void onPause() {
        super.onPause();
        // Forwards the activity's pause to the web view.
        WebViewMain.onPause(); //stops plugins
    }
	
	@Override
    public void onResume() {
        super.onResume();
        WebViewMain.onResume(); //restart plugin
    }
	
	/**
     * Called when the activity is about to be destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts the background thread if registration is still running.
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        try {
            // Throws when the receiver was never registered on the offline path, so any Throwable
            // is ignored.
            unregisterReceiver(mHandleMessageReceiver);
        } catch (Throwable e) {
            // ignoring
        }
        Log.d("APP DEBUG", "onDestroy() is called!");
        GCMRegistrar.onDestroy(getApplicationContext());
    }
    
    /** Throws if a required configuration value is missing */
    private void checkNotNull(Object reference, String name) {
        // Only a null value fails; the message names the missing setting through the error_config
        // string.
        if (reference == null) {
            throw new NullPointerException(
                    getString(R.string.error_config, name));
        }
    }
 
    /**
     * Checks to see if you have a working internet connection or not, this will
     * allow the app to either connect to the server or show the offline screen depending on the connection
     * @return true or false depending on if an internet connection is available.
     */
    private boolean checkConnection(){
     	// Returns false when there is no active network, or when it is not connected or not
     	// available.
     	ConnectivityManager conMgr = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
     	NetworkInfo i = conMgr.getActiveNetworkInfo();
     	
     	if (i != null) {
     	    if (!i.isConnected()) {
     	        return false;
     		}
     	    if (!i.isAvailable()) {
     	        return false;
     	    }    
     	} else {
     		return false;
     	}
     	return true;   
    }
    
    /** Opens the locally stored file in an external viewer */
	private void symexViewer(String url) {
		String docExtension;
		String MIMEType = "";
		
	    // The extension is the text after the last '.'; "pdf" and "mp4" get a MIME type, and any
	    // other extension leaves it blank.
	    docExtension = url.substring(url.lastIndexOf(".")+1); // get the extension of the current file
	    
	    if(docExtension.equals("pdf")) {
	    	MIMEType = "application/pdf";
	    } else if(docExtension.equals("mp4")) {
	    	MIMEType = "video/mp4";
	    }
	    
	    Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Builds the local path from the URL's last segment, the same naming used by
		// symexFileExists and the download task.
		intent.setDataAndType(Uri.parse("file://"+Environment.getExternalStorageDirectory()+"/"+CommonUtilities.APP_LOCAL_FILE_DIRECTORY+"/"+url.substring(url.lastIndexOf('/') + 1)), MIMEType);
		getApplicationContext().startActivity(intent);
		
	}
	
	/** Boolean function to check if the local file exists */
	private boolean symexFileExists(String url) {
		boolean fileFound = false;
        
		String sdcardPath = Environment.getExternalStorageDirectory().toString();
		
		// This function checks if the local directory exists
        File fpDir = new File(sdcardPath+"/"+CommonUtilities.APP_LOCAL_FILE_DIRECTORY);
        // Creating the folder here as a side effect lets the download write into it; mkdir creates
        // only the last folder level.
        if(!fpDir.exists()) { // If it does not exist then create it
        	fpDir.mkdir(); // Create the local directory
        }
        
		String filepath = Environment.getExternalStorageDirectory()+"/"+CommonUtilities.APP_LOCAL_FILE_DIRECTORY+"/"+url.substring(url.lastIndexOf('/') + 1); // Local file path
		
		File fp = new File(filepath); // Create a new File object with the current filepath
		boolean exists = fp.exists(); // Check if file exists
		if(exists) { // If the file exists do something
			fileFound = true;
		}
		return(fileFound); // Whether the file was found
	}
	
	/**
	 * Downloads one document into the app's external-storage folder while showing a progress
	 * dialog. On success it opens the file with symexViewer; on failure it deletes the partial
	 * file and shows a toast.
	 */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {
		
		/**
		 * Starts true and is cleared by any failure; onPostExecute uses it to choose between
		 * opening the file and the failure toast.
		 */
		private boolean isDownloaded = true;
	 
	    /**
	     * Before starting background thread
	     * Show Progress Bar Dialog
	     * */
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        progressDialog = new ProgressDialog(LoadActivity.this);
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        // The dialog can be cancelled only while the activity is finishing, so normally the
	        // user cannot dismiss it.
	        progressDialog.setCancelable(LoadActivity.this.isFinishing());
	        progressDialog.show();
	    }
	 
	    /**
	     * Downloading file in background thread
	     * */
	    @Override
	    protected String doInBackground(String... f_url) {
	        int count;
	        
	        String filename = f_url[0].substring(f_url[0].lastIndexOf('/')+1);
	        String filepath = Environment.getExternalStorageDirectory()+"/"+CommonUtilities.APP_LOCAL_FILE_DIRECTORY+"/"+filename;
	        
	        InputStream input = null;
	        OutputStream output = null;
	        try {
	            URL url = new URL(f_url[0]);
	            URLConnection conection = url.openConnection();
	            // A read that stalls longer than 1500 ms throws SocketTimeoutException, which is
	            // handled below.
	            conection.setReadTimeout(1500);
	            conection.connect();
	            // getting file length
	            int lenghtOfFile = conection.getContentLength();
	 
	            // input stream to read file - with 8k buffer
	            input = new BufferedInputStream(conection.getInputStream());
	 
	            // Output stream to write file
	            output = new FileOutputStream(filepath);
	 
	            // The file is copied in 1024-byte chunks.
	            byte data[] = new byte[1024];	            
	 
	            long total = 0;
	 
	            while ((count = input.read(data)) != -1) {
	                // total is a long, so total*100 cannot overflow int for large files. For
	                // example, 512 of 2048 bytes publishes "25".
	                total += count;
	                // publishing the progress....
	                // After this onProgressUpdate will be called
	                if (lenghtOfFile > 0) // the server may send no length
	                	publishProgress(""+(int)((total*100)/lenghtOfFile));
	 
	                // writing data to file
	                output.write(data, 0, count);
	                
	                // Cancellation is checked after each chunk is written, so the loop stops
	                // within one chunk.
	                if (isCancelled()) {
		            	break;
		            }
	            }
	 
	            // flushing output
	            output.flush();
	 
	            // closing streams
	            output.close();
	            input.close();
	            
	            // With a known length, a final percent other than 100 marks the download
	            // incomplete; stopping at 1900 of 2048 bytes gives 92. With an unknown length, any
	            // read that ends without an exception counts as complete.
	            if(lenghtOfFile > 0 && (int)((total*100)/lenghtOfFile)!=100)
	            	isDownloaded = false;
	 
	        } catch (SocketTimeoutException e) {
	        	// This catch must come before IOException because SocketTimeoutException is a
	        	// subclass of it.
	        	isDownloaded = false;
	        	Log.d("APP DEBUG", "SocketTimeoutException");
	        } catch (IOException e) {
	        	isDownloaded = false;
	        	Log.d("APP DEBUG", "IOException");
	        } finally { // closes the streams when a read or write has failed
	        	try {
	        		if (output != null) output.close();
	        		if (input != null) input.close();
	        	} catch (IOException e) {
	        	}
	        }
	        	
        	if(isDownloaded==false) {
            	File file = new File(filepath);
            	// Removes the partial file so symexFileExists will not later treat it as a saved
            	// copy.
            	file.delete();
            	progressDialog.dismiss();
            }
	        
	        return null;
	    }
	 
	    /**
	     * Updating progress bar
	     * */
	    protected void onProgressUpdate(String... progress) {
	        // The percentage string from publishProgress is parsed back to an int for the bar.
	        progressDialog.setProgress(Integer.parseInt(progress[0]));
	    }
	 
	    /**
	     * After completing background task
	     * Dismiss the progress dialog **/
	    @Override
	    protected void onPostExecute(String file_url) {	    	
	    	progressDialog.dismiss(); // Dismiss when done
	    	
	    	// Opens the URL saved when the link was tapped, not the value returned by
	    	// doInBackground.
	    	if(isDownloaded==true)
	    		symexViewer(fileURLdownloading); // Display the internal PDF reader
	    	else
	    		Toast.makeText(getApplicationContext(), R.string.message_download_failed, Toast.LENGTH_SHORT).show(); // Display a toast if the download has failed
	    }
	 
	}
	
	/**
	 * Set by the PDF link branch and read when a download completes; it holds one address at a
	 * time.
	 */
	String fileURLdownloading = "";
	/**
	 * Cleared by the first onPageFinished, so the welcome-to-main view swap happens only once.
	 */
	boolean isInitialRequest = true;
	
	/**
	 * A chrome client that also listens to MediaPlayer events. Only completion and error do
	 * anything: completion releases the player and errors are reported as unhandled.
	 */
	class HTML5Audio extends WebChromeClient implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, 
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {
		
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			
		}
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Releases the player when playback ends, after which it cannot be used again.
			mp.release();
		}
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning false reports the error as unhandled, so MediaPlayer then calls
			// onCompletion, which releases the player.
			return false;
		}
		
		@Override
		public void onPrepared(MediaPlayer mp) {
			
		}
		
		@Override
		public void onSeekComplete(MediaPlayer mp) {
			
		}
		
	} 
}
