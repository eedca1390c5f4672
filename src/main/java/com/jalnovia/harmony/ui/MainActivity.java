/*
 * Runs a step-based setup flow: intro, login, hub discovery, activity retrieval and the main
 * activity list, all shown in one content container. The current step and an "in process" flag are
 * kept in shared preferences, so onResume can rebuild the matching screen whenever the activity
 * comes back. Long work runs in HarmonyService. Its results return as broadcasts to brReceiver,
 * which moves the step forward and swaps fragments. Fragment callbacks for login, hub choice,
 * settings, help and warnings feed into the same show helpers. Error steps hand off to
 * DialogActivity, whose answer comes back through onNewIntent and resets the step.
 */
package com.jalnovia.harmony.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jalnovia.harmony.R;
import com.jalnovia.harmony.core.ApplicationManager;
import com.jalnovia.harmony.core.DatabaseManager;
import com.jalnovia.harmony.core.EndpointStateService;
import com.jalnovia.harmony.core.HarmonyService;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.core.HubManager;
import com.jalnovia.harmony.model.Endpoint;
import com.jalnovia.harmony.model.HarmonyActivity;
import com.jalnovia.harmony.model.Hub;
import com.jalnovia.harmony.ui.adapter.ActionMenuAdapter;
import com.jalnovia.harmony.ui.fragment.AboutFragment;
import com.jalnovia.harmony.ui.fragment.Alert10ActivitiesFragmentDialog;
import com.jalnovia.harmony.ui.fragment.BrowserFragment;
import com.jalnovia.harmony.ui.fragment.ConnectingFragment;
import com.jalnovia.harmony.ui.fragment.ErrorFragment;
import com.jalnovia.harmony.ui.fragment.HelpLoginFragment;
import com.jalnovia.harmony.ui.fragment.HelpScreenFragmentDialog;
import com.jalnovia.harmony.ui.fragment.IntroScreenFragment;
import com.jalnovia.harmony.ui.fragment.LoginFragment;
import com.jalnovia.harmony.ui.fragment.MainFragment;
import com.jalnovia.harmony.ui.fragment.SelectActivitiesFragment;
import com.jalnovia.harmony.ui.fragment.SelectHubFragment;
import com.jalnovia.harmony.ui.fragment.SonyActionMenuFragment;
import com.jalnovia.harmony.ui.fragment.VideoFragment;
import com.jalnovia.harmony.utils.FragmentUtils;
import com.jalnovia.harmony.utils.HttpConstants;
import com.jalnovia.harmony.utils.Utils;

import java.util.ArrayList;

/**
 * Main activity of this application. Manages all the fragments that are
 * displayed in this application, from the welcome screen to the main view
 * displaying the activity list.
 */
