/*
 * Shows a dialog that previews a file and lists the apps it can be sent to, then starts the chosen
 * app with the file attached. onCreate reads the file details from the arguments, and onCreateView
 * loads the thumbnail and attaches an adapter built for the file type. onResume logs the screen
 * and, while the list is empty, starts a background task. That task looks up installed ACTION_SEND
 * handlers, keeps a fixed set of packages and appends one entry with no target. onTaskResult hands
 * the items to the adapter, and a pick in the adapter calls back into onComponentSelected.
 */
package mobile9.dialog;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mobile9.cronus.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import mobile9.adapter.SendAdapter;
import mobile9.adapter.SendAdapter$Listener;
import mobile9.adapter.model.SendItem;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.BackgroundWorker$Callbacks;
import mobile9.core.Result;

public class SendDialog extends AppCompatDialogFragment implements SendAdapter$Listener, BackgroundWorker$Callbacks {

    private ProgressBar loadingIndicator;
    private BackgroundWorker worker;
    private SendAdapter adapter;

    private String filePath;
    private String thumbPath;
    private int fileType;
    private String fileId;
    private String familyId;

    /**
     * The bundle is read back in onCreate under the keys path, thumb, file_type, file_id and
     * family_id.
     */
    public static SendDialog newInstance(Bundle args) {
        SendDialog dialog = new SendDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, getTheme());
        Bundle args = getArguments();
        if (args != null) {
            filePath = args.getString("path");
            thumbPath = args.getString("thumb");
            fileType = args.getInt("file_type");
            fileId = args.getString("file_id");
            familyId = args.getString("family_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_send, container, false);
        ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
        // When no thumbnail path is given, the file itself is loaded as its own preview.
        if (thumbPath != null && !thumbPath.isEmpty()) {
            App.getImageLoader().load(thumbPath).into(thumb, null);
        } else {
            App.getImageLoader().load(new File(filePath)).into(thumb, null);
        }
        loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);

        RecyclerView list = (RecyclerView) view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // runTask later reads mimeType and context from this adapter, so it must exist before
        // onResume starts the task; onCreateView runs before onResume, which ensures this.
        adapter = new SendAdapter(getContext(), this, fileType);
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        worker = new BackgroundWorker(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
        attributes.put("file_id", fileId);
        attributes.put("family_id", familyId);
        Analytics.trackScreen(getClass().getSimpleName(), attributes);

        // After the first result the list is non-empty, so later resumes do not query the package
        // manager again.
        if (adapter.getItemCount() == 0) {
            loadingIndicator.setVisibility(View.VISIBLE);
            worker.execute("send_dialog.populate_options", null, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Clearing the items and the listener means the adapter no longer calls back into this
            // dialog after it is destroyed.
            adapter.items.clear();
            adapter.listener = null;
        }
    }

    @Override
    public final Result runTask(String key, Bundle args) {
        // This runs on the worker, not the UI thread. Items are built here, and onTaskResult hands
        // them to the adapter on the main thread.
        if (key.equals("send_dialog.populate_options")) {
            List<SendItem> items = new ArrayList<>();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(adapter.mimeType);
            PackageManager packageManager = adapter.context.getPackageManager();
            // Each matching activity becomes its own item, so a package with two share activities
            // is listed twice.
            for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
                String packageName = info.activityInfo.packageName;
                // Only a fixed set of messaging apps is offered
                switch (packageName.toLowerCase()) {
                    case "com.facebook.katana":
                    case "com.facebook.orca":
                    case "com.whatsapp":
                    case "com.tencent.mm":
                    case "org.telegram.messenger":
                    case "com.google.android.talk":
                    case "com.slack": {
                        ComponentName component = new ComponentName(packageName, info.activityInfo.name);
                        String label = info.loadLabel(packageManager).toString();
                        Drawable icon = null;
                        try {
                            icon = packageManager.getApplicationIcon(packageName);
                        } catch (PackageManager.NameNotFoundException e) {
                            // the item is shown without an icon
                        }
                        items.add(new SendItem(component, label, icon));
                        break;
                    }
                    default:
                        break;
                }
            }
            // The apps are sorted by the adapter's label comparator before the extra entry is
            // added, which keeps that entry last.
            Collections.sort(items, new SendAdapter.LabelComparator(adapter));
            // Entry without a target component, placed after the sorted apps
            items.add(new SendItem());
            // onTaskResult casts result.data back to List<SendItem>.
            return new Result(null, items);
        }
        return null;
    }

    @Override
    public final void onTaskResult(String key, Result result) {
        if (key.equals("send_dialog.populate_options")) {
            loadingIndicator.setVisibility(View.GONE);
            // The items are appended rather than replaced; the empty check in onResume is what
            // prevents a second batch.
            adapter.items.addAll((List<SendItem>) result.data);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onComponentSelected(ComponentName component, String mimeType) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(mimeType);
        // The file is passed as a file URI in EXTRA_STREAM.
        Uri uri = Uri.fromFile(new File(filePath));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The trailing entry has a null component, so the intent stays implicit and the system
        // resolves the target.
        if (component != null) {
            shareIntent.setComponent(component);
        }
        getContext().startActivity(shareIntent);
        getDialog().dismiss();
    }
}
