/*
 * Shows a spinner while the links backend loads on a background worker, then hands control to the
 * host through SplashFragment$Listener. onStart starts the fetch unless one is running, or reports
 * finishing again if an earlier fetch already completed. On success, runTask also prepares the
 * file families, refreshes member and update data and checks whether a data-saving choice is still
 * needed. onTaskResult then either shows a non-cancelable yes/no dialog whose answer is stored
 * before finishing, finishes directly, or shows the error with a retry button that calls loadLinks
 * again.
 */
package mobile9.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile9.cronus.R;

import mobile9.backend.LinksBackend;
import mobile9.backend.MemberBackend;
import mobile9.backend.model.LinksResponse;
import mobile9.common.FileManager;
import mobile9.common.Thumb;
import mobile9.common.Update;
import mobile9.core.Analytics;
import mobile9.core.BackgroundWorker;
import mobile9.core.BackgroundWorker$Callbacks;
import mobile9.core.Result;

public class SplashFragment extends Fragment implements View.OnClickListener, BackgroundWorker$Callbacks {

    /**
     * Set in onAttach only when the host implements the interface, and cleared in onDetach, so
     * every call checks for null.
     */
    SplashFragment$Listener listener;
    private BackgroundWorker worker;
    private ProgressBar progressBar;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;
    /**
     * True from loadLinks until onTaskResult, which stops onStart from starting a second fetch.
     */
    private boolean loading;
    /**
     * Set only on the path that finishes without the dialog; after a dialog choice it stays false.
     */
    private boolean loaded;
    /**
     * Written on the worker thread in runTask and read on the main thread in onTaskResult.
     */
    private boolean needsDataSavingChoice;

    public static SplashFragment newInstance() {
        return new SplashFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so it exists before onStart calls loadLinks.
        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_splash, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.loading_indicator);
        errorView = view.findViewById(R.id.error);
        errorLabel = (TextView) view.findViewById(R.id.error_label);
        retryButton = (Button) view.findViewById(R.id.retry);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SplashFragment$Listener) {
            listener = (SplashFragment$Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A running fetch is left alone; a finished one reports at once; otherwise loading starts.
        if (!loading) {
            if (loaded) {
                if (listener != null) {
                    listener.onSplashFinished();
                }
            } else {
                loadLinks();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The retry button responds only while resumed; onResume attaches the listener again.
        retryButton.setOnClickListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        retryButton.setOnClickListener(this);
        Analytics.trackScreen(getClass().getSimpleName(), null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (worker != null) {
            // Cancels a fetch still pending when the fragment goes away.
            worker.cancel("links_backend.get_items");
        }
    }

    private void loadLinks() {
        // Set before execute, so an onStart in between won't start another fetch.
        loading = true;
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        worker.execute("links_backend.get_items", null, this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.retry) {
            loadLinks();
        }
    }

    @Override
    public final Result runTask(final String action, Bundle args) {
        Result result = null;
        switch (action) {
            case "links_backend.get_items":
                result = LinksBackend.getInstance().getItems(args);
                // The follow-up setup runs on the worker only after a successful fetch;
                // needsDataSavingChoice is set here and read in onTaskResult.
                if (result.isSuccess()) {
                    LinksResponse response = (LinksResponse) result.data;
                    FileManager.prepareFamilies(getContext(), response.family.keySet());
                    MemberBackend.refresh();
                    // -1 from Thumb means no mode is stored yet; the dialog later stores 1 for yes
                    // or 0 for no.
                    needsDataSavingChoice = Thumb.getDataSavingMode() == -1;
                    Update.refreshNotice(getContext());
                }
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public final void onTaskResult(String action, Result result) {
        // Results that arrive while detached are dropped because getString and the dialog need a
        // context; loading is cleared all the same, so the next onStart fetches again.
        loading = false;
        if (getContext() != null) {
            switch (action) {
                case "links_backend.get_items":
                    if (result.isSuccess()) {
                        // The dialog replaces the spinner, and onSplashFinished waits for the
                        // user's answer.
                        if (needsDataSavingChoice) {
                            progressBar.setVisibility(View.GONE);

                            DataSavingChoiceListener choiceClickListener = new DataSavingChoiceListener(this);

                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.enable_data_saving_mode);
                            String message = getString(R.string.data_saving_mode_message_1) + "\n\n" +
                                    getString(R.string.data_saving_mode_message_2);
                            // Not cancelable, so the dialog closes only through a button, and each
                            // button leads to onSplashFinished.
                            builder.setMessage(message)
                                    .setPositiveButton(R.string.yes, choiceClickListener)
                                    .setNegativeButton(R.string.no, choiceClickListener)
                                    .setCancelable(false)
                                    .show();

                        } else {
                            loaded = true;
                            if (listener != null) {
                                listener.onSplashFinished();
                            }
                        }

                    } else {
                        // Failure shows the backend's message next to the retry button.
                        progressBar.setVisibility(View.GONE);
                        errorLabel.setText(result.getErrorMessage());
                        errorView.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button code it receives.
     */
    private static class DataSavingChoiceListener
        implements DialogInterface.OnClickListener
    {
        final SplashFragment fragment;

        DataSavingChoiceListener(SplashFragment paramSplashFragment)
        {
            fragment = paramSplashFragment;
        }

        public void onClick(DialogInterface paramDialogInterface, int paramInt)
        {
            // Tapping yes passes BUTTON_POSITIVE and stores 1; tapping no passes BUTTON_NEGATIVE
            // and stores 0.
            Thumb.setDataSavingMode(paramInt == DialogInterface.BUTTON_POSITIVE ? 1 : 0);
            if (fragment.listener != null) {
                fragment.listener.onSplashFinished();
            }
        }
    }
}
