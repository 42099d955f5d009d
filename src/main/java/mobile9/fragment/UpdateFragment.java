/*
 * Drives the update screen from the shared Update helper. onResume registers for events, then
 * either shows the install button when the apk for updateInfo is already downloaded or starts a
 * download when none is running. Progress and finish callbacks switch the progress bar, message,
 * install and retry buttons. Clicks restart the download or open the apk.
 */
package mobile9.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile9.cronus.R;

import mobile9.backend.model.UpdateResponse;
import mobile9.common.Update;
import mobile9.core.App;

/**
 * Downloads an app update and then offers to install it. Update events are received between
 * onResume and onPause.
 */
public class UpdateFragment extends Fragment implements View.OnClickListener, Update.Listener {
    /**
     * Parsed from the update_info JSON argument; it stays null when arguments or the key are
     * absent, and is passed as is to every Update call.
     */
    private UpdateResponse updateInfo;
    private ProgressBar progressBar;
    private TextView messageView;
    private Button installButton;
    private Button retryButton;

    public static UpdateFragment newInstance(Bundle args) {
        UpdateFragment fragment = new UpdateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        // Set update info
        String value = args.getString("update_info");
        if (value != null) {
            updateInfo = App.getGson().fromJson(value, UpdateResponse.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        messageView = (TextView) view.findViewById(R.id.message);
        installButton = (Button) view.findViewById(R.id.install);
        retryButton = (Button) view.findViewById(R.id.retry);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Update.setListener(this);
        installButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        // Three cases: downloaded shows install, not downloading starts a fresh indeterminate
        // download, and an ongoing download leaves the views and waits for onProgress.
        if (Update.isDownloaded(getContext(), updateInfo)) {
            // If update is downloaded, show install button
            progressBar.setVisibility(View.GONE);
            messageView.setText(R.string.new_version_ready);
            installButton.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
        } else if (!Update.isDownloading()) {
            // If update is not downloaded yet, download the update
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            messageView.setText(R.string.downloading_update);
            installButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
            Update.startDownload(updateInfo);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Update.setListener(null);
        installButton.setOnClickListener(null);
        retryButton.setOnClickListener(null);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.retry:
                Update.startDownload(updateInfo);
                break;
            case R.id.install:
                // A manual install passes false for the last flag, unlike the automatic open after
                // a finished download, which passes force_migrate.
                Update.openDownloadedApk(getContext(), updateInfo, false);
                break;
            default:
        }
    }

    /**
     * Ignored; the views change only through onProgress and onDownloadFinished.
     */
    @Override
    public final void onStateChanged(boolean downloaded, boolean cancelled) {
        // Do nothing
    }

    @Override
    public final void onProgress(int progress, int total, boolean cancelled) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(false);
        progressBar.setMax(total);
        progressBar.setProgress(progress);
        // The percentage is progress over total, rounded, so 512 of 2048 gives 0.25 × 100 = 25.
        messageView.setText(String.format(
            getString(R.string.downloading_update_percent),
            Math.round(progress / (float) total * 100.0)
        ));
        installButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }

    @Override
    public final void onDownloadFinished(boolean downloaded, boolean cancelled) {
        // Success opens the apk at once with force_migrate and keeps install visible for reopening
        // it; failure resets the bar to an empty determinate state and shows retry.
        if (downloaded) {
            // Show install button
            progressBar.setVisibility(View.GONE);
            messageView.setText(R.string.new_version_ready);
            installButton.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);

            // Open apk
            Update.openDownloadedApk(getContext(), updateInfo, updateInfo.force_migrate);
        } else {
            // Show retry button
            progressBar.setProgress(0);
            progressBar.setMax(0);
            progressBar.setIndeterminate(false);
            installButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);
        }
    }
}
