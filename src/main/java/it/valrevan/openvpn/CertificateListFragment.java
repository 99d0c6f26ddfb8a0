/*
 * Edits a list of certificates taken from the hosting EditCertificatesActivity, using a selectable
 * RecyclerView adapter. Rows can be removed by swiping or by multi-selecting and choosing delete
 * in the action mode. Tapping a row opens its details in a dialog. An add button, either floating
 * or plain depending on a preference, starts an import in the activity. Parsed imports arrive
 * through onCertificatesLoaded and replace the adapter's items. hasCertificates() validates the
 * list and shows the error view when it is empty.
 */
package it.valrevan.openvpn;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import it.valrevan.common.dialog.MessageDialog;
import it.valrevan.common.swipe.SelectableAdapter;

import java.util.ArrayList;

/**
 * Editable list of certificates, either the CA or the extra certificates depending on
 * setShowCaCerts, which must be called before the view is created.
 */
public class CertificateListFragment extends Fragment implements EditCertificatesActivity.CertificateListener {

	private CoordinatorLayout coordinatorLayout;
	private RecyclerView recyclerView;
	private CertificateAdapter adapter;
	private TextView errorView;
	private Button addButton;
	private FloatingActionButton addFloatingButton;
	/**
	 * Assigned in onCreateView after the add button's listener is set; that listener reads it only
	 * on a click, by which time it is set.
	 */
	private EditCertificatesActivity activity;
	private boolean showCaCerts;
	/**
	 * Null until onCreateView, so onCertificatesReset does nothing before the view exists.
	 */
	private Handler handler;

	private void showCertificateDetails(CertUtils.CertEntry certificate) {
		String certDetails = CertUtils.getDetails(certificate.pem);
		MessageDialog.newDetailsInstance(
			getString(R.string.certificate),
			certDetails
		).show(getFragmentManager(), "MDF");
	}

	/**
	 * Only one of the two buttons is bound in onCreateView, and the other stays null; this helper
	 * and hideAddButton act on whichever is bound.
	 */
	private void showAddButton() {
		if (addFloatingButton != null)
			addFloatingButton.show();
		else if (addButton != null)
			addButton.setVisibility(View.VISIBLE);
	}

	private void hideAddButton() {
		if (addFloatingButton != null)
			addFloatingButton.hide();
		else if (addButton != null)
			addButton.setVisibility(View.GONE);
	}

	private void setupRecyclerView() {
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity()) {
			@Override
			public void onItemsRemoved(RecyclerView view, int positionStart, int itemCount) {
				super.onItemsRemoved(view, positionStart, itemCount);
				if (findFirstVisibleItemPosition() == 0)
					showAddButton();
			}
		};
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL));
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// While rows are selected the action mode keeps the button hidden, and scrolling
				// must not bring it back.
				if (adapter.isSelectionMode()) return;
				// The threshold of 2 pixels in either direction ignores tiny scrolls. For example,
				// dy = 5 (content moving up) hides the button, dy = -5 shows it, and dy = 1 leaves
				// it as it is.
				if (dy > 2)
					hideAddButton();
				else if (dy < -2)
					showAddButton();
			}
		});
		adapter.setOnItemClickListener((item, position) -> {
			showCertificateDetails(item);
		});
		adapter.setupSwipeToDelete(recyclerView);
		adapter.setupWith(recyclerView, new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				mode.getMenuInflater().inflate(R.menu.edit_certificate_list_action, menu);
				hideAddButton();
				return true;
			}
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// False means the menu was not changed.
				return false;
			}
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				boolean result = false;
				// Only the delete item is handled; any other item returns false.
				switch (item.getItemId()) {
					case R.id.delete:
						adapter.deleteSelected();
						// Finishing the mode runs onDestroyActionMode, which shows the add button
						// again.
						mode.finish();
						result = true;
						break;
				}
				return result;
			}
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				showAddButton();
			}
		});
	}

	public ArrayList<CertUtils.CertEntry> getCertificates() {
		return adapter.getItems();
	}

	@Override
	public void onCertificatesLoaded(CertUtils.CertParseResult result) {
		// An empty result leaves the error view as it was; hasCertificates() is what makes it
		// visible.
		adapter.setItems(result.certs);
		if (!adapter.isEmpty())
			errorView.setVisibility(View.GONE);
	}

	public void setShowCaCerts(boolean showCaCerts) {
		this.showCaCerts = showCaCerts;
	}

	@Override
	public void onCertificatesReset() {
		if (handler != null)
			handler.postDelayed(() -> coordinatorLayout.requestLayout(), 200);
	}

	public boolean hasCertificates() {
		boolean valid = false;
		if (adapter.isEmpty())
			errorView.setVisibility(View.VISIBLE);
		else
			valid = true;
		return valid;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setRetainInstance(true);
		View v = inflater.inflate(R.layout.edit_certificate_list, container, false);
		coordinatorLayout = (CoordinatorLayout) v.findViewById(R.id.coordinator_layout);
		errorView = (TextView) v.findViewById(R.id.error);
		recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
		// The preference decides which add button is bound; only that one is made visible and
		// given the click listener.
		if (AppPrefs.isFloatingButtonsHidden(getActivity(), false)) {
			addButton = (Button) v.findViewById(R.id.add_button);
			addButton.setVisibility(View.VISIBLE);
			addButton.setOnClickListener(v1 -> activity.startImport(getString(R.string.import_certificate), false));
		} else {
			addFloatingButton = (FloatingActionButton) v.findViewById(R.id.add_floating_button);
			addFloatingButton.setVisibility(View.VISIBLE);
			addFloatingButton.setOnClickListener(v1 -> activity.startImport(getString(R.string.import_certificate), false));
		}
		// The adapter must exist before setupRecyclerView, which attaches it and registers its
		// listeners.
		adapter = new CertificateAdapter();
		setupRecyclerView();
		activity = (EditCertificatesActivity) getActivity();
		handler = new Handler(Looper.getMainLooper());
		// The initial items come from the activity: the CA list or the extra list, depending on
		// showCaCerts.
		if (showCaCerts)
			adapter.setItems(activity.getCaCertificates());
		else
			adapter.setItems(activity.getExtraCertificates());
		return v;
	}

	private class CertificateAdapter extends SelectableAdapter<CertUtils.CertEntry> {

		@Override
		public SelectableViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
			return inflateViewHolder(parent, viewType);
		}

		/**
		 * Both creation paths return the same holder type, so rows look alike however the base
		 * adapter asks for them.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return inflateViewHolder(parent, viewType);
		}

		public CertificateViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.edit_certificate_list_item, parent, false);
			return new CertificateAdapter.CertificateViewHolder(v);
		}

		class CertificateViewHolder extends SelectableAdapter<CertUtils.CertEntry>.SelectableViewHolder {

			private TextView titleView;

			CertificateViewHolder(View itemView) {
				super(itemView);
				titleView = (TextView) itemView.findViewById(R.id.text);
			}

			@Override
			public void onBindItem() {
				// The row shows only the certificate's name; the full details appear on tap.
				titleView.setText(getItem().name);
			}

		}

	}

}
