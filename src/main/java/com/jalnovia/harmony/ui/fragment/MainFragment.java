/*
 * Builds a leanback browse screen whose rows show activities, then lights, plugs, coverings and
 * thermostats, followed by a fixed settings row. onActivityCreated restores the saved lists and
 * calls loadRows, which resets the row-index fields and fills the rows through loadActivities and
 * loadEndpoints. Those two methods merge new lists into rows that already exist, insert missing
 * rows at positions computed from the item* index fields, and drop stale items through
 * removeObject. Clicks start or end activities through HarmonyService, pass settings actions to
 * the host activity's listener, or broadcast a device-selected intent for endpoints. The selected
 * row and item id are written to HarmonySharedPreferences so both can be restored when the rows
 * are rebuilt or rebound.
 */
package com.jalnovia.harmony.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v17.leanback.app.BrowseFragment;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.OnItemViewSelectedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.jalnovia.harmony.Harmony;
import com.jalnovia.harmony.R;
import com.jalnovia.harmony.core.ApplicationManager;
import com.jalnovia.harmony.core.EventConstants;
import com.jalnovia.harmony.core.HarmonyService;
import com.jalnovia.harmony.core.HarmonySharedPreferences;
import com.jalnovia.harmony.core.HubManager;
import com.jalnovia.harmony.model.AbstractEndpoint;
import com.jalnovia.harmony.model.EndPointState;
import com.jalnovia.harmony.model.Endpoint;
import com.jalnovia.harmony.model.HarmonyActivity;
import com.jalnovia.harmony.model.Hub;
import com.jalnovia.harmony.model.SettingsItem;
import com.jalnovia.harmony.ui.DialogActivity;
import com.jalnovia.harmony.ui.presenter.ActivityItemPresenter;
import com.jalnovia.harmony.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host activity must implement OnSettingsItemSelectedListener. The item* fields must always
 * match the real order of rows in the rows adapter, because every merge and removal reads rows by
 * those positions.
 */
public class MainFragment extends BrowseFragment {

    public static final String TAG = MainFragment.class.getName();

    /**
     * Passed to every HarmonyService call. It is read from preferences on attach, but
     * setAccessToken can replace it afterwards.
     */
    private String mAccessToken;
    /**
     * When non-empty, onResume requests an activity update for this hub. It is kept across
     * recreation through the instance state.
     */
    private String hubId;
    private OnSettingsItemSelectedListener mListener;
    /**
     * Lets the caller skip a refresh once: setNeedToRefresh(false) suppresses the update in the
     * next onResume, and onResume then sets this back to true.
     */
    private boolean isNeedToRefresh = true;
    private HarmonySharedPreferences mPrefs;
    /**
     * The last list shown. loadActivities compares its argument against this list to find removed
     * items, then keeps a reference to the argument.
     */
    private ArrayList<HarmonyActivity> mHarmonyActivities;
    /**
     * The last endpoint list shown. loadEndpoints uses it the same way as the activity list, and
     * brReceiver edits endpoint states in place.
     */
    private ArrayList<Endpoint> endpoints;
    /**
     * True while the headers panel is open. While it is true, item selections store an empty id in
     * preferences.
     */
    private boolean isOpenHeaders;
    /**
     * Each field holds the position of one category row in the rows adapter, or -1 when that row
     * is absent. Activities sit at 0 when present, and the others follow in the order lights,
     * plugs, coverings, thermostats. For example, with activities and plugs only, itemActivities
     * is 0, itemPlugs is 1, and the settings row is at 2.
     */
    private int itemActivities = -1;
    private int itemLights = -1;
    private int itemPlugs = -1;
    private int itemCovering = -1;
    private int itemThermostats = -1;

