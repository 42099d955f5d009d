/*
 * Shows one family's filters in a RecyclerView, loading them off the main thread through a
 * BackgroundWorker that holds a GalleryBackend. onCreate reads the family, filter and filter type
 * from the arguments and builds per-instance keys. onActivityCreated reuses or creates the backend
 * stored under the worker key. onResume starts the load task, and onTaskResult fills the adapter
 * or shows an error with a retry button. Item clicks reach the host through onFilterClick, and
 * onDestroy clears the adapter and backend cache, cancels the task and removes the backend.
 */
package mobile9.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile9.cronus.R;

import mobile9.adapter.FilterAdapter;
import mobile9.adapter.FilterAdapter$Listener;
import mobile9.backend.GalleryBackend;
import mobile9.backend.model.Filter;
import mobile9.backend.model.MangaFolder;
import mobile9.common.Sort;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.BackgroundWorker$Callbacks;
import mobile9.core.Result;
import mobile9.util.SimpleDividerItemDecoration;

public class FilterFragment extends Fragment implements
    View.OnClickListener,
    FilterAdapter$Listener,
    BackgroundWorker$Callbacks {

  /**
   * Set only when the attached context implements Listener; while it is null, item clicks are
   * ignored.
   */
  private Listener listener;

  private String workerKey = "gallery_backend";
  private BackgroundWorker worker;
  private GalleryBackend backend;
  private String familyId;
  private RecyclerView recyclerView;
  private FilterAdapter adapter;

  private String filtersTaskKey = "gallery_backend.get_filters";
  private Filter filter;
  private String filterType;
  /**
   * Always sent as the load task's filter_type and passed to onFilterSelected, whatever filterType
   * holds.
   */
  private String defaultFilterType = "folders";
  private String linksInfo;
  /**
   * Set before the first load, so later resumes reload only if the adapter is still empty.
   */
  private boolean loaded;
  private View loadingView;
  private ProgressBar loadingIndicator;
  private View errorView;
  private TextView errorLabel;
  private Button retryButton;

  /**
   * The arguments may carry family_id, filter_info (a Filter as JSON), filter_type and links_info;
   * with null args the fragment has no arguments.
   */
  public static FilterFragment newInstance(Bundle args) {
    FilterFragment fragment = new FilterFragment();

    if (args != null) {
      fragment.setArguments(args);
    }

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();

    if (args != null) {
      this.familyId = args.getString("family_id");
      String filterInfo = args.getString("filter_info");

      if (filterInfo != null) {
        // Parsed with the app's shared Gson; filter stays null when filter_info is absent.
        this.filter = App.getGson().fromJson(filterInfo, Filter.class);
      }

      this.filterType = args.getString("filter_type");
      this.linksInfo = args.getString("links_info");
    }

    // filterId stays empty without a filter, so family "manga" with no filter type gives the key
    // "gallery_backend.manga..null", since %s writes null as "null".
    String filterId = "";

    if (this.filter != null) {
      filterId = this.filter.id;
    }

    // Make the keys unique per family, filter and filter type
    workerKey =
        String.format("%s.%s.%s.%s", workerKey, familyId, filterId, filterType);

    filtersTaskKey = String
        .format("%s.%s.%s.%s", filtersTaskKey, familyId, filterId, filterType);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_filter, container, false);

    this.recyclerView = (RecyclerView) view.findViewById(R.id.list);
    this.recyclerView
        .addItemDecoration(new SimpleDividerItemDecoration(getContext()));
    this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

    Bundle args = getArguments();

    // The adapter receives the same argument bundle, with this fragment as its click listener.
    this.adapter = new FilterAdapter(this, args);
    this.recyclerView.setAdapter(this.adapter);

    this.loadingView = view.findViewById(R.id.loading);
    this.loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);
    this.errorView = view.findViewById(R.id.error);
    this.errorLabel = (TextView) view.findViewById(R.id.error_label);
    this.retryButton = (Button) view.findViewById(R.id.retry);

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Created here so worker and backend exist before onResume calls worker.execute.
    this.worker = new BackgroundWorker(getActivity());

    // A backend already stored under this key in the worker is reused; otherwise a new one sorted
    // by Sort.POPULAR is built and stored.
    this.backend = (GalleryBackend) this.worker.get(workerKey);
    if (this.backend == null) {
      this.backend = new GalleryBackend(this.familyId, Sort.POPULAR, this.filter,
          this.filterType);
      this.worker.put(workerKey, this.backend);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    this.retryButton.setOnClickListener(null);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Retry clicks are handled only between onResume and onPause.
    this.retryButton.setOnClickListener(this);

    // An empty adapter still triggers a load on resume, for example after an earlier failure.
    if (!this.loaded || this.adapter.getItemCount() <= 0) {
      this.loaded = true;
      this.loadingIndicator.setVisibility(View.VISIBLE);
      this.loadingView.setVisibility(View.VISIBLE);

      Bundle args = new Bundle();
      args.putString("filter_type", this.defaultFilterType);

      // links_info is forwarded only when it is non-empty.
      if (this.linksInfo != null && !this.linksInfo.isEmpty()) {
        args.putString("links_info", this.linksInfo);
      }

      this.worker.execute(this.filtersTaskKey, args, this);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof FilterFragment.Listener) {
      this.listener = (FilterFragment.Listener) context;
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    this.listener = null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    if (this.adapter != null) {
      // Drops the items and the adapter's reference back to this fragment.
      adapter.items.clear();
      adapter.listener = null;
    }

    if (this.backend != null) {
      this.backend.clearCache();
    }

    if (this.worker != null) {
      // Cancels any pending load and removes the stored backend, so a later fragment with the same
      // key builds a new one.
      this.worker.cancel(this.filtersTaskKey);
      this.worker.remove(this.workerKey);
    }
  }

  @Override
  public final Result runTask(String taskKey, Bundle args) {

    Result result = null;

    // onTaskResult fills the adapter on the main thread. The array type depends on the family:
    // MangaFolder[] for "manga", Filter[] otherwise. Other task keys return null.
    if (taskKey.equals(this.filtersTaskKey)) {
      // args is the bundle built in onResume or onClick.
      result = this.backend.loadCategory(args);
    }

    return result;
  }

  @Override
  public final void onTaskResult(String taskKey, Result result) {
    if (taskKey.equals(this.filtersTaskKey)) {
      this.loadingIndicator.setVisibility(View.GONE);

      // On success the loading view is hidden and the list shown; on failure the list becomes
      // invisible and the error message appears beside the retry button.
      if (result.isSuccess()) {
        // familyId has to be non-null here; "manga" results are cast to MangaFolder[], any other
        // family's to Filter[].
        if (this.familyId.equals("manga")) {
          this.adapter.setFilters((MangaFolder[]) result.data);
        } else {
          this.adapter.setFilters((Filter[]) result.data);
        }
        this.loadingView.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.VISIBLE);
      } else {
        this.recyclerView.setVisibility(View.INVISIBLE);
        this.errorLabel.setText(result.getErrorMessage());
        this.errorView.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onClick(View v) {
    final int id = v.getId();

    // Retry hides the error view and repeats the onResume load with the same arguments.
    if (id == R.id.retry) {
      this.errorView.setVisibility(View.GONE);
      this.loadingIndicator.setVisibility(View.VISIBLE);
      this.loadingView.setVisibility(View.VISIBLE);

      Bundle args = new Bundle();
      args.putString("filter_type", this.defaultFilterType);

      if (this.linksInfo != null && !this.linksInfo.isEmpty()) {
        args.putString("links_info", this.linksInfo);
      }

      this.worker.execute(this.filtersTaskKey, args, this);
    }
  }

  @Override
  public final void onFilterClick(Filter filter) {
    if (this.listener == null) {
      return;
    }

    // Manga folders go to onMangaFolderSelected; every other filter goes to onFilterSelected.
    if (filter instanceof MangaFolder) {
      this.listener.onMangaFolderSelected((MangaFolder) filter);
    } else {
      Filter category = null;

      // This fragment's own filter is passed as the category only when it was opened with filter
      // type "categories"; otherwise category is null.
      if (this.filter != null && this.filterType != null && this.filterType
          .equals("categories")) {
        category = this.filter;
      }

      this.listener.onFilterSelected(this.familyId, filter, this.defaultFilterType,
          category);
    }
  }

  /**
   * Implemented by the host activity to receive the user's selections.
   */
  public interface Listener {

    void onFilterSelected(String familyId, Filter filter, String filterType,
        Filter category);

    void onMangaFolderSelected(MangaFolder folder);
  }
}
