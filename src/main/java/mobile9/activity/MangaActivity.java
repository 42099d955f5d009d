/*
 * Hosts the manga reader screen. onCreate reads the manga id and name from the launch extras and
 * puts a MangaPagerFragment into the container. That fragment calls back through onPageTap and
 * onReadChapter. onReadChapter swaps in a new pager fragment for the chosen chapter, carrying the
 * stored id and name plus the chapter as JSON, and pushes it onto the back stack. Resume and pause
 * forward to Vungle and to Facebook app-event logging.
 */
package mobile9.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.facebook.appevents.AppEventsLogger;
import com.mobile9.cronus.R;
import com.vungle.publisher.VunglePub;

import mobile9.backend.model.MangaChapter;
import mobile9.core.App;
import mobile9.fragment.MangaFragment$Listener;
import mobile9.fragment.MangaPagerFragment;

public class MangaActivity extends AppCompatActivity implements MangaFragment$Listener
{
    /**
     * mangaId and mangaName are kept from the launch extras so that onReadChapter can pass them to
     * every chapter fragment it opens.
     */
    private String mangaId;
    private String mangaName;
    private FragmentManager fragmentManager;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_manga);

        final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        this.fragmentManager = this.getSupportFragmentManager();

        // The launch intent must carry extras with "manga_id" and "manga_name". The same bundle is
        // handed whole to the first pager fragment.
        final Bundle extras = this.getIntent().getExtras();
        this.mangaId = extras.getString("manga_id");
        this.mangaName = extras.getString("manga_name");

        // On a recreate, savedInstanceState is non-null and the fragment manager restores the
        // existing fragment, so adding one here would put a second pager in the container.
        if (savedInstanceState == null) {
            this.fragmentManager.beginTransaction().replace(R.id.container, MangaPagerFragment.newInstance(extras)).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        // The toolbar's up arrow closes the activity, the same as leaving the screen, rather than
        // opening a parent screen.
        if (itemId == android.R.id.home) {
            this.finish();
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        VunglePub.getInstance().onResume();
        // App activation is reported only from API 15 upward; earlier devices skip the event
        // logging, and onPause uses the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AppEventsLogger.activateApp(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        VunglePub.getInstance().onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AppEventsLogger.deactivateApp(this);
        }
    }

    // Toggles the action bar's visibility.
    @Override
    public final void onPageTap() {
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.isShowing()) {
                actionBar.hide();
            }
            else {
                actionBar.show();
            }
        }
    }

    @Override
    public final void onReadChapter(final MangaChapter mangaChapter) {
        final Bundle bundle = new Bundle();
        bundle.putString("manga_id", this.mangaId);
        bundle.putString("manga_name", this.mangaName);
        // The chapter travels as a Gson JSON string under "chapter_info", so the receiving
        // fragment must parse it back as MangaChapter.
        bundle.putString("chapter_info", App.getGson().toJson(mangaChapter, MangaChapter.class));
        // Because this is on the back stack under "manga", Back pops back to the previous pager
        // fragment instead of closing the activity.
        this.fragmentManager.beginTransaction().replace(R.id.container, MangaPagerFragment.newInstance(bundle)).addToBackStack("manga").commit();
    }
}