    /*******************************************************************************************************************
     * LIFE CYCLE - START
     ******************************************************************************************************************/

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails when the host does not implement the listener, and the exception is
            // rethrown with a message. mPrefs is set here because setupUIElements and loadRows
            // read it later in onActivityCreated.
            mListener = (OnSettingsItemSelectedListener) activity;
            mPrefs = HarmonySharedPreferences.getInstance(activity);
            mAccessToken = mPrefs.getAccessToken();
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLoginFragmentInteractionListener");
        }
    }

    /**
     * These setters only store values. No row changes until loadRows, loadActivities or
     * loadEndpoints runs.
     */
    public void setHubId(final String hubId) {
        this.hubId = hubId;
    }

    public void setAccessToken(final String accessToken) {
        this.mAccessToken = accessToken;
    }

    /**
     * loadActivities treats this field as the previous list. If the same list is passed there
     * afterwards, every item is found and nothing is removed.
     */
    public void setActivities(final ArrayList<HarmonyActivity> activities) {
        this.mHarmonyActivities = activities;
    }

    public void setEndpoints(final ArrayList<Endpoint> endpoints) {
        this.endpoints = endpoints;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");

        super.onActivityCreated(savedInstanceState);

        // Restored values override anything given through the setters before recreation. The keys
        // match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            hubId = savedInstanceState.getString("hubId");
            mHarmonyActivities = savedInstanceState.getParcelableArrayList("activities");
            endpoints = savedInstanceState.getParcelableArrayList("endpoints");
        }

        // Set up the browse fragment
        setupUIElements();
        // setupUIElements, just above, already needs mPrefs to choose the header state. loadRows
        // then builds every row, and the listeners are attached last, once an adapter exists.
        loadRows();
        setupEventListeners();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // An empty hub id is not saved, so after recreation hubId stays null and onResume skips
        // the update request.
        if (!TextUtils.isEmpty(hubId)) {
            savedInstanceState.putString("hubId", hubId);
        }
        if (mHarmonyActivities != null) {
            savedInstanceState.putParcelableArrayList("activities", mHarmonyActivities);
        }
        if (endpoints != null) {
            savedInstanceState.putParcelableArrayList("endpoints", endpoints);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // The update runs only when a hub is known and the refresh is not suppressed. The
        // step-in-process flag is raised in preferences at the same time.
        if (!TextUtils.isEmpty(hubId) && isNeedToRefresh) {
            HarmonyService.startActionUpdateActivities(getActivity(), mAccessToken, hubId);
            mPrefs.setStepInProcess(true);
        }
        final IntentFilter filter = new IntentFilter();

        // This action must match the string that brReceiver checks.
        filter.addAction("com.jalnovia.harmony.UPDATE_STATE");

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brReceiver, filter);
        // Reset here so that the next resume refreshes again unless setNeedToRefresh(false) is
        // called before it.
        isNeedToRefresh = true;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered only between onResume and onPause, so state updates reach the
        // rows only while the fragment is in the foreground.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Asks BrowseFragment to move to the headers-hidden state on every start.
        startHeadersTransition(false);
    }

    /*******************************************************************************************************************
     * LIFE CYCLE - END
     ******************************************************************************************************************/

    /*******************************************************************************************************************
     * BROADCAST - START
     ******************************************************************************************************************/

    /**
     * The receiver receiving updates
     */
    private BroadcastReceiver brReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only the state-update action is handled. Other actions are ignored.
            final String action = intent.getAction();

            if ("com.jalnovia.harmony.UPDATE_STATE".equals(action)) {
                // The first endpoint whose id matches gets the new state from the "state" extra.
                // An unknown id changes nothing, but the rows are still reloaded below.
                final String id = intent.getStringExtra("id");
                for (final Endpoint endpoint : endpoints) {
                    if (endpoint.getId().equals(id)) {
                        endpoint.setState((EndPointState) intent.getSerializableExtra("state"));
                        break;
                    }
                }
                // The same list is passed in again, so the removal check finds every item. Each
                // endpoint is then replaced in place in its row, which rebinds the card whose
                // state changed.
                loadEndpoints(endpoints);
            }
        }

    };

    /*******************************************************************************************************************
     * BROADCAST - END
     ******************************************************************************************************************/

    /**
     * Sets up rows
     */
    private void loadRows() {

        // An existing adapter is reused and emptied rather than replaced. All row indices go back
        // to -1 because every row is gone.
        ArrayObjectAdapter rowsAdapter;
        if (getAdapter() == null) {
            rowsAdapter = new ArrayObjectAdapter(new CustomListRowPresenter());
        } else {
            rowsAdapter = (ArrayObjectAdapter) getAdapter();
            rowsAdapter.clear();
        }
        itemActivities = -1;
        itemLights = -1;
        itemCovering = -1;
        itemThermostats = -1;
        itemPlugs = -1;
        // The adapter is set before loading so that loadActivities and loadEndpoints see a
        // non-null getAdapter(). On a fresh load every index is -1, so their removal passes do
        // nothing.
        setAdapter(rowsAdapter);
        // add activities
        loadActivities(mHarmonyActivities);

        // add endpoints
        loadEndpoints(endpoints);

        // add static items
        HeaderItem gridHeaderSettings;
        // The settings row is rebuilt on each load. The order of the adds below sets the card
        // order, with the action menu first.
        final ArrayObjectAdapter settingsRowAdapter =
                new ArrayObjectAdapter(new ActivityItemPresenter());
        SettingsItem gridItemContentBar, gridItemSettings, gridItemRefresh, gridItemSignOut,
                gridItemHelp, gridItemAbout;

        // Content bar
        gridItemContentBar = buildStaticItem(getString(R.string.content_bar), R.drawable.discover_menu);

        // Action menu
        gridItemSettings = buildStaticItem(getString(R.string.action_menu), R.drawable.activity_action_menu);

        // Refresh
        gridItemRefresh =
                buildStaticItem(getString(R.string.refresh_activities), R.drawable.refresh_white);

        // Help
        gridItemHelp = buildStaticItem(getString(R.string.help), R.drawable.help_icon);

        // About
        gridItemAbout = buildStaticItem(getString(R.string.about), R.drawable.activity_about);

        // Sign out
        gridItemSignOut = buildStaticItem(getString(R.string.sign_out), R.drawable.signout_white);

        settingsRowAdapter.add(gridItemSettings);
        settingsRowAdapter.add(gridItemContentBar);
        settingsRowAdapter.add(gridItemRefresh);
        settingsRowAdapter.add(gridItemHelp);
        settingsRowAdapter.add(gridItemAbout);
        settingsRowAdapter.add(gridItemSignOut);
        // This header uses id 1, while every category row header uses 0.
        gridHeaderSettings = new HeaderItem(1, getString(R.string.settings));
        rowsAdapter.add(new ListRow(gridHeaderSettings, settingsRowAdapter));

        // Restores the row index saved by ItemViewSelectedListener, so the user returns to the
        // last row selected.
        setSelectedPosition(mPrefs.getSelectedRow(), false);
    }

    /**
     * Builds a single static item in the menu.
     *
     * @param name
     * @param iconResId
     * @return the built item.
     */
    private SettingsItem buildStaticItem(final String name, final int iconResId) {
        // The title doubles as the item's identity. Clicks and selection restore both match
        // settings items by this localized title.
        final SettingsItem item = new SettingsItem();
        item.setTitle(name);
        item.setIconResId(iconResId);
        return item;
    }

    /**
     * Sets up the layout elements of the page.
     */
    private void setupUIElements() {
        setBadgeDrawable(getActivity().getApplicationContext().getDrawable(R.drawable.logitech_harmony_banner));
        // An empty saved selection id means the headers were open last, so they are shown again.
        // Otherwise they are hidden so that focus lands on the content.
        if (TextUtils.isEmpty(mPrefs.getSelectedIndex())) {
            setHeadersState(BrowseFragment.HEADERS_ENABLED);
            isOpenHeaders = true;
        }
        else {
            setHeadersState(BrowseFragment.HEADERS_HIDDEN);
            isOpenHeaders = false;
        }
        // Stops the back key from toggling the headers panel.
        setHeadersTransitionOnBackEnabled(false);
        setBrandColor(getResources().getColor(R.color.logi_blue));
    }

    /**
     * Sets up event listeners.
     */
    private void setupEventListeners() {
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
        setBrowseTransitionListener(new HeaderTransitionListener());
    }

    /**
     * Listener to the header transitions defined in the BrowseFragment. Used to save state
     * of header selection in SharedPreferences.
     *
     */
    public final class HeaderTransitionListener extends BrowseTransitionListener {

        @Override
        public void onHeadersTransitionStop(final boolean withHeaders) {
            // Opening the headers clears the saved item id. setupUIElements then opens the headers
            // again on the next build.
            isOpenHeaders = withHeaders;
            if (isOpenHeaders) {
                mPrefs.setSelectedIndex("");
            }
        }

    }

    /**
     * Listener to the click events from the UI.
     *
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {

        /*
         * (non-Javadoc)
         * @see android.support.v17.leanback.widget.OnItemViewClickedListener#onItemClicked(
         * android.support.v17.leanback.widget.Presenter.ViewHolder, java.lang.Object,
         * android.support.v17.leanback.widget.RowPresenter.ViewHolder, android.support.v17.leanback
         * .widget.Row)
         */
        @Override
        public void onItemClicked(final Presenter.ViewHolder itemViewHolder, final Object item,
                                  final RowPresenter.ViewHolder rowViewHolder, final Row row) {

            // Items are told apart by class: activities, settings entries and endpoints each take
            // their own branch.
            if (HarmonyActivity.class.isInstance(item)) {
                final HarmonyActivity ha = (HarmonyActivity) item;
                // The hub id comes from preferences here, not from the hubId field.
                final String hubId = mPrefs.getSelectedHubId();

                // An activity that can both start and end and is already on opens a relaunch
                // dialog instead of sending any command.
                if (ha.isStart() && ha.isEnd() && ha.isTurnOn()) {
                    Intent showDialog = new Intent(getActivity(), DialogActivity.class);
                    showDialog.putExtra("device_name", ha.getName());
                    showDialog.putExtra("activity_id", ha.getId());
                    showDialog.putExtra("error_type", DialogActivity.MESSAGE_RELAUNCH_ACTIVITY);
                    showDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(showDialog);

                } else {
                    String message;
                    // isStart chooses between start and end. For example, a running activity with
                    // isStart false ends, and the toast reads "Ending" followed by its name.
                    if (ha.isStart()) {
                        HarmonyService.startActionStartActivity(getActivity()
                                        .getApplicationContext(), mAccessToken, hubId,
                                ha.getId(), false);
                        message = String.format("Starting %s", ha.getName());
                    }
                    else {
                        HarmonyService.startActionEndActivity(getActivity()
                                .getApplicationContext(), mAccessToken, hubId,
                                ha.getId());
                        message = String.format("Ending %s", ha.getName());
                    }
                    Toast.makeText(getActivity().getApplicationContext(), message,
                            Toast.LENGTH_LONG).show();

                    // The analytics event is logged through FlurryAgent with the activity name and
                    // id, for both starting and ending.
                    Map<String, String> eventProperties = new HashMap<>(2);
                    eventProperties.put(EventConstants.KeysOfEvents.ACTIVITY_NAME, ha.getName());
                    eventProperties.put(EventConstants.KeysOfEvents.ACTIVITY_ID, ha.getId());
                    FlurryAgent.logEvent(EventConstants.Events.APP_STARTED_FROM_APP_EVENT, eventProperties);
                }
            }
            else if (SettingsItem.class.isInstance(item)) {
                final SettingsItem settingsItem = (SettingsItem) item;
                final String strTitle = settingsItem.getTitle();

                // Settings items are dispatched by comparing the title with the same string
                // resources used in loadRows. Each branch does nothing when no listener is set.
                if (getString(R.string.action_menu).equals(strTitle)) {
                    if (mListener != null) {
                        mListener.onActionMenu();
                    }
                }
                else if (getString(R.string.content_bar).equals(strTitle)) {
                    if (mListener != null) {
                        mListener.onSelectActivities(false);
                    }
                }
                else if (getString(R.string.refresh_activities).equals(strTitle)) {
                    if (mListener != null) {
                        mListener.onRefreshActivities();
                        // The refresh event is logged only when a listener handled the click.
                        FlurryAgent.logEvent(EventConstants.Events.REFRESH_ACTIVITIES_EVENT);
                    }
                }
                else if (getString(R.string.sign_out).equals(strTitle)) {
                    if (mListener != null) {
                        mListener.onSignOut(false);
                    }
                }
                else if (getString(R.string.about).equals(strTitle)) {
                    if (mListener != null) {
                        mListener.onAbout();
                    }
                }
                else if (getString(R.string.help).equals(strTitle)) {
                    if (mListener != null) {
                        mListener.onHelpClick(HelpScreenFragmentDialog.SELECT_DEVICE_CONTROL);
                    }
                }

            } else if (Endpoint.class.isInstance(item)) {
                final Endpoint endpoint = (Endpoint) item;
                // Only these four types react to a click. The type goes into the data URI path,
                // and the endpoint travels as an extra. The context's sendBroadcast is used here
                // rather than LocalBroadcastManager.
                if ("lamp".equalsIgnoreCase(endpoint.getType()) || "covering".equals(endpoint.getType()) || "thermostat".equals(endpoint.getType())
                        || "plug".equals(endpoint.getType())) {
                    final Intent intent = new Intent();
                    intent.setAction("com.jalnovia.harmony.DEVICE_TYPE_SELECTED");
                    intent.putExtra("source", MainFragment.class.getSimpleName());
                    intent.putExtra("branding", false);
                    intent.setData(Uri.parse("logi://androidtv.harmony.com/device/" + endpoint.getType()));
                    intent.putExtra("endpoint", endpoint);
                    getActivity().sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Listener to selected events from UI.
     *
     */
    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {

        /*
         * (non-Javadoc)
         * @see android.support.v17.leanback.widget.OnItemViewSelectedListener#onItemSelected
         * (android.support.v17.leanback.widget.Presenter.ViewHolder, java.lang.Object,
         * android.support.v17.leanback.widget.RowPresenter.ViewHolder, android.support.v17.leanback
         * .widget.Row)
         */
        @Override
        public void onItemSelected(final Presenter.ViewHolder itemViewHolder, final Object item,
                                   final RowPresenter.ViewHolder rowViewHolder, final Row row) {
            // A null item changes nothing, not even the saved row.
            if (item != null) {
                // The row's position in the rows adapter is saved, and loadRows restores it.
                int index = ((ArrayObjectAdapter) getAdapter()).indexOf(row);
                mPrefs.setSelectedRow(index);
                // Every selection except the first card of the first row saves an item id. For
                // example, moving to card 1 of row 0 saves that card's id, but moving back to card
                // 0 of row 0 keeps the previous id.
                if (index != 0 || ((ArrayObjectAdapter) ((ListRow) row).getAdapter()).indexOf(item) != 0) {
                    String id;
                    if (HarmonyActivity.class.isInstance(item)) {
                        final HarmonyActivity activity = (HarmonyActivity) item;
                        id = activity.getId();
                    } else if (Endpoint.class.isInstance(item)) {
                        final Endpoint endpoint = (Endpoint) item;
                        id = endpoint.getId();
                    } else {
                        // Any item that is neither an activity nor an endpoint is taken to be a
                        // SettingsItem, and its title serves as its id.
                        final SettingsItem settings = (SettingsItem) item;
                        id = settings.getTitle();
                    }
                    // While the headers are open an empty id is saved, so the next build opens
                    // with the headers shown.
                    mPrefs.setSelectedIndex(isOpenHeaders ? "" : id);
                }
            }
        }
    }

    public void loadActivities(final ArrayList<HarmonyActivity> activities) {
        // A null or empty list, or a detached fragment, goes to the else branch.
        if (getActivity() != null && activities != null && activities.size() != 0) {
            ArrayObjectAdapter gridRowAdapter = null;
            final ActivityItemPresenter cardPresenter = new ActivityItemPresenter();

            final ArrayObjectAdapter aoaAdapter = (ArrayObjectAdapter) getAdapter();
            if (aoaAdapter != null) {
                // The hub's running list sets the on flag, but only for activities that can be
                // ended. Without a hub the flags are left as they are.
                final Hub hub = HubManager.getInstance().getHub();
                for (final HarmonyActivity activity : activities) {
                    if (hub != null) {
                        if (activity.isEnd()) {
                            activity.setTurnOn(hub.getRunningActivities().contains(activity.getId()));
                        }
                    }
                    // When the activities row exists, each item is merged into it, replaced by id
                    // or added. Otherwise the items are collected into a new row adapter created
                    // on first use.
                    if (itemActivities != -1) {
                        addItemToAdapter((ArrayObjectAdapter) ((ListRow) aoaAdapter.get(itemActivities)).getAdapter(), activity);
                    } else {
                        if (gridRowAdapter == null) {
                            gridRowAdapter = new ArrayObjectAdapter(cardPresenter);
                        }
                        gridRowAdapter.add(activity);
                    }
                }

                //check object that removed
                if (mHarmonyActivities != null && mHarmonyActivities.size() != 0) {
                    for (final HarmonyActivity ha : mHarmonyActivities) {
                        removeObject(activities, ha, aoaAdapter, itemActivities);
                    }
                }

                if (gridRowAdapter != null) {

                    final HeaderItem gridHeader = new HeaderItem(0, getString(R.string.activities));
                    // The new activities row goes to the top, so every other row index that exists
                    // shifts down by one.
                    aoaAdapter.add(0, new ListRow(gridHeader, gridRowAdapter));
                    itemActivities = 0;
                    if (itemLights != -1) {
                        itemLights++;
                    }
                    if (itemPlugs != -1) {
                        itemPlugs++;
                    }
                    if (itemCovering != -1) {
                        itemCovering++;
                    }
                    if (itemThermostats != -1) {
                        itemThermostats++;
                    }
                }
                // A reference to the new list is kept for the next comparison.
                mHarmonyActivities = activities;
            }
        }
        else {
            // For a null or empty list: the stored list is emptied, every row in the adapter is
            // removed, including the settings row, and all indices are reset.
            if (getActivity() != null) {
                if (mHarmonyActivities != null) {
                    mHarmonyActivities.clear();
                }
                ((ArrayObjectAdapter) getAdapter()).clear();
                itemThermostats = -1;
                itemActivities = -1;
                itemLights = -1;
                itemCovering = -1;
                itemPlugs = -1;

            }
        }

    }

    public void loadEndpoints(final ArrayList<Endpoint> endpoints) {
        // A null list, or a detached fragment, goes to the else branch. An empty list simply adds
        // nothing.
        if (getActivity() != null && endpoints != null) {
            ArrayObjectAdapter gridRowAdapterLights = null;
            ArrayObjectAdapter gridRowAdapterPlugs = null;
            ArrayObjectAdapter gridRowAdapterBlinds = null;
            ArrayObjectAdapter gridRowAdapterThermostats = null;

            final ArrayObjectAdapter aoaAdapter = (ArrayObjectAdapter) getAdapter();
            if (aoaAdapter != null) {
                final ActivityItemPresenter cardPresenter = new ActivityItemPresenter();

                // Endpoints are sorted into rows by type, ignoring case. Types other than these
                // four are skipped.
                for (final Endpoint endpoint : endpoints) {
                    if ("lamp".equalsIgnoreCase(endpoint.getType())) {
                        if (itemLights != -1) {
                            // Group ids start with "all-" and end with "-group". In a new row they
                            // go to the front. When merging into an existing row, addItemToAdapter
                            // applies the same placement.
                            if (endpoint.getId().startsWith("all-") && endpoint.getId().endsWith("-group")) {
                                addItemToAdapter((ArrayObjectAdapter) ((ListRow) aoaAdapter.get(itemLights)).getAdapter(), endpoint);
                            } else {
                                addItemToAdapter((ArrayObjectAdapter) ((ListRow) aoaAdapter.get(itemLights)).getAdapter(), endpoint);
                            }
                        } else {
                            if (gridRowAdapterLights == null) {
                                gridRowAdapterLights = new ArrayObjectAdapter(cardPresenter);
                            }
                            if (endpoint.getId().startsWith("all-") && endpoint.getId().endsWith("-group")) {
                                gridRowAdapterLights.add(0, endpoint);
                            } else {
                                gridRowAdapterLights.add(endpoint);
                            }
                        }
                    }
                    else if ("plug".equalsIgnoreCase(endpoint.getType())) {
                        if (itemPlugs != -1) {
                            if (endpoint.getId().startsWith("all-") && endpoint.getId().endsWith("-group")) {
                                addItemToAdapter((ArrayObjectAdapter) ((ListRow) aoaAdapter.get(itemPlugs)).getAdapter(), endpoint);
                            } else {
                                addItemToAdapter((ArrayObjectAdapter) ((ListRow) aoaAdapter.get(itemPlugs)).getAdapter(), endpoint);
                            }
                        } else {
                            if (gridRowAdapterPlugs == null) {
                                gridRowAdapterPlugs = new ArrayObjectAdapter(cardPresenter);
                            }
                            if (endpoint.getId().startsWith("all-") && endpoint.getId().endsWith("-group")) {
                                gridRowAdapterPlugs.add(0, endpoint);
                            } else {
                                gridRowAdapterPlugs.add(endpoint);
                            }
                        }
                    }
                    else if ("covering".equalsIgnoreCase(endpoint.getType())) {
                        if (itemCovering != -1) {
                            if (endpoint.getId().startsWith("all-") && endpoint.getId().endsWith("-group")) {
                                addItemToAdapter((ArrayObjectAdapter) ((ListRow) aoaAdapter.get(itemCovering)).getAdapter(), endpoint);
                            } else {
                                addItemToAdapter((ArrayObjectAdapter) ((ListRow) aoaAdapter.get(itemCovering)).getAdapter(), endpoint);
                            }
                        } else {
                            if (gridRowAdapterBlinds == null) {
                                gridRowAdapterBlinds = new ArrayObjectAdapter(cardPresenter);
                            }
                            if (endpoint.getId().startsWith("all-") && endpoint.getId().endsWith("-group")) {
                                gridRowAdapterBlinds.add(0, endpoint);
                            } else {
                                gridRowAdapterBlinds.add(endpoint);
                            }
                        }
                    }
                    else if ("thermostat".equalsIgnoreCase(endpoint.getType())) {
                        // Thermostats have no group placement. They are merged or appended in list
                        // order.
                        if (itemThermostats != -1) {
                            addItemToAdapter((ArrayObjectAdapter) ((ListRow) aoaAdapter.get(itemThermostats)).getAdapter(), endpoint);
                        } else {
                            if (gridRowAdapterThermostats == null) {
                                gridRowAdapterThermostats = new ArrayObjectAdapter(cardPresenter);
                            }
                            gridRowAdapterThermostats.add(endpoint);
                        }
                    }
                }

                //check object that removed
                if (this.endpoints != null) {
                    int itemPosition;
                    for (final Endpoint endpoint : this.endpoints) {
                        itemPosition = -1;
                        if ("thermostat".equals(endpoint.getType())) {
                            itemPosition = itemThermostats;
                        }
                        else if ("plug".equals(endpoint.getType())) {
                            itemPosition = itemPlugs;
                        }
                        else if ("covering".equals(endpoint.getType())) {
                            itemPosition = itemCovering;
                        }
                        else if ("lamp".equals(endpoint.getType())) {
                            itemPosition = itemLights;
                        }
                        removeObject(endpoints, endpoint, aoaAdapter, itemPosition);
                    }
                }

                // New rows are inserted in a fixed order. Each one goes right after the earlier
                // category rows, using Utils.max over their indices, and the later indices that
                // exist shift down by one.
                if (gridRowAdapterLights != null) {
                    HeaderItem gridHeader;
                    gridHeader = new HeaderItem(0, getString(R.string.lights));
                    // With activities at 0, lights go to 1. Without activities, lights go to 0.
                    itemLights = Utils.max(-1, itemActivities) + 1;
                    aoaAdapter.add(itemLights, new ListRow(gridHeader, gridRowAdapterLights));
                    if (itemPlugs != -1) {
                        itemPlugs++;
                    }
                    if (itemCovering != -1) {
                        itemCovering++;
                    }
                    if (itemThermostats != -1) {
                        itemThermostats++;
                    }
                }

                if (gridRowAdapterPlugs != null) {
                    final HeaderItem gridHeader = new HeaderItem(0, getString(R.string.plugs));
                    // For example, with activities at 0 and lights at 1, plugs go to 2, and any
                    // coverings or thermostats row moves down by one.
                    itemPlugs = Utils.max(itemLights, itemActivities) + 1;
                    aoaAdapter.add(itemPlugs, new ListRow(gridHeader, gridRowAdapterPlugs));
                    if (itemCovering != -1) {
                        itemCovering++;
                    }
                    if (itemThermostats != -1) {
                        itemThermostats++;
                    }
                }

                if (gridRowAdapterBlinds != null) {
                    final HeaderItem gridHeader = new HeaderItem(0, getString(R.string.blinds));
                    // Coverings come after plugs, lights and activities. Only the thermostats row
                    // can follow them.
                    itemCovering = Utils.max(itemPlugs, itemLights, itemActivities) + 1;
                    aoaAdapter.add(itemCovering, new ListRow(gridHeader, gridRowAdapterBlinds));
                    if (itemThermostats != -1) {
                        itemThermostats++;
                    }
                }

                if (gridRowAdapterThermostats != null) {
                    final HeaderItem gridHeader = new HeaderItem(0, getString(R.string.thermostats));
                    // Thermostats are placed after every other category row and just before the
                    // settings row, when it is present.
                    itemThermostats = Utils.max(itemPlugs, itemLights, itemActivities, itemCovering) + 1;
                    aoaAdapter.add(itemThermostats, new ListRow(gridHeader, gridRowAdapterThermostats));
                }
                // A reference to the new list is kept for the next removal check.
                this.endpoints = endpoints;
            }
        } else {
            // Only the stored list and the endpoint indices are reset. The rows adapter is not
            // touched in this branch.
            if (getActivity() != null) {
                if (this.endpoints != null) {
                    this.endpoints.clear();
                }
                itemThermostats = -1;
                itemLights = -1;
                itemCovering = -1;
                itemPlugs = -1;
            }
        }
    }

    /**
     * Removes an item from its row when it is no longer in the given list, dropping the row once empty.
     *
     * @param list
     * @param ha
     * @param aoaAdapter
     * @param pos
     */
    private void removeObject(final List<? extends AbstractEndpoint> list, final AbstractEndpoint ha,
                              final ArrayObjectAdapter aoaAdapter, final int pos) {
        // A pos of -1 means the row is absent, so there is nothing to remove.
        if (pos != -1) {
            boolean isContain = false;

            for (AbstractEndpoint ae : list) {
                // An item counts as still present only when both its id and its name match. A
                // renamed item is therefore removed from its row.
                if (ae.getId().equals(ha.getId()) && ae.getName().equalsIgnoreCase(ha.getName())) {
                    isContain = true;
                    break;
                }
            }

            if (!isContain) {
                ArrayObjectAdapter adapter = ((ArrayObjectAdapter) ((ListRow) aoaAdapter.get(pos))
                        .getAdapter());
                removeItemFromAdapter(adapter, ha);
                // A row left empty is removed. Indices after it move up by one, and an index equal
                // to pos becomes -1. For example, removing lights at 1 turns plugs from 2 into 1.
                // itemActivities is only reset, since the activities row is always at 0.
                if (adapter.size() == 0) {
                    aoaAdapter.removeItems(pos, 1);
                    if (itemThermostats > pos) {
                        itemThermostats--;
                    }
                    else if (itemThermostats == pos) {
                        itemThermostats = -1;
                    }
                    if (itemCovering > pos) {
                        itemCovering--;
                    }
                    else if (itemCovering == pos) {
                        itemCovering = -1;
                    }
                    if (itemLights > pos) {
                        itemLights--;
                    }
                    else if (itemLights == pos) {
                        itemLights = -1;
                    }
                    if (itemPlugs > pos) {
                        itemPlugs--;
                    }
                    else if (itemPlugs == pos) {
                        itemPlugs = -1;
                    }
                    if (itemActivities == pos) {
                        itemActivities = -1;
                    }
                }
                // The shortcut named after the item is disabled for every removed item, even when
                // its row remains.
                ApplicationManager.getInstance(Harmony.getInstance()).disableShortcut(ha.getName());
            }

        }
    }

    /**
     * Pass false before the fragment resumes to skip one update request in onResume.
     */
    public void setNeedToRefresh(final boolean isNeedToRefresh) {
        this.isNeedToRefresh = isNeedToRefresh;
    }

    private void addItemToAdapter(final ArrayObjectAdapter gridRowAdapter, final AbstractEndpoint item) {
        AbstractEndpoint ha;
        boolean isFound = false;

        // A match by id, ignoring case, is replaced in place, so the card keeps its position and
        // is rebound with the new data.
        for (int i = 0; i < gridRowAdapter.size(); i++) {
            ha = (AbstractEndpoint) gridRowAdapter.get(i);
            if (item.getId().equalsIgnoreCase(ha.getId())) {
                isFound = true;
                gridRowAdapter.replace(i, item);
                break;
            }
        }
        if (!isFound) {
            // New group items go to the front of the row. Other new items are appended.
            if (item.getId().startsWith("all-") && item.getId().endsWith("-group")) {
                gridRowAdapter.add(0, item);
            } else {
                gridRowAdapter.add(item);
            }
        }
    }

    private void removeItemFromAdapter(final ArrayObjectAdapter gridRowAdapter, final AbstractEndpoint item) {
        AbstractEndpoint ha;

        // Only the first item matching both name and id is removed.
        for (int j = 0; j < gridRowAdapter.size(); j++) {
            ha = (AbstractEndpoint) gridRowAdapter.get(j);
            if (item.getName().equalsIgnoreCase(ha.getName()) && item.getId().equalsIgnoreCase(ha.getId())) {
                gridRowAdapter.removeItems(j, 1);
                break;
            }
        }
    }

    public int getHasSize() {
        // The total number of stored activities and endpoints. A null list counts as 0.
        return ((mHarmonyActivities == null) ? 0 : mHarmonyActivities.size()) + ((endpoints == null) ? 0 : endpoints.size());
    }

    /**
     * Listener for the selection from a settings item.
     *
     */
    public interface OnSettingsItemSelectedListener {

        /**
         * The content-bar entry calls this with false.
         */
        void onSelectActivities(boolean isSaveState);

        void onRefreshActivities();

        /**
         * The sign-out entry calls this with false.
         */
        void onSignOut(boolean isLoginActivity);

        void onActionMenu();

        /**
         * @param position help page to open, one of HelpScreenFragmentDialog's SELECT_ values.
         */
        void onHelpClick(final int position);

        /**
         * Navigates user to about view.
         */
        void onAbout();
    }

    /**
     * Rows render with the standard list-row presenter. Binding a row also restores the saved item
     * selection inside it.
     */
    public final class CustomListRowPresenter extends ListRowPresenter {
        /**
         * Set on each initialization and not read anywhere else in this class.
         */
        ListRowPresenter.ViewHolder holder;

        @Override
        protected void initializeRowViewHolder(RowPresenter.ViewHolder holder) {
            super.initializeRowViewHolder(holder);
            // Only the most recently initialized view holder is kept. Selection in
            // onBindRowViewHolder is applied to the holder being bound, not to this one.
            this.holder = (ListRowPresenter.ViewHolder) holder;
        }

        @Override
        protected void onBindRowViewHolder(RowPresenter.ViewHolder holder, Object item) {
            // After the normal binding, the row's cards are scanned for the saved selection id.
            // The first match, ignoring case, becomes the selected position in that row's grid.
            super.onBindRowViewHolder(holder, item);

            ListRow row = null;
            if (ListRow.class.isInstance(item)) {
                row = (ListRow)item;
            }
            if (row != null && row.getAdapter() != null) {
                String id;
                for (int i = 0; i < row.getAdapter().size(); i++) {
                    if (HarmonyActivity.class.isInstance(row.getAdapter().get(i))) {
                        id = ((HarmonyActivity) row.getAdapter().get(i)).getId();
                    } else if (Endpoint.class.isInstance(row.getAdapter().get(i))) {
                        id = ((Endpoint) row.getAdapter().get(i)).getId();
                    } else {
                        // Any card that is neither an activity nor an endpoint is cast to
                        // SettingsItem, and its title is compared as the id.
                        id = ((SettingsItem) row.getAdapter().get(i)).getTitle();
                    }

                    if (id.equalsIgnoreCase(mPrefs.getSelectedIndex())) {
                        ((ListRowPresenter.ViewHolder) holder).getGridView().setSelectedPosition(i);
                        return;
                    }
                }
            }
        }
    }

}
