/*
 * Shows one topic tag as a grid. On resume it asks a background worker to run a keyed task that
 * calls TopicBackend.loadTopic. It then turns the response into adapter rows: suggestion buttons,
 * the topic block, collections, related-family buttons and a final spacer. onTaskResult then
 * switches between the loading, list and error views. The backend and adapter are stored in the
 * worker under keys built in onCreate, so onCreate must run before onActivityCreated looks them
 * up. Row taps arrive through the adapter listener and are forwarded to the attached activity's
 * TopicFragment$Listener, which is null while detached.
 */
package mobile9.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile9.cronus.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import mobile9.activity.MainActivity;
import mobile9.adapter.TopicAdapter;
import mobile9.adapter.TopicAdapter$Listener;
import mobile9.adapter.layout.TopicSpanSizeLookup;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.HeaderItem;
import mobile9.adapter.model.OverflowMoreCard;
import mobile9.adapter.model.OverflowScrollItem;
import mobile9.adapter.model.Spacer;
import mobile9.adapter.model.TopicBlank;
import mobile9.backend.TopicBackend;
import mobile9.backend.model.FamilyTopic;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GallerySuggestion;
import mobile9.backend.model.MangaFolder;
import mobile9.backend.model.TagResult;
import mobile9.backend.model.Topic;
import mobile9.backend.model.TopicResponse;
import mobile9.common.AudioPlayer;
import mobile9.common.ScreenSize;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.BackgroundWorker$Callbacks;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.util.ResourcesUtil;

/**
 * Serves as the click handler for retry, the adapter listener for row taps and audio playback, and
 * the worker callback for the topic load task.
 */
