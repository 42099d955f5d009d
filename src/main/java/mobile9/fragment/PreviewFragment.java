package mobile9.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mobile9.cronus.R;
import com.squareup.picasso.Callback;

import java.io.File;

import mobile9.adapter.model.PreviewItem;
import mobile9.core.App;

/**
 * Image preview.
 */
public class PreviewFragment extends Fragment {

    private ImageView fullImage;
    ImageView lowImage;
    ProgressBar loadingIndicator;

    private PreviewItem previewItem;

    public static PreviewFragment newInstance(Bundle args) {
        PreviewFragment previewFragment = new PreviewFragment();
        previewFragment.setArguments(args);

        return previewFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // The item arrives as a JSON string under "preview_item" and is parsed with Gson on
            // each creation; without arguments previewItem stays null.
            previewItem = App.getGson().fromJson(args.getString("preview_item"), PreviewItem.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview, container, false);

        fullImage = (ImageView) view.findViewById(R.id.image);
        lowImage = (ImageView) view.findViewById(R.id.low_image);
        loadingIndicator = (ProgressBar) view.findViewById(R.id.loading_indicator);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The spinner is shown again and the images are reloaded on every resume, not just the
        // first.
        loadingIndicator.setVisibility(View.VISIBLE);

        // The same callback serves the full-size load on both paths: its onSuccess() hides the spinner and
        // removes the low image 500 ms later, so the low image covers the gap until the full one
        // is drawn.
        Callback callback = new Callback() {
            @Override
            public void onSuccess() {
                loadingIndicator.setVisibility(View.GONE);
                // Hide the low resolution image shortly after the full one is shown
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lowImage.setVisibility(View.GONE);
                    }
                }, 500);
            }

            @Override
            public void onError() {
                loadingIndicator.setVisibility(View.GONE);
            }
        };

        // A local file is loaded on its own; the low-resolution preview is requested only when
        // there is no file.
        File localFile = previewItem.getFile();
        if (localFile != null) {
            App.getImageLoader().load(localFile).into(fullImage, callback);
        }
        else {
            // Both loads run in parallel. If the low image fails, onError() hides the spinner even while
            // the full image may still be loading.
            App.getImageLoader().load(previewItem.getPreview()).into(lowImage, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    loadingIndicator.setVisibility(View.GONE);
                }
            });
            App.getImageLoader().load(previewItem.getFullPreview()).into(fullImage, callback);
        }
    }
}