public class MainActivity extends
		Activity implements LoginFragment.OnLoginFragmentInteractionListener,
		SelectHubFragment.OnHubSelectedListener,
		MainFragment.OnSettingsItemSelectedListener,
		IntroScreenFragment.OnEnterClickListener, AboutFragment.OpenBrowserListener,
		SelectActivitiesFragment.PredefinedActivitiesListener, ErrorFragment.ErrorFragmentListener,
		ActionMenuAdapter.OnOver10ItemsListener,HelpLoginFragment.OnHelpLoginListener {

	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Step values stored with mPrefs.setStep and read back in onResume. One to five follow the
	 * normal flow; the two error steps open DialogActivity instead of a fragment.
	 */
	public static final int STEP_INTRO = 1;
	public static final int STEP_LOGIN = 2;
	public static final int STEP_HUBS = 3;
	public static final int STEP_ACTIVITIES = 4;
	public static final int STEP_SUCCESS = 5;
	public static final int STEP_ERROR_HUB = 6;
	public static final int STEP_ERROR_ACTIVITY = 7;

	/**
	 * Loaded from preferences in onCreate, reloaded after credentials validate and cleared on
	 * sign-out. Passed to every HarmonyService request.
	 */
	private String mAccessToken;
	private HarmonySharedPreferences mPrefs;

	/**
	 * Last submitted credentials, kept so the login form can be refilled after a failed validation
	 * or a return to login.
	 */
	private String mEmail;
	private String mPassword;
	/**
	 * Hub whose state digest is requested. Read from preferences on create and replaced whenever a
	 * hub is chosen, either automatically or by the user.
	 */
	private String hubId;
	/**
	 * Set when the user retries hub discovery from a warning. While it is true, a single
	 * discovered hub still opens the selection list instead of being picked automatically.
	 * Sign-out resets it.
	 */
	private boolean isTry = false;

	/**
	 * True from onPause until the next onResume.
	 */
	private boolean isPause = false;

	/**
	 * Set by onSelectActivities. While true, pressing back on SelectActivitiesFragment first shows
	 * the TV shortcut help dialog.
	 */
	private boolean isSaveState = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mPrefs = HarmonySharedPreferences.getInstance(getApplicationContext());
		mAccessToken = mPrefs.getAccessToken();
		// Without a stored token the user has to start from the intro, whatever step was saved
		// before.
		if (TextUtils.isEmpty(mAccessToken)) {
			mPrefs.setStep(STEP_INTRO);
		}
		hubId = mPrefs.getSelectedHubId();

        // Applies any error result carried by the launch intent, so the step is already adjusted
        // when onResume reads it.
        onNewIntent(getIntent());

		// Logs only whether a token exists, never its value.
		Log.d(TAG, "Access token: " + (TextUtils.isEmpty(mAccessToken) ? "absent" : "present"));
	}

	@Override
	protected void onResume() {
		super.onResume();

		isPause = false;

		// The receiver is added on every resume and removed in onPause, so results broadcast while
		// paused are not delivered. onResume rebuilds the screen from the stored step instead.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jalnovia.harmony.VALIDATE_CREDENTIALS");
		filter.addAction("com.jalnovia.harmony.UPDATE_HUBS");
		filter.addAction("com.sony.dtv.actionmenu.plugin.harmony.intent.action.SIGN_OUT");
		filter.addAction("com.sony.dtv.actionmenu.plugin.harmony.intent.action.UPDATE_CARD");
		LocalBroadcastManager.getInstance(this).registerReceiver(brReceiver, filter);

		// Card updates are also registered with the system so broadcasts from outside the app
		// arrive. A filter without data matches only intents without data, so a second filter with
		// the type and content scheme catches the variant that carries a data URI.
		IntentFilter intentFilter = new IntentFilter("com.sony.dtv.actionmenu.plugin.harmony.intent.action.UPDATE_CARD");
		this.registerReceiver(brReceiver, intentFilter);
		try {
			IntentFilter filterUpdateCard = new IntentFilter("com.sony.dtv.actionmenu.plugin.harmony.intent.action.UPDATE_CARD");
			filterUpdateCard.addDataType("vnd.android.cursor.dir/vnd.com.logi.harmony.sony.activities_and_devices");
			filterUpdateCard.addDataScheme("content");
			this.registerReceiver(brReceiver, filterUpdateCard);
		} catch (IntentFilter.MalformedMimeTypeException e) {
			e.printStackTrace();
		}

		int step = mPrefs.getStep();
		// A saved token combined with the intro step means login already succeeded earlier, so the
		// flow jumps straight to activity retrieval.
		if (step == STEP_INTRO && !TextUtils.isEmpty(mAccessToken)) {
			step = STEP_ACTIVITIES;
			mPrefs.setStep(step);
		}
		
		// When true, a request started earlier may still be running. The cases below then show
		// progress rather than start a new request.
		boolean isInProcess = mPrefs.isStepInProcess();

		Fragment fragment = getFragmentManager()
				.findFragmentById(R.id.content_fragment);
		switch (step) {
		case STEP_INTRO:
			if (!(fragment instanceof IntroScreenFragment)) {
				FragmentUtils.clearBackStackFragments(this);
				showIntroScreen();
			}
			break;
		case STEP_LOGIN:
			// Nothing pending, so show the login form refilled with the last credentials unless it
			// is already on screen.
			if(!isInProcess) {
				if (!(fragment instanceof LoginFragment)) {
					FragmentUtils.clearBackStackFragments(this);
					showLoginFragment(mEmail, mPassword, null);
				}
			} else {
				if(fragment != null && fragment instanceof ConnectingFragment) {
					((ConnectingFragment) fragment).setTitle(getString(R.string.connect_verify));
				} else {
					showConnectingFragment(step);
				}
			}
			break;
		case STEP_HUBS:
			if(!isInProcess) {
				// Cached hubs are shown at once while a fresh discovery runs. The UPDATE_HUBS
				// broadcast later refreshes the list through onHubsDiscovered.
				ArrayList<Hub> hubs = DatabaseManager.getInstance(this)
						.getHubs();
				if (hubs != null && !hubs.isEmpty()) {
					showHubSelectionFragment(hubs);
				} else {
					FragmentUtils.clearBackStackFragments(this);
					showConnectingFragment(step);
				}
				mPrefs.setStepInProcess(true);
				HarmonyService.startActionUpdateHubs(this, mAccessToken);
			} else {
				// Discovery is already running, so only the progress title or the hub list is
				// refreshed and no second request is made.
				if(fragment != null && fragment instanceof ConnectingFragment) {
					((ConnectingFragment) fragment).setTitle(getString(R.string.connect_discover_hub));
				} else if(fragment instanceof SelectHubFragment) {
					ArrayList<Hub> hubs = DatabaseManager.getInstance(this).getHubs();
					if(hubs != null && !hubs.isEmpty()) {
						showHubSelectionFragment(hubs);
					} else {
						showConnectingFragment(step);
					}
				} else {
					showConnectingFragment(step);
				}
			}
			break;
		case STEP_ACTIVITIES:
			// Nothing pending: show progress and request the digest for the saved hub. The result
			// arrives as an UPDATE_CARD broadcast.
			if(!isInProcess) {
				showConnectingFragment(step);
				HarmonyService.startActionGetHubStateDigest(this, mAccessToken, hubId);
				mPrefs.setStepInProcess(true);
			} else {
				// A request is pending. Activities already stored are shown right away; otherwise
				// progress stays visible.
				ArrayList<HarmonyActivity> activities = DatabaseManager.getInstance(this).getActivities();
				ArrayList<Endpoint> endpoints = DatabaseManager.getInstance(this).getEndpoints();
				if (activities != null && !activities.isEmpty()) {
					updateMainFragment(activities, endpoints);
				} else if(fragment != null 
						&& fragment instanceof ConnectingFragment) {
					((ConnectingFragment) fragment).setTitle(getString(R.string.connect_retrieve_activities));
				} else {
					showConnectingFragment(step);
				}
			}
			break;
		case STEP_SUCCESS:

			// Stored activities are shown immediately and a fresh digest is still requested. The
			// step drops back to STEP_ACTIVITIES with in-process set, so a later resume shows
			// stored data instead of starting another request.
			ArrayList<HarmonyActivity> activities = DatabaseManager.getInstance(
					this).getActivities();
			ArrayList<Endpoint> endpoints = DatabaseManager.getInstance(
					this).getEndpoints();
			HarmonyService.startActionGetHubStateDigest(this, mAccessToken, hubId);
			
			mPrefs.setStepInProcess(true);
			mPrefs.setStep(STEP_ACTIVITIES);
			if (activities != null && !activities.isEmpty()) {
				updateMainFragment(activities, endpoints);
			} else {
				showConnectingFragment(step);
			}
			break;
		case STEP_ERROR_HUB:
		case STEP_ERROR_ACTIVITY:
			// Both error steps open DialogActivity with the matching error type. Its answer comes
			// back through onNewIntent.
			Intent newIntent = new Intent(this, DialogActivity.class);
			newIntent.putExtra("error_type",
					step == STEP_ERROR_HUB ? DialogActivity.ERROR_HUB_OFFLINE : DialogActivity.ERROR_ACTIVITY_FAIL);
			// Needed because the dialog starts as its own task.
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(newIntent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isPause = true;
		// Removes both registrations made in onResume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(brReceiver);
		this.unregisterReceiver(brReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping on the login screen resets the step to intro, so a later start without a token
		// begins at the intro.
		if(mPrefs.getStep() == STEP_LOGIN) {
			mPrefs.setStep(STEP_INTRO);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// ERROR_EMPTY is the default, so an intent without an error extra changes nothing.
		int errorType = intent.getIntExtra("error_type", DialogActivity.ERROR_EMPTY);
		boolean isSignOut = intent.getBooleanExtra("is_sign_out", false);
		
		if(errorType == DialogActivity.ERROR_HUB_OFFLINE) {
			// Sign-out clears stored data and activity aliases and returns to login. Otherwise the
			// flow goes back to hub discovery. In both cases the card is updated and both services
			// are stopped.
			if(isSignOut) {
				mPrefs.setStep(STEP_LOGIN);
				DatabaseManager.getInstance(this).clearDatabase();
				ApplicationManager.getInstance(this).disableAllActivityAlias();
			} else {
				mPrefs.setStep(STEP_HUBS);
			}
			Utils.sendBroadcastUpdateCard(this);
			stopService(new Intent(this, EndpointStateService.class));
			stopService(new Intent(this, HarmonyService.class));
		} else if(errorType == DialogActivity.ERROR_ACTIVITY_FAIL) {
			// After an activity failure the success step is restored, so onResume reloads the
			// stored activities.
			mPrefs.setStep(STEP_SUCCESS);
		}
	}

	/**
	 * Shows the Intro screen.
	 */
	private void showIntroScreen() {
		IntroScreenFragment fragment = IntroScreenFragment.newInstance();
		FragmentUtils.showFragment(this, fragment, R.id.content_fragment, true);
	}

	@Override
	public void onEnterClick() {
		// Opens an empty login form.
		showLoginFragment(null, null, null);
	}

	@Override
	public void onLearnMoreClick() {
		// Opens the in-app browser on a fixed page.
		BrowserFragment fragment = BrowserFragment.newInstance();

		Bundle bundle = new Bundle();
		bundle.putString("arg_url",
				"https://www.vendor.example/android-tv");
		fragment.setArguments(bundle);

		FragmentUtils.showFragment(this, fragment, R.id.content_fragment, true);

	}

	@Override
	public void onViewDemoClick() {
		Fragment fragment = VideoFragment.instantiate(this, VideoFragment.TAG);
		FragmentUtils.showFragment(this, fragment, R.id.content_fragment, true);
	}

	/**
	 * Shows the fragment to input login email and password.
	 */
	private void showLoginFragment(String email, String password, String errorMsg) {
		// The step is set first, so onStop and onResume see the login step even when the form is
		// only being updated.
		mPrefs.setStep(STEP_LOGIN);
		Fragment fragment = getFragmentManager().findFragmentById(
				R.id.content_fragment);
		// An existing LoginFragment only receives the new error message. Otherwise the back stack
		// is cleared and a prefilled form is created. Both paths end in showFragment.
		if (fragment != null && fragment instanceof LoginFragment) {
			((LoginFragment) fragment).setError(errorMsg);
		} else {
			FragmentUtils.clearBackStackFragments(this);
			fragment = LoginFragment.newInstance(email, password, errorMsg);
		}
		FragmentUtils.showFragment(this, fragment, R.id.content_fragment, true);
	}

	/**
	 * On login action, start the {@link HarmonyService} for credentials
	 * validation.
	 */
	@Override
	public void onLogin(String email, String password) {
		// Both fields are required. If either is empty, the form is reset and a toast is shown.
		if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
			mEmail = email;
			mPassword = password;
			// The result arrives as a VALIDATE_CREDENTIALS broadcast handled by brReceiver.
			HarmonyService.startActionVerifyCredentials(this, email, password);
			showConnectingFragment(MainActivity.STEP_LOGIN);
			mPrefs.setStepInProcess(true);
		} else {
			Log.e(TAG, "Email or password equal NULL");
			showLoginFragment(null, null, null);
			Toast.makeText(this, "Email or password is incorrect", Toast.LENGTH_SHORT).show();
		}

	}

	
	
	@Override
	public void onHelp() {
		FragmentManager fm = getFragmentManager();
	    DialogFragment df = new HelpLoginFragment();
	    df.show(fm, HelpLoginFragment.TAG);
	}

	/**
	 * Shows the progress screen titled for the given step. An existing ConnectingFragment is
	 * reused, so repeated calls only change its text. Unknown steps fall back to the verify title.
	 */
	private void showConnectingFragment(int step) {

		String title = null;
		
		switch (step) {
		case STEP_LOGIN:
			title = getString(R.string.connect_verify);
			break;
		case STEP_HUBS:
			title = getString(R.string.connect_discover_hub);
			break;
		case STEP_ACTIVITIES:
			title = getString(R.string.connect_retrieve_activities);
			break;
		default:
			title = getString(R.string.connect_verify);
		}

		Fragment fragment = getFragmentManager().findFragmentById(R.id.content_fragment);
		
		if(fragment instanceof ConnectingFragment) {
			((ConnectingFragment)fragment).setTitle(title);
		} else {
			fragment = new ConnectingFragment();
			((ConnectingFragment)fragment).setTitle(title);
			
			FragmentUtils.showFragment(this, fragment, R.id.content_fragment,
					true);
		}
	}

	/**
	 * Handles a discovery result. A null list is ignored. Two or more hubs, or one hub during a
	 * retry, open the selection list. Exactly one hub outside a retry is selected, saved and its
	 * digest requested. An empty list changes nothing and leaves progress on screen.
	 */
	public void onHubsDiscovered(ArrayList<Hub> discoveredHubs) {
				if((!isFinishing() || !isDestroyed()) && discoveredHubs != null) {
					int noOfHubs = discoveredHubs.size();
					if(noOfHubs > 1 || (noOfHubs == 1 && isTry)) {
						showHubSelectionFragment(discoveredHubs);
					} else if(noOfHubs == 1) {
						Hub selectedHub = discoveredHubs.get(0);
						HubManager.getInstance().setHub(selectedHub);
						
						// save the selected hub
						mPrefs.saveSelectedHub(selectedHub);
						
						
						hubId = selectedHub.getId();
						showConnectingFragment(STEP_ACTIVITIES);
						HarmonyService.startActionGetHubStateDigest(this, mAccessToken, hubId);
						mPrefs.setStep(STEP_ACTIVITIES);
						mPrefs.setStepInProcess(true);
					}
				}
	}

	/**
	 * Puts the activities into the current hub and onto the main screen. Any other fragment on
	 * top, such as About, leaves the screen unchanged.
	 */
	private void updateMainFragment(
			ArrayList<HarmonyActivity> harmonyActivities, ArrayList<Endpoint> endpoints) {
		Fragment fragment = getFragmentManager().findFragmentById(
				R.id.content_fragment);
		
		Hub selectedHub = HubManager.getInstance().getHub();
		if (selectedHub != null) {
			selectedHub.setHarmonyActivities(harmonyActivities);
		}
		
		if (fragment instanceof MainFragment) {
			((MainFragment) fragment).loadActivities(harmonyActivities);
			((MainFragment) fragment).loadEndpoints(endpoints);
			((MainFragment) fragment).setNeedToRefresh(false);
		} else if(fragment instanceof ConnectingFragment) {
			// Calls the base back handling directly, because this class's override would finish
			// the activity while a ConnectingFragment is on top.
			superOnBackPressed();
			
			fragment = getFragmentManager().findFragmentById(R.id.content_fragment);
			if(fragment instanceof MainFragment) {
				((MainFragment) fragment).loadActivities(harmonyActivities);
				((MainFragment) fragment).loadEndpoints(endpoints);
			} else {
				// No main screen sits below the progress screen, so a fresh home screen is built
				// on an empty stack.
				FragmentUtils.clearBackStackFragments(MainActivity.this);
				showHomeFragment(harmonyActivities, endpoints, mAccessToken);
			}
		} else if (fragment == null) {
			FragmentUtils.clearBackStackFragments(this);
			showHomeFragment(harmonyActivities, endpoints, mAccessToken);
		}
	}

	@Override
	public void onAbout() {
		AboutFragment fragment = AboutFragment.newInstance();
		FragmentUtils.showFragment(this, fragment, R.id.content_fragment, true);
	}

	@Override
	public void onHelpClick(int position) {
		FragmentManager fragmentManager = getFragmentManager();
		// The dialog opens the help page at the given position. The current content fragment is
		// set as its target with request code 1001.
		DialogFragment fragment = (DialogFragment) HelpScreenFragmentDialog
				.instantiate(this, HelpScreenFragmentDialog.TAG);
		Bundle bundle = new Bundle();
		bundle.putInt("arg_position", position);
		fragment.setArguments(bundle);
		fragment.setTargetFragment(
				fragmentManager.findFragmentById(R.id.content_fragment),
				1001);
		fragment.show(fragmentManager, HelpScreenFragmentDialog.TAG);
	}
	
	@Override
	public void onSelectActivities(boolean isSaveState) {
		// The flag is stored so onBackPressed can decide whether to show shortcut help when this
		// screen closes.
		SelectActivitiesFragment fragment= SelectActivitiesFragment.newInstance();
		FragmentUtils.showFragment(this, fragment, R.id.content_fragment, true);
		this.isSaveState = isSaveState;
	}

	@Override
	public void onActionMenu() {
		SonyActionMenuFragment fragment = SonyActionMenuFragment.newInstance();
		FragmentUtils.showFragment(this, fragment, R.id.content_fragment, true);
	}

	@Override
	public void onHubSelected(Hub hub) {
		// An empty hub is ignored. The running service is stopped before the digest request for
		// the new hubId, and only then is the step set.
		if(!Hub.isEmptyHub(hub)) {
			HubManager.getInstance().setHub(hub);
			
			// save the selected hub
			mPrefs.saveSelectedHub(hub);
			hubId = hub.getId();
			stopService(new Intent(this, HarmonyService.class));
			onRefreshActivities();
			
			mPrefs.setStep(STEP_ACTIVITIES);
		}
	}

	@Override
	public void onSignOut(boolean isLoginActivity) {
		// Token and stored state are cleared before navigation. isLoginActivity decides between
		// the prefilled login form and the intro.
		Utils.signOut(this, false);
		mAccessToken = null;

		FragmentUtils.clearBackStackFragments(MainActivity.this);
		if(isLoginActivity) {
			showLoginFragment(mEmail, mPassword, null);
		} else {
			showIntroScreen();
		}
		isTry = false;
	}

	@Override
	public void onRefreshActivities() {
		// A refresh needs a hub in HubManager; without one nothing is requested.
		// setNeedToRefresh(false) on a showing MainFragment comes before the progress screen
		// replaces it.
		Hub hub = HubManager.getInstance().getHub();
		if (hub != null) {
			Fragment fragment = getFragmentManager().findFragmentById(
					R.id.content_fragment);
			if (fragment instanceof MainFragment) {
				((MainFragment) fragment).setNeedToRefresh(false);
			}

			showConnectingFragment(STEP_ACTIVITIES);
			mPrefs.setStepInProcess(true);
			HarmonyService.startActionGetHubStateDigest(this, mAccessToken, hubId);
		}

	}

	/**
	 * Updates a showing list in place. A new list is built only while the saved step is STEP_HUBS,
	 * so a discovery result that arrives after leaving that step replaces no other screen.
	 */
	private void showHubSelectionFragment(ArrayList<Hub> discoveredHubs) {

		Fragment fragment = getFragmentManager().findFragmentById(R.id.content_fragment);
		if(fragment != null && fragment instanceof SelectHubFragment) {
			((SelectHubFragment)fragment).setDiscoveredHubs(discoveredHubs);
		} else {
			if(mPrefs.getStep() == STEP_HUBS) {
				FragmentUtils.clearBackStackFragments(this);
				fragment = new SelectHubFragment();
				((SelectHubFragment)fragment).setDiscoveredHubs(discoveredHubs);
				FragmentUtils.showFragment(this, fragment, R.id.content_fragment,
						true);
			}
		}
	}
	
	/**
	 * Null arguments are skipped, so the new MainFragment keeps its own defaults for them.
	 */
	private void showHomeFragment(
			ArrayList<HarmonyActivity> harmonyActivities, ArrayList<Endpoint> endpoints, String accessToken) {
		MainFragment mainFragment = new MainFragment();
		if (harmonyActivities != null) {
			mainFragment.setActivities(harmonyActivities);
		}
		if(endpoints != null) {
			mainFragment.setEndpoints(endpoints);
		}
		if (accessToken != null) {
			mainFragment.setAccessToken(accessToken);
		}
		mainFragment.setNeedToRefresh(false);
		mainFragment.setHubId(hubId);
		FragmentUtils.showFragment(this, mainFragment, R.id.content_fragment,
				true);
	}

	/**
	 * Handles HarmonyService results and card and sign-out broadcasts while the activity is
	 * resumed.
	 */
	BroadcastReceiver brReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.jalnovia.harmony.VALIDATE_CREDENTIALS".equals(action)) {
				// A missing code counts as OK here. UPDATE_HUBS below defaults to -1, so there a
				// missing code is ignored.
				int code = intent.getIntExtra("code", HttpConstants.OK);
				if(HttpConstants.OK == code) {
					showConnectingFragment(STEP_HUBS);
					
					mAccessToken = mPrefs.getAccessToken();
					
					// Validation succeeded, so discovery starts with the token just stored in
					// preferences.
					HarmonyService.startActionUpdateHubs(context, mAccessToken);
					mPrefs.setStepInProcess(true);
				} else {
					// On failure the progress screen is popped and the login form shows the
					// message from the broadcast.
					superOnBackPressed();
					
					String msg = intent.getStringExtra("msg");
					showLoginFragment(mEmail, mPassword, msg);
				}
			} else if("com.jalnovia.harmony.UPDATE_HUBS".equals(action)) {
				int code = intent.getIntExtra("code", -1);
				if(HttpConstants.OK == code) {
					MainActivity.this.onHubsDiscovered(DatabaseManager.getInstance(context).getHubs());
				}
			} else if("com.sony.dtv.actionmenu.plugin.harmony.intent.action.UPDATE_CARD".equals(action)) {
				// The list is refreshed from card updates only once setup has reached
				// STEP_SUCCESS.
				if(mPrefs.getStep() == STEP_SUCCESS) {
					updateMainFragment(
							DatabaseManager.getInstance(context).getActivities(), 
							DatabaseManager.getInstance(context).getEndpoints());
				}
				
			} else if("com.sony.dtv.actionmenu.plugin.harmony.intent.action.SIGN_OUT".equals(action)) {
				FragmentUtils.clearBackStackFragments(MainActivity.this);
				showLoginFragment(null, null, null);
			}
		}
	};

	@Override
	public void onPredefinedActivities() {
		// Clearing the flag first keeps this back press from also showing the shortcut help. The
		// activity-names help dialog then opens.
		isSaveState = false;
		onBackPressed();
		onHelpClick(HelpScreenFragmentDialog.SELECT_ACTIVITY_NAMES);
	}

	@Override
	public void onOpenBrowser() {
		BrowserFragment fragment = BrowserFragment.newInstance();

		Bundle bundle = new Bundle();
		bundle.putString("arg_url",
				"https://support.vendor.example/experience-with-android-tv?utm_source=tv%20app&utm_medium=launch%20screen&utm_campaign=support%20article&view=androidtv");
		fragment.setArguments(bundle);

		FragmentUtils.showFragment(this, fragment, R.id.content_fragment, true);
	}
	
	@Override
	public void onBackPressed() {
		// Back on hub selection signs out to the login form. On the last stack entry or on the
		// progress screen it closes the activity. Anywhere else it pops one fragment, after
		// showing shortcut help when leaving activity selection with isSaveState set.
		Fragment fragment = getFragmentManager().findFragmentById(R.id.content_fragment);
		if(fragment instanceof SelectHubFragment) {
			onSignOut(true);
		} else if(getFragmentManager().getBackStackEntryCount() == 1 
				|| fragment instanceof ConnectingFragment) {
			finish();
		} else {
			if(fragment instanceof SelectActivitiesFragment
					&& isSaveState) {
				onHelpClick(HelpScreenFragmentDialog.SELECT_TV_SHORTCUT);
			}
			super.onBackPressed();
		}
	}
	/**
	 * Pops the back stack without this class's back handling. Used where the top fragment must be
	 * removed even if it is the progress screen.
	 */
	public void superOnBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onWarningMessageClick(boolean isSignOut, int errorType) {
		// An activity failure only pops the warning. A hub error either signs out, or forgets the
		// saved hub and restarts discovery with isTry set so one found hub still opens the
		// selection list.
		if(errorType == DialogActivity.ERROR_ACTIVITY_FAIL) {
			superOnBackPressed();
		} else {
			if(isSignOut) {
				onSignOut(true);
				isTry = false;
			} else {
				FragmentUtils.clearBackStackFragments(this);
				
				// Both the in-memory and the saved hub are cleared, so no stale hubId stays
				// selected.
				HubManager.getInstance().setHub(null);
				
				// save the selected hub
				mPrefs.saveSelectedHub(null);
				
				showConnectingFragment(STEP_HUBS);
				mPrefs.setStep(STEP_HUBS);
				mPrefs.setStepInProcess(true);
				HarmonyService.startActionUpdateHubs(this, mAccessToken);
				isTry  =true;
			}
		}
	}

	@Override
	public void onOver10ItemsListener() {
		FragmentManager fm = getFragmentManager();
	    // Shows the dialog warning that the activity limit was passed.
	    DialogFragment df = (DialogFragment)Alert10ActivitiesFragmentDialog.instantiate(this, Alert10ActivitiesFragmentDialog.TAG);
	    
	    df.show(fm, Alert10ActivitiesFragmentDialog.TAG);
		
	}

	@Override
	public void onWebView() {
		// Opens the in-app browser on the password reset page.
		BrowserFragment fragment = BrowserFragment.newInstance();

		Bundle bundle = new Bundle();
		bundle.putString("arg_url",
				"https://support.vendor.example/how-to-reset-your-password#AndroidTV");
		fragment.setArguments(bundle);

		FragmentUtils.showFragment(this, fragment, R.id.content_fragment, true);
	}
	
}
