/*
 * Shows one manga item in one of two modes. With a url argument, it loads a bundled HTML page into
 * a MangaWebView. Without one, a chapter_info argument gives the chapter title and a panel whose
 * read button asks the host to read that chapter. The host becomes the listener in onAttach if it
 * implements MangaFragment$Listener and is dropped in onDetach. Taps and clicks are wired only
 * between onResume and onPause and do nothing while no listener is set.
 */
package mobile9.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.TextView;

import com.mobile9.cronus.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import mobile9.backend.model.MangaChapter;
import mobile9.core.App;
import mobile9.view.MangaWebView;
import mobile9.view.MangaWebView$OnTapListener;

public class MangaFragment extends Fragment implements View.OnClickListener, MangaWebView$OnTapListener {

    private MangaWebView webView;
    private View nextButton;
    private TextView titleView;
    private Button readButton;

    private String url;
    private MangaChapter chapter;

    private MangaFragment$Listener listener;

    public static MangaFragment newInstance(Bundle args) {
        MangaFragment instance = new MangaFragment();

        // Guarantees arguments exist, so onCreate always receives a bundle.
        if (args == null) {
            args = new Bundle();
        }

        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            url = args.getString("url");

            String chapterInfo = args.getString("chapter_info");

            if (chapterInfo != null) {
                chapter = App.getGson().fromJson(chapterInfo, MangaChapter.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_manga, container, false);

        webView = (MangaWebView) v.findViewById(R.id.web);

        nextButton = v.findViewById(R.id.next);
        titleView = (TextView) v.findViewById(R.id.title);
        readButton = (Button) v.findViewById(R.id.read);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A url takes precedence: the chapter title and next panel appear only when no url was
        // passed.
        if (url != null) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);

            // Enable cache
            File cacheDirPath = getActivity().getCacheDir();
            if (cacheDirPath != null) {
                webSettings.setAppCacheEnabled(true);
                webSettings.setAppCachePath(cacheDirPath.getAbsolutePath());
                // Cached copies are used whenever present, with the network as fallback.
                webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            }

            String html = "";

            try {
                // The whole asset is read and its __URL__ placeholder replaced with url; if
                // reading fails, html stays empty and an empty page is still loaded.
                InputStream is = getActivity().getAssets().open("html/manga.html");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();

                html = new String(buffer);

                html = html.replace("__URL__", url);
            } catch (IOException ignored) {
                // Ignored
            }

            webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
            webView.setVisibility(View.VISIBLE);
        } else if (chapter != null) {
            titleView.setText(chapter.name);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement the interface leaves listener null, so taps and the read
        // button then do nothing.
        if (context instanceof MangaFragment$Listener) {
            listener = (MangaFragment$Listener) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are attached in onResume and cleared in onPause.
        webView.setOnTapListener(this);

        readButton.setOnClickListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        webView.setOnTapListener(null);

        readButton.setOnClickListener(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (webView != null) {
            // Null only when the view was never created.
            webView.destroy();
        }
    }

    @Override
    public void onClick(View view) {
        if (listener == null) return;

        // Only the read button is handled; it passes the chapter parsed in onCreate, which is null
        // when chapter_info was absent.
        if (view.getId() == R.id.read) {
            listener.onReadChapter(chapter);
        }
    }

    /*==============================================================================================
    * OnTapListener
    *============================================================================================*/

    @Override
    public final void onTap() {
        if (listener != null) {
            listener.onPageTap();
        }
    }
}
