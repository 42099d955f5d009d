/*
 * Shows the tracks of one downloaded audiobook as a numbered list and plays the track the user
 * taps. The file arrives as JSON in the arguments. On each resume, if the list is still empty, a
 * background task finds the file's download row, orders its unzipped paths, builds one item per
 * track plus a trailing spacer, and posts them into the adapter. onTaskResult then swaps the
 * loading view for the list or shows a message. The adapter is the audio player's listener only
 * between onResume and onPause.
 */
package mobile9.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile9.cronus.R;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import mobile9.activity.MainActivity;
import mobile9.adapter.AudiobookAdapter;
import mobile9.adapter.AudiobookAdapter$Listener;
import mobile9.adapter.model.AudiobookItem;
import mobile9.adapter.model.Spacer;
import mobile9.backend.model.File;
import mobile9.common.AudioPlayer;
import mobile9.common.FileManager;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.BackgroundWorker$Callbacks;
import mobile9.core.Result;
import mobile9.database.DownloadTable;
import mobile9.util.Utils;

public class AudiobookFragment extends Fragment implements AudiobookAdapter$Listener, BackgroundWorker$Callbacks {

    private AudiobookAdapter adapter;
    private BackgroundWorker backgroundWorker;
    private View loadingView;
    private ProgressBar loadingIndicator;
    private TextView errorLabel;
    /**
     * The audiobook parsed from the "file_info" argument; it stays null when that argument is
     * absent, and onResume and runTask both read its name and file id.
     */
    private File file;

    /**
     * Expects the file under the "file_info" key, as JSON that Gson can map to File.
     */
    public static AudiobookFragment newInstance(Bundle arguments) {
        AudiobookFragment fragment = new AudiobookFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Parsing arguments.
        Bundle arguments = getArguments();
        if (arguments != null) {
            String fileInfo = arguments.getString("file_info");
            if (fileInfo != null) {
                file = App.getGson().fromJson(fileInfo, File.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_audiobook, container, false);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new AudiobookAdapter(this);
        recyclerView.setAdapter(adapter);

        loadingView = rootView.findViewById(R.id.loading);
        loadingIndicator = (ProgressBar) rootView.findViewById(R.id.loading_indicator);
        errorLabel = (TextView) rootView.findViewById(R.id.error_label);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backgroundWorker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter gets player events only while the screen is resumed; onPause clears the
        // listener again.
        AudioPlayer.setListener(adapter);

        MainActivity activity = (MainActivity) getActivity();
        Toolbar toolbar = activity.toolbar;
        toolbar.setTitle(file.name);
        toolbar.setVisibility(View.VISIBLE);
        activity.tabLayout.setVisibility(View.GONE);
        activity.appBarLayout.setVisibility(View.VISIBLE);

        //Info of this screen to be sent to Analytics.
        LinkedHashMap<String, String> info = new LinkedHashMap<>();
        info.put("file_id", file.getFileId());

        //Logs a screen hit to Analytics.
        Analytics.trackScreen(getClass().getSimpleName(), info);

        // An empty adapter means nothing has been loaded yet, so returning to this screen with
        // tracks already shown does not query the table again.
        if (adapter.getItemCount() == 0) {
            errorLabel.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.VISIBLE);
            // The task name is the key that runTask and onTaskResult match on, and the one
            // onDestroy cancels.
            backgroundWorker.execute("audiobook_fragment.populate", null, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AudioPlayer.setListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //Release the adapter's items and listener.
        if (adapter != null) {
            // Clearing the items and the listener leaves the adapter with no tracks and no
            // reference back to this fragment after it is destroyed.
            adapter.items.clear();
            adapter.listener = null;
        }

        if (backgroundWorker != null) {
            backgroundWorker.cancel("audiobook_fragment.populate");
        }
    }

    @Override
    public Result runTask(String taskName, Bundle params) {
        Result result = null;
        if (taskName.equals("audiobook_fragment.populate")) {
            String fileId = file.getFileId();
            // Takes the first download row whose file_id matches; with no row the task reports
            // Error.CUSTOM, which onTaskResult shows as a corrupt-file message.
            DownloadTable fileInfo = Select.from(DownloadTable.class).where(Condition.prop("file_id").eq(fileId)).first();
            if (fileInfo != null) {
                List<String> files = FileManager.getUnzippedFilePaths(file, fileInfo.getUnzippedFiles());
                // Runs of digits compare by their value, so "2.mp3" sorts before "10.mp3". Track
                // numbers follow this order.
                Collections.sort(files, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        // The lookarounds split between a digit and a non-digit without consuming
                        // characters, so "Part12.mp3" becomes "Part", "12", ".mp", "3".
                        String[] l = lhs.split("(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)");
                        String[] r = rhs.split("(?<=\\d)(?=\\D)|(?<=\\D)(?=\\d)");
                        for (int i = 0; i < l.length && i < r.length; i++) {
                            // Pieces that are both digit runs compare as BigInteger values, so
                            // very long numbers cannot overflow; any other pair compares as plain
                            // strings.
                            int c = l[i].matches("\\d+") && r[i].matches("\\d+")
                                ? new BigInteger(l[i]).compareTo(new BigInteger(r[i])) : l[i].compareTo(r[i]);
                            if (c != 0) {
                                return c;
                            }
                        }
                        // When all shared pieces tie, the name with fewer pieces sorts first; with
                        // equal counts the whole names decide, so "01.mp3" and "1.mp3", equal by
                        // value, still get a fixed order with "01.mp3" first.
                        return l.length != r.length ? l.length - r.length : lhs.compareTo(rhs);
                    }
                });
                //Tracks are numbered from 1.
                int index = 1;
                final List<Object> items = new ArrayList<>();
                for (String path : files) {
                    // Each file's duration in seconds is read here, in the task, once per track.
                    int duration = Utils.getVideoDurationSeconds(path);
                    items.add(new AudiobookItem(path, duration, index));
                    index++;
                }
                // The spacer is always last and is not counted, because the result data is
                // files.size(), not items.size().
                items.add(new Spacer());
                // Items are built off the main thread. The adapter takes them, and is told of the
                // change, on the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.items.addAll(items);
                        adapter.notifyDataSetChanged();
                    }
                });
                result = new Result(null, files.size());
            } else {
                result = new Result(mobile9.core.Error.CUSTOM);
            }
        }
        return result;
    }

    @Override
    public void onTaskResult(String taskName, Result result) {
        if (taskName.equals("audiobook_fragment.populate")) {
            if (result.isSuccess()) {
                loadingIndicator.setVisibility(View.GONE);
                // The data holds the track count; zero means the download row exists but yields no
                // paths, so the label is shown while the loading area stays visible.
                if ((int) result.data == 0) {
                    String msg = String.format(getString(R.string.no_family_in_file), getString(R.string.family_audiobooks).toLowerCase());
                    errorLabel.setText(msg);
                    errorLabel.setVisibility(View.VISIBLE);
                } else {
                    loadingView.setVisibility(View.GONE);
                }
            } else {
                // The only failure runTask builds is a missing download row, and it is reported as
                // a corrupt file.
                loadingIndicator.setVisibility(View.GONE);
                String msg = String.format(getString(R.string.cannot_get_app_file_corrupt),
                    getString(R.string.family_audiobooks).toLowerCase());
                errorLabel.setText(msg);
                errorLabel.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onAudiobookSelected(String path) {
        // Plays the tapped track from its local path.
        AudioPlayer.playUrl(path);
    }
}