public class TopicFragment extends SearchableFragment implements View.OnClickListener,
        TopicAdapter$Listener, BackgroundWorker$Callbacks {
    /**
     * Set in onAttach only when the context implements the interface, so every forwarding method
     * checks it for null before calling.
     */
    private TopicFragment$Listener listener;
    private BackgroundWorker worker;
    private TopicBackend backend;
    /**
     * Tag and link parsed from the topic_info JSON argument; the tag feeds the storage keys,
     * toolbar title, analytics, search query and load arguments.
     */
    private TagResult topicInfo;
    @Nullable private String topicFamilyId;
    @Nullable private String topicSectionId;
    /**
     * 1 when a non-empty section id was given, 2 for a non-empty family id, otherwise 0; the
     * section wins when both are present.
     */
    private int sourceType;
    /**
     * Prefixes for the worker storage keys; onCreate appends tag, family, section and source type
     * to each.
     */
    private String backendKey = "topic_backend";
    private String adapterKey = "topic_adapter";

    private TopicAdapter adapter;
    private RecyclerView list;
    private View loadingView;
    private ProgressBar loadingIndicator;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;

    /**
     * The bundle supplies topic_info JSON, family_id and section_id, and the same bundle is later
     * handed to TopicAdapter.
     */
    public static TopicFragment newInstance(Bundle args) {
        TopicFragment fragment = new TopicFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Set topic info
            String value = args.getString("topic_info");
            if (value != null) {
                topicInfo = App.getGson().fromJson(value, TagResult.class);
            }

            // Set topic location
            topicFamilyId = args.getString("family_id");
            topicSectionId = args.getString("section_id");

            // Source type: 1 for a section, 2 for a family
            if (topicSectionId != null && !topicSectionId.isEmpty()) {
                sourceType = 1;
                sectionId = topicSectionId;
            } else if (topicFamilyId != null && !topicFamilyId.isEmpty()) {
                sourceType = 2;
                familyId = topicFamilyId;
            }
        }

        // Each key combines every value that selects the content, so different topics or locations
        // get separate stored objects. String.format writes null as the text null: tag cats, no
        // family, section wallpapers and type 1 give topic_backend.cats.null.wallpapers.1.
        backendKey = String.format("%s.%s.%s.%s.%s", backendKey, topicInfo.tag, topicFamilyId, topicSectionId, sourceType);
        adapterKey = String.format("%s.%s.%s.%s.%s", adapterKey, topicInfo.tag, topicFamilyId, topicSectionId, sourceType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic, container, false);

        // Setup list
        list = (RecyclerView) view.findViewById(R.id.list);

        Resources res = getResources();
        Configuration config = res.getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Set padding to center column to the screen
            int padding = (ScreenSize.getWidth() - res.getDimensionPixelSize(R.dimen.screen_width)) / 2;
            // Example: a 1920 px screen width with a 1080 px screen_width dimension gives 420, and
            // a 16 px list_padding makes it 436 px on each side.
            padding += res.getDimensionPixelSize(R.dimen.list_padding);
            list.setPadding(padding, 0, padding, 0);
        }

        // Setup loading view
        loadingView = view.findViewById(R.id.loading);
        loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);

        // Setup error view
        errorView = view.findViewById(R.id.error);
        errorLabel = (TextView) view.findViewById(R.id.error_label);
        retryButton = (Button) view.findViewById(R.id.retry);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Initialize background worker
        worker = new BackgroundWorker(getActivity());

        // Retrieve backend or create a new one if doesn't exist
        backend = (TopicBackend) worker.get(backendKey);
        if (backend == null) {
            backend = new TopicBackend(topicFamilyId, topicSectionId, sourceType);
            worker.put(backendKey, backend);
        }

        // Retrieve adapter or create a new one if doesn't exist
        adapter = (TopicAdapter) worker.get(adapterKey);
        if (adapter == null) {
            // The adapter gets this fragment as its listener plus the original arguments; runTask
            // later reads its items, familyFilter, topicInfo and context.
            adapter = new TopicAdapter(getContext(), this, getArguments());
            worker.put(adapterKey, adapter);
        }

        // Initialize list
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), FileCardItem.ITEMS_PER_ROW);
        layoutManager.setSpanSizeLookup(new
                TopicSpanSizeLookup(adapter));
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TopicFragment$Listener) {
            listener = (TopicFragment$Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clear initial query for query fragment
        initialQuery = null;

        // Clear listener for error view button;
        retryButton.setOnClickListener(null);

        // Clear audio listener
        AudioPlayer.setListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set initial query for query fragment to this topic tag
        initialQuery = topicInfo.tag;

        // If error view present, set listener
        retryButton.setOnClickListener(this);

        // Set listener for audio files if the topic is ringtones or notifications
        if ((topicSectionId != null && topicSectionId.equals("ringtones")) ||
                (topicFamilyId != null && (topicFamilyId.equals("ringtones") || topicFamilyId.equals("notifications")))) {
            // Audio events reach the adapter only for the ringtones section or the ringtones and
            // notifications families; onPause always clears the listener again.
            AudioPlayer.setListener(adapter);
        }

        // Update action bar
        MainActivity activity = (MainActivity) getActivity();
        activity.toolbar.setTitle(topicInfo.tag);
        activity.toolbar.setVisibility(View.VISIBLE);
        activity.tabLayout.setVisibility(View.GONE);
        activity.appBarLayout.setVisibility(View.VISIBLE);

        // Track view
        LinkedHashMap<String, String> props = new LinkedHashMap<>();
        // Analytics carries the section id when there is one, else the family id, never both, plus
        // the tag.
        if (topicSectionId != null) {
            props.put("section_id", topicSectionId);
        } else if (topicFamilyId != null) {
            props.put("family_id", topicFamilyId);
        }
        props.put("topic", topicInfo.tag);
        Analytics.trackScreen(getClass().getSimpleName(), props);

        // An empty adapter means nothing has been loaded yet, so the task runs; an adapter that
        // already has rows just shows the list.
        if (adapter.getItemCount() == 0) {
            // Load topic files
            loadItems();
        } else {
            // Show list
            list.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clear list
        if (adapter != null) {
            // Emptying the rows and dropping the adapter's listener stops the adapter from calling
            // back into this fragment.
            adapter.items.clear();
            adapter.listener = null;
        }

        // Cancel cache key if the fragment is destroyed
        if (backend != null) {
            // Cancels any HTTP request under the backend's cache key, then the load task, and
            // drops both stored objects from the worker.
            Http.cancel(backend.cacheKey());
        }

        // Remove callbacks from worker when fragment is destroyed
        if (worker != null) {
            worker.cancel("topic_backend.get_items");
            worker.remove(adapterKey);
            worker.remove(backendKey);
        }
    }

    /**
     * Used for the first load and for retry: hides the error view, shows the spinner and starts
     * the keyed task whose outcome arrives in onTaskResult.
     */
    private void loadItems() {
        // Show loading
        errorView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);

        // Execute task
        Bundle args = new Bundle();
        args.putString("topic", topicInfo.tag);
        String link = topicInfo.link;
        // The tag is always sent, the link only when it is non-empty.
        if (link != null && !link.isEmpty()) {
            args.putString("link", link);
        }
        worker.execute("topic_backend.get_items", args, this);
    }

    @Override
    public final Result runTask(String key, Bundle args) {
        Result result;

        // Only the topic load task is handled here; any other key goes to the superclass.
        if (key.equals("topic_backend.get_items")) {
            result = backend.loadTopic(args);

            // Perform processing if there's no error
            if (result.isSuccess()) {
                TopicResponse item = (TopicResponse) result.data;
                // Row order is fixed: suggestions, topic block, collections, related families,
                // spacer.
                final List<Object> items = new ArrayList<>();

                // Set family filter for adapter
                if (item.topic != null) {
                    // familyFilter must be set before the topic block below, which compares it
                    // against ringtones and notifications.
                    adapter.familyFilter = item.topic.family;
                }

                // Add gallery suggestions
                if (item.suggestions != null && item.suggestions.length > 0) {
                    for (GallerySuggestion suggestion : item.suggestions) {
                        items.add(new ButtonItem(suggestion));
                    }
                }

                // Add topic files
                if (item.topic != null && item.topic.files != null) {
                    if (item.topic.files.length == 0) {
                        // Add topic blank view
                        String message = item.messages.length > 0 ? item.messages[0] : ResourcesUtil.getString(R.string.no_file);
                        items.add(new TopicBlank(message));
                    } else {
                        items.add(new HeaderItem(item.topic));
                        // Audio families get a capped row of file cards followed by an
                        // OverflowMoreCard; any other family gets one OverflowScrollItem holding
                        // the whole topic.
                        if (adapter.familyFilter.equals("ringtones") ||
                                adapter.familyFilter.equals("notifications")) {
                            // A per-row value of 1 is replaced by getMaxItemPerRow. The count is
                            // checked after adding, so 5 files with a cap of 3 add cards 1 to 3,
                            // and a cap of 0 or less still adds one card.
                            int maxItemPerRow = FileCardItem.getSectionItemPerRow(adapter.familyFilter);
                            if (maxItemPerRow == 1) {
                                maxItemPerRow = FileCardItem.getMaxItemPerRow();
                            }
                            int itemCount = 0;
                            for (File file : item.topic.files) {
                                items.add(new FileCardItem(file));
                                itemCount++;
                                if (itemCount >= maxItemPerRow) {
                                    break;
                                }
                            }
                            items.add(new OverflowMoreCard(item.topic));
                        } else {
                            items.add(new OverflowScrollItem(adapter.context, item.topic));
                        }
                    }
                }

                // Add topic collections
                if (item.collections != null && item.collections.length > 0) {
                    for (GalleryCollection collection : item.collections) {
                        items.add(new HeaderItem(collection));
                        String family = collection.family;
                        // Each collection is laid out by its own family field, with the same card
                        // cap and more-card rule as the topic block.
                        if (family.equals("ringtones") || family.equals("notifications")) {
                            int maxItemPerRow = FileCardItem.getSectionItemPerRow(adapter.familyFilter);
                            if (maxItemPerRow == 1) {
                                maxItemPerRow = FileCardItem.getMaxItemPerRow();
                            }
                            int itemCount = 0;
                            for (File file : collection.files) {
                                items.add(new FileCardItem(file));
                                itemCount++;
                                if (itemCount >= maxItemPerRow) {
                                    break;
                                }
                            }
                            items.add(new OverflowMoreCard(collection));
                        } else {
                            items.add(new OverflowScrollItem(adapter.context, collection));
                        }
                    }
                }

                // Add related topics
                if (item.families != null && item.families.length > 0) {
                    // The heading is topic_in_other_gallery formatted with the adapter's topic
                    // tag, followed by one button per related family.
                    items.add(new HeaderItem(String.format(
                        ResourcesUtil.getString(R.string.topic_in_other_gallery), adapter.topicInfo.tag
                    )));
                    for (FamilyTopic family : item.families) {
                        items.add(new ButtonItem(family));
                    }
                }

                // Append spacer at last
                items.add(new Spacer());

                // Flush items to list, on the main thread that reads them
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Appends rather than replaces; loads start only when the adapter is empty
                        // or after a failed load, which adds no rows.
                        adapter.items.addAll(items);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        } else {
            result = super.runTask(key, args);
        }

        // On failure the backend's result comes back unchanged with no rows added, and
        // onTaskResult shows its error.
        return result;
    }

    @Override
    public final void onTaskResult(String key, Result result) {
        // The spinner stops on both outcomes; success hides the loading view and reveals the list,
        // failure fills the error label from the result.
        if (key.equals("topic_backend.get_items")) {
            // Stop loading indicator
            loadingIndicator.setVisibility(View.GONE);

            if (result.isSuccess()) {
                // Hide loading view and show list
                loadingView.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            } else {
                // Show error view
                errorLabel.setText(result.getErrorMessage());
                // CUSTOM errors hide retry, so only the message remains; other errors keep retry,
                // which calls loadItems again.
                if (result.error == mobile9.core.Error.CUSTOM) {
                    retryButton.setVisibility(View.GONE);
                }
                errorView.setVisibility(View.VISIBLE);
            }
        } else {
            super.onTaskResult(key, result);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the retry button registers this listener, in onResume.
        switch (view.getId()) {
            case R.id.retry:
                // Retry loading topic
                loadItems();
                break;
            default:
        }
    }

    @Override
    public final void onSuggestionSelected(@NonNull GallerySuggestion item) {
        if (listener != null) {
            // Manga suggestions become a MangaFolder from manga_id, name and the popular link and
            // go to onMangaFolderSelected; all other families pass through unchanged, and nothing
            // happens while detached.
            if (item.family.equals("manga")) {
                MangaFolder folder = new MangaFolder();
                folder.id = item.manga_id;
                folder.name = item.name;
                folder.link = item.links.popular;
                listener.onMangaFolderSelected(folder);
            } else {
                listener.onSuggestionSelected(item);
            }
        }
    }

    @Override
    public final void onTopicSelected(@NonNull Topic topic) {
        if (listener != null) {
            // Adds this fragment's tag and section id as context for the chosen topic; the section
            // id may be null.
            listener.onTopicSelected(topic, topicInfo.tag, topicSectionId);
        }
    }

    @Override
    public final void onCollectionSelected(@NonNull GalleryCollection collection) {
        if (listener != null) {
            listener.onCollectionSelected(collection);
        }
    }

    @Override
    public final void onFileSelected(@NonNull File file) {
        if (listener != null) {
            listener.onFileSelected(file);
        }
    }

    @Override
    public final void onFilePlay(@NonNull File file) {
        // Playback does not depend on the activity listener, so it works even while detached.
        AudioPlayer.playFile(file);
    }
}
