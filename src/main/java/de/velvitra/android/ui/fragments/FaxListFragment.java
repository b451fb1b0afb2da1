package de.velvitra.android.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import de.velvitra.android.R;
import de.velvitra.android.session.SessionManager;
import de.velvitra.android.session.model.Models;
import de.velvitra.android.session.model.ObjectListModel;
import de.velvitra.android.session.model.Subscriptions;
import de.velvitra.android.ui.activities.FaxListActivity;
import de.velvitra.android.ui.adapters.ObjectListAdapter;
import de.velvitra.android.ui.misc.ScrollSpy;
import de.velvitra.android.ui.misc.SessionHelper;

import java.util.UUID;

/**
 * Basic list module to display faxes in a fragment.
 */
@SuppressWarnings("WeakerAccess")
public class FaxListFragment extends Fragment
	implements
	ScrollSpy.Listener,
	SearchView.OnQueryTextListener,
	MenuItemCompat.OnActionExpandListener {
	
	//region Views
	
	@BindView(R.id.listViewSwipe)
	SwipeRefreshLayout listViewSwipe;
	@BindView(R.id.listView)
	RecyclerView listView;
	
	@BindView(R.id.emptyViewSwipe)
	SwipeRefreshLayout emptyViewSwipe;
	@BindView(R.id.emptyView)
	TextView emptyView;
	
	//endregion
	
	//region Variables

	private static final String TAG = FaxListFragment.class.getName();
	/**
	 * This is non-null only between onAttach and onDetach, so click forwarding checks it first.
	 */
	private FaxListActivity activity;
	private ObjectListAdapter adapter;
	
	private ObjectListModel model;
	private final Subscriptions subscriptions = new Subscriptions();
	private ScrollSpy scrollSpy;
	
	//endregion
	
	/**
	 * Default constructor that instantiates this fragment for the host activity.
	 */
	public FaxListFragment() {}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		// The host must be a FaxListActivity, otherwise the cast throws.
		this.activity = (FaxListActivity)context;
	}

	//region Initialization
	
	/**
	 * Set up the adapter, the scroll spy and the list model, and enable the options menu.
	 *
	 * @param savedInstanceState Used to restore the fragment state if needed
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When a restart is needed, nothing is set up and adapter, scrollSpy and model stay null.
		// The later lifecycle methods check the same flag before using them.
		if(SessionHelper.needsRestart())
			return;
		setHasOptionsMenu(true);
		
		//setup adapter
		this.adapter = new ObjectListAdapter(getActivity());
		this.adapter.setItemClickListener(uuid -> onListItemClick(uuid));
		
		//setup scroll spy
		this.scrollSpy = new ScrollSpy();
		this.scrollSpy.setListener(this);
		
		//fetch list model
		Models models = SessionManager.getAuthenticatedSession().getModels();
		this.model = models.getObjectList();
		// The list is limited to objects of type "fax".
		this.model.setTypeFilter("fax");
		
		subscriptions.add(models.getUser(), user -> {
			// The user's tagAll is applied only when no tag filter is set yet, so a filter chosen
			// earlier survives later user updates.
			if(!this.model.hasTagFilter())
				this.model.setTagFilter(user.tagAll);
			this.adapter.setUser(user);
		});
		
		//register listener
		subscriptions.add(this.model, data -> {
			// Each new data set restarts end-of-list detection, so the next chunk can be requested
			// again.
			this.scrollSpy.reset();
			// Both spinners are stopped, because a refresh may have started from either swipe
			// layout.
			this.listViewSwipe.setRefreshing(false);
			this.emptyViewSwipe.setRefreshing(false);
			this.adapter.setData(data);
			// The footer stays visible until the model is complete and a tag filter is set.
			this.setComplete(this.model.isComplete() && this.model.hasTagFilter());
		});
	}
	
	//endregion
	
	//region View Composition
	
	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_fax_list, container, false);
	}
	
	@Override
	public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Binding is skipped as well, so every view field stays null in this case.
		if(SessionHelper.needsRestart())
			return;
		//bind views
		ButterKnife.bind(this, view);
		//setup views
		this.listViewSwipe.setOnRefreshListener(this::refresh);
		this.emptyViewSwipe.setOnRefreshListener(this::refresh);
		// The empty view stays hidden until the adapter reports zero items.
		this.emptyViewSwipe.setVisibility(View.GONE);
		
		//configure linear layout
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
		// The scroll spy and the list must share this layout manager instance to read the list's
		// scroll position.
		this.scrollSpy.setLayoutManager(layoutManager);
		//setup sticky list headers, refreshed whenever the data changes
		StickyRecyclerHeadersDecoration headersDecoration = new StickyRecyclerHeadersDecoration(this.adapter);
		// The decoration caches header views, so they must be rebuilt whenever the whole data set
		// changes.
		this.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				headersDecoration.invalidateHeaders();
			}
		});
		
		//setup list view
		this.listView.setLayoutManager(layoutManager);
		this.listView.setAdapter(adapter);
		this.listView.addOnScrollListener(this.scrollSpy);
		this.listView.addItemDecoration(headersDecoration);
		
		//register observer for empty view
		this.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				updateEmptyView();
			}
			
			@Override
			public void onItemRangeRemoved(int positionStart, int itemCount) {
				updateEmptyView();
			}
		});
		// The loading footer is shown until the first data arrives.
		setComplete(false);
	}

	/**
	 * Updates the empty view visibility depending on the adapter item count.
	 */
	private void updateEmptyView() {
		boolean isEmpty = adapter.getItemCount() == 0;
		emptyViewSwipe.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
		listViewSwipe.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
	}

	/**
	 * Start the model subscriptions while the fragment is visible.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Model updates are only delivered between onResume and onPause.
		if(!SessionHelper.needsRestart())
			subscriptions.start();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(!SessionHelper.needsRestart())
			subscriptions.cancel();
	}
	
	/**
	 * Release the reference to the host activity.
	 */
	@Override
	public void onDetach() {
		activity = null;
		super.onDetach();
	}
	
	//endregion
	
	//region Activity Callbacks
	
	/**
	 * Forwards list item clicks to the host activity
	 *
	 * @param uuid UUID of the clicked fax
	 */
	private void onListItemClick(final UUID uuid) {
		if(this.activity != null)
			this.activity.onObjectClicked(uuid);
	}
	
	@Override
	public void onScrollSpyStateChanged(boolean atEnd) {
		// A new chunk is requested only at the end of the list, while the model is incomplete and
		// no request is running, so fast scrolling does not send duplicate requests.
		if(atEnd && this.model != null && !this.model.isComplete() && !this.model.hasRunningRequest())
			this.model.requestChunk();
	}
	
	//endregion
	
	//region Menu Callbacks
	
	@Override
	public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_fax_list, menu);
		
		//setup search menu item
		final MenuItem searchMenuItem = menu.findItem(R.id.search);
		MenuItemCompat.setOnActionExpandListener(searchMenuItem, this);
		// The search item's action view must be a SearchView.
		final SearchView searchView = (SearchView)searchMenuItem.getActionView();
		searchView.setOnQueryTextListener(this);
		searchView.setQueryHint(this.getString(R.string.search_hint));
	}
	
	/**
	 * Called when a user opened the search menu.
	 *
	 * @param searchMenuItem Menu item that handles the search box
	 * @return Always true
	 */
	@Override
	public boolean onMenuItemActionExpand(final MenuItem searchMenuItem) {
		Log.d(TAG, "Search view was opened");
		return true;
	}
	
	/**
	 * Called when search was closed.
	 *
	 * @param searchMenuItem Menu item that handles the search box
	 * @return Always true
	 */
	@Override
	public boolean onMenuItemActionCollapse(final MenuItem searchMenuItem) {
		// Passing null to setSearch clears the query, and the empty text goes back to the filter
		// message.
		Log.d(TAG, "Search view was closed");
		//unset search query
		if(this.model != null)
			this.model.setSearch(null);
		//update empty state message
		this.emptyView.setText(this.getString(R.string.no_objects_matching_filters));
		//return true to allow collapsing
		return true;
	}
	
	/**
	 * Called when a user submitted a search query.
	 *
	 * @param query Query that the user typed into the search box
	 * @return Always true
	 */
	@Override
	public boolean onQueryTextSubmit(final String query) {
		Log.d(TAG, "Searching for \"" + query + "\" ...");
		if(this.model != null)
			this.model.setSearch(query);
		//update empty state message
		this.emptyView.setText(this.getString(R.string.no_objects_matching_search));
		//return true to prevent further processing
		return true;
	}
	
	//ignore, don't process input while the user types
	@Override
	public boolean onQueryTextChange(String newText) { return false; }
	
	//endregion
	
	//region Listeners/Callbacks
	
	@OnClick(R.id.createButton)
	@SuppressWarnings("unused")
	public void createFax() {
		// This relies on the host activity set in onAttach.
		this.activity.createFax();
	}
	
	public void refresh() {
		// Invalidating the subscriptions triggers a reload. The model listener then stops the
		// spinners.
		this.subscriptions.invalidate();
	}
	
	private void setComplete(boolean complete) {
		// The footer is shown while more data may follow.
		if(!complete)
			this.adapter.showFooter();
		else
			this.adapter.hideFooter();
	}
	
	//endregion
}
