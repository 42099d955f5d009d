/*
 * Hosts the app's single content container and its navigation drawer. Fragments are swapped into
 * R.id.container when its fragments, the links backend, notification intents or deep-link URIs
 * call back here. On a fresh start it shows a splash fragment until the backend's links are
 * loaded. onSplashFinished then picks the first screen, in this order: an update screen, a launch
 * intent target, a pending or referred download, configured landing content, or the home section
 * pager. Every back-stack change runs syncDrawerState, which switches the toolbar between the
 * drawer indicator and an up arrow. The paused and pendingSplashComplete flags delay splash
 * completion until the activity is resumed, and most fragment commits catch IllegalStateException,
 * log it and pass it to App.handleIllegalState.
 */
package mobile9.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.q;
import com.facebook.appevents.AppEventsLogger;
import com.mobile9.cronus.R;
import com.vungle.publisher.VunglePub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobile9.backend.LinksBackend;
import mobile9.backend.LinksBackend$Listener;
import mobile9.backend.model.Category;
import mobile9.backend.model.CategoryLinks;
import mobile9.backend.model.Collection;
import mobile9.backend.model.File;
import mobile9.backend.model.FileLinks;
import mobile9.backend.model.Filter;
import mobile9.backend.model.Folder;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GalleryFile;
import mobile9.backend.model.GalleryFolder;
import mobile9.backend.model.GallerySuggestion;
import mobile9.backend.model.LandingContent;
import mobile9.backend.model.MangaChapter;
import mobile9.backend.model.MangaFolder;
import mobile9.backend.model.TagResult;
import mobile9.backend.model.Topic;
import mobile9.common.Ad;
import mobile9.common.Downloader;
import mobile9.common.Premium;
import mobile9.common.Premium$Callback;
import mobile9.common.PushNotification;
import mobile9.common.Update;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.dialog.SendDialog;
import mobile9.fragment.AudiobookFragment;
import mobile9.fragment.DownloadFragment;
import mobile9.fragment.FileFragment;
import mobile9.fragment.FilterFragment;
import mobile9.fragment.GalleryFragment;
import mobile9.fragment.GalleryFragment$Listener;
import mobile9.fragment.GalleryPagerFragment;
import mobile9.fragment.IconFragment;
import mobile9.fragment.MenuFragment;
import mobile9.fragment.MenuFragment$Listener;
import mobile9.fragment.RootFragment;
import mobile9.fragment.SearchableFragment;
import mobile9.fragment.SectionFragment;
import mobile9.fragment.SectionFragment$Listener;
import mobile9.fragment.SectionPagerFragment;
import mobile9.fragment.SplashFragment;
import mobile9.fragment.SplashFragment$Listener;
import mobile9.fragment.StickerFragment;
import mobile9.fragment.TopicFragment;
import mobile9.fragment.TopicFragment$Listener;
import mobile9.fragment.UpdateFragment;
import mobile9.receiver.InstallBroadcastReceiver;
import mobile9.util.Utils;
import mobile9.view.CustomTabLayout;

/**
 * Implements the listener interface of each hosted fragment and of the backend, so fragments ask
 * this activity to navigate instead of committing transactions themselves; all screen changes in
 * R.id.container go through the methods below.
 */
public class MainActivity extends AppCompatActivity implements OnBackStackChangedListener, LinksBackend$Listener, DownloadFragment.Listener,
		FileFragment.Listener, FilterFragment.Listener, GalleryFragment$Listener, MenuFragment$Listener,
		SearchableFragment.Listener, SectionFragment$Listener, SplashFragment$Listener, TopicFragment$Listener {

	/**
	 * View references are looked up in onCreate after setContentView and stay null before then;
	 * they are public fields so code outside this class can read them.
	 */
	public DrawerLayout drawerLayout;
	public AppBarLayout appBarLayout;
	public Toolbar toolbar;
	public CustomTabLayout tabLayout;
	public TextView tooltipContent;
	public View tooltip;
	public ViewGroup bannerContainer;
	/**
	 * Set once in onCreate to the support fragment manager; every transaction and back-stack query
	 * in this class uses it.
	 */
	FragmentManager fragmentManager;
	ActionBarDrawerToggle drawerToggle;
	/**
	 * Extra drawer listeners keyed by the listener's hashCode, so adding the same listener twice
	 * keeps one entry. The map stays null until the first addDrawerListener and is set back to
	 * null when the activity is destroyed for good.
	 */
	Map<Integer, DrawerListener> drawerListeners;
	/**
	 * Declared statically in the layout under R.id.menu, so it exists right after setContentView;
	 * it is refreshed once the backend's links are available.
	 */
	private MenuFragment menuFragment;
	private View containerView;
	/**
	 * Set when onSplashFinished arrives while paused; onResume clears it and replays
	 * onSplashFinished.
	 */
	private boolean pendingSplashComplete;
	/**
	 * True from onSaveInstanceState until the next onResume, the window in which committing a
	 * fragment transaction throws IllegalStateException.
	 */
	private boolean paused;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// SDKs are set up with the application context where they take a Context, and the null
		// check skips all three setups if none is returned.
		Context context = getApplicationContext();
		if (context != null) {
			PushNotification.init(context);
			Ad.initVungle(context);
			Ad.initAerServ(this);
		}
		// The activity is fixed to portrait, so rotation does not recreate it through this path.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_main);

		drawerLayout = (DrawerLayout) findViewById(R.id.layout);
		appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		tooltip = findViewById(R.id.tooltip);
		tooltipContent = (TextView) findViewById(R.id.tooltip_content);
		setSupportActionBar(toolbar);

		// Subclasses the toggle so each drawer event first does the toggle's own work (icon
		// animation) and is then fanned out to every listener in drawerListeners; with no listener
		// registered the map is null and only the toggle reacts.
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				if (drawerListeners == null) {
					return;
				}
				for (DrawerListener listener : drawerListeners.values()) {
					listener.onDrawerSlide(drawerView, slideOffset);
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (drawerListeners == null) {
					return;
				}
				for (DrawerListener listener : drawerListeners.values()) {
					listener.onDrawerOpened(drawerView);
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (drawerListeners == null) {
					return;
				}
				for (DrawerListener listener : drawerListeners.values()) {
					listener.onDrawerClosed(drawerView);
				}
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				super.onDrawerStateChanged(newState);
				if (drawerListeners == null) {
					return;
				}
				for (DrawerListener listener : drawerListeners.values()) {
					listener.onDrawerStateChanged(newState);
				}
			}
		};
		// This click listener only fires while the drawer indicator is disabled, that is when
		// syncDrawerState shows the up arrow, so the arrow behaves like the back key.
		drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		drawerLayout.setDrawerListener(drawerToggle);
		// The drawer stays locked closed until the backend's links are loaded; it is unlocked on
		// the loaded path below or in onSplashFinished.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		tabLayout = (CustomTabLayout) findViewById(R.id.tab_strip);
		containerView = findViewById(R.id.container);
		bannerContainer = (ViewGroup) findViewById(R.id.banner_ad);
		fragmentManager = getSupportFragmentManager();
		menuFragment = (MenuFragment) fragmentManager.findFragmentById(R.id.menu);
		// Registered so that every push or pop of the back stack calls onBackStackChanged and
		// keeps the toolbar icon in step with the visible page.
		fragmentManager.addOnBackStackChangedListener(this);

		AppsFlyerLib instance = AppsFlyerLib.getInstance();
		q.a("getDeepLinkData with activity " + getIntent().getDataString());
		instance.a(this.getApplication());
		// Only on a fresh start; after recreation the fragment manager restores the container on
		// its own, and committing again would stack a duplicate page.
		if (savedInstanceState == null) {
			// Links already loaded (for example the activity was recreated while the process
			// stayed alive) means the splash is skipped and the drawer is usable right away.
			if (LinksBackend.isLoaded()) {
				drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				menuFragment.refresh();
				Intent intent = getIntent();
				// has_launched tells onBackPressed that the app was started straight into a file
				// or gallery page, so back should lead to the home pager rather than exit.
				intent.putExtra("has_launched", true);
				// handleLaunchIntent returns false when the intent carries neither a push payload
				// nor a usable URI, and only then does the home pager fill the container.
				if (!handleLaunchIntent(intent)) {
					try {
						fragmentManager.beginTransaction()
								.replace(R.id.container, SectionPagerFragment.newInstance())
								.commit();
					} catch (IllegalStateException e) {
						Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".onCreate_1", e.getMessage());
						App.handleIllegalState();
					}
				}
			} else {
				// Links not loaded yet: the splash fragment loads them and later calls
				// onSplashFinished, which chooses the real first screen.
				try {
					fragmentManager.beginTransaction()
							.replace(R.id.container, SplashFragment.newInstance())
							.commit();
				} catch (IllegalStateException e) {
					Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".onCreate_2", e.getMessage());
					App.handleIllegalState();
				}
			}
		}
		// Called on every create, including recreation, so an interstitial can be ready before any
		// page asks for one.
		Ad.loadInterstitial();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the saved state has been restored, so the toolbar icon matches whatever page
		// the fragment manager put back.
		syncDrawerState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toggle needs configuration changes to refresh its drawer indicator.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A download-progress notification either reopens a specific file or, without file info,
		// shows the downloads list.
		if (intent.getBooleanExtra("from_progress_notif", false)) {
			Fragment fragment = fragmentManager.findFragmentById(R.id.container);
			String fileInfo = intent.getStringExtra("notif_file_info");
			if (fileInfo != null) {
				File file = App.getGson().fromJson(fileInfo, File.class);
				boolean fileChanged;
				if (fragment instanceof FileFragment) {
					FileFragment fileFragment = (FileFragment) fragment;
					// With no gallery file on the visible FileFragment the id is the empty string.
					// Example: FileFragment showing file 42 and a notification for file 42 means
					// no change; a notification for file 57 opens a new FileFragment.
					String fileId = (fileFragment.galleryFile != null) ? fileFragment.galleryFile.getFileId() : "";
					fileChanged = !fileId.equals(file.getFileId());
				} else {
					// Any container fragment other than FileFragment or IconFragment counts as a
					// changed file, so the file page is pushed on top of it.
					fileChanged = !(fragment instanceof IconFragment);
				}
				if (fileChanged) {
					Bundle args = new Bundle();
					args.putString("file_info", fileInfo);
					args.putBoolean("from_notif", true);
					try {
						fragmentManager.beginTransaction()
								.replace(R.id.container, FileFragment.newInstance(args))
								.addToBackStack("file")
								.commit();
					} catch (IllegalStateException e) {
						Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".onNewIntent_1", e.getMessage());
						App.handleIllegalState();
					}
				}
			} else if (!(fragment instanceof DownloadFragment)) {
				try {
					fragmentManager.beginTransaction()
							.replace(R.id.container, DownloadFragment.newInstance())
							.addToBackStack(null)
							.commit();
				} catch (IllegalStateException e) {
					Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".onNewIntent_2", e.getMessage());
					App.handleIllegalState();
				}
			}
		} else if (intent.getBooleanExtra("from_push_notif", false)) {
			// Push intents are handled here while the activity is alive; other intents are tried
			// as deep-link URIs, and handleDataUri does nothing when there is no data.
			handlePushIntent(intent);
		} else {
			handleDataUri(intent);
		}
	}

	@Override
	public void onBackPressed() {
		boolean processed = false;
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		// For fragments that implement RootFragment.Listener, the result of isDrawerOpen alone
		// decides whether the press is consumed here; the home-redirect rules below are not
		// applied to them.
		if (fragment instanceof RootFragment.Listener) {
			processed = ((RootFragment.Listener) fragment).isDrawerOpen();
		} else {
			if (fragment instanceof FileFragment || fragment instanceof GalleryFragment) {
				Bundle args = fragment.getArguments();
				boolean fromIntentFilter = (args != null) ? args.getBoolean("from_intent_filter") : false;
				Intent intent = getIntent();
				// Both extras are needed: the page came from a push or a deep link and the
				// activity itself was started by that intent. Removing them makes the redirect to
				// home happen only once.
				if ((intent.hasExtra("from_push_notif") || fromIntentFilter) && intent.hasExtra("has_launched")) {
					intent.removeExtra("from_push_notif");
					intent.removeExtra("has_launched");
					showHomeSection();
					processed = true;
				}
			}
			// With an empty back stack the default action would finish the activity; unless the
			// app allows exit, back goes to the home pager instead. The update screen is left out
			// so back can leave it.
			if (fragmentManager.getBackStackEntryCount() == 0 && !processed && !App.isExitAllowed() && !(fragment instanceof UpdateFragment)) {
				showHomeSection();
				processed = true;
			}
		}
		if (!processed) {
			try {
				// The default action pops the back stack or finishes the activity; a pop after
				// state has been saved can throw, which is logged rather than allowed to crash.
				super.onBackPressed();
			} catch (IllegalStateException e) {
				Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".onBackPressed", e.getMessage());
				App.handleIllegalState();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Marks the activity as unable to commit transactions, so onSplashFinished defers its
		// navigation until onResume.
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Backend callbacks reach this activity from onResume; onPause clears the listener.
		LinksBackend.setListener(this);
		paused = false;
		// Clears the flag before replaying, because onSplashFinished returns early while
		// pendingSplashComplete is still true.
		if (pendingSplashComplete) {
			pendingSplashComplete = false;
			onSplashFinished();
		}
		VunglePub.getInstance().onResume();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			AppEventsLogger.activateApp(this);
		}
		// Checks for an update on every resume. When the update file is already downloaded, the
		// update screen is pushed with the saved update_response text as its argument.
		Update.checkForUpdate(this, new Update.CheckListener() {
			@Override
			public void onCheckComplete() {
				boolean updated = Update.isDownloaded(MainActivity.this, null);
				String version = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("update_response", null);
				if (updated) {
					Bundle args = new Bundle();
					args.putString("update_info", version);
					fragmentManager.beginTransaction()
							.replace(R.id.container, UpdateFragment.newInstance(args))
							.addToBackStack(null)
							.commit();
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		VunglePub.getInstance().onPause();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			AppEventsLogger.deactivateApp(this);
		}
		// Matches the setListener call in onResume.
		LinksBackend.setListener(null);
		Update.pause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Update.stop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only clean up when the activity goes away for good, not on a configuration change
		boolean finished = isFinishing();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			finished = !isChangingConfigurations();
		}
		if (finished) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Dropping video_ad_watched means the next launch starts with that preference unset.
			prefs.edit().remove("video_ad_watched").apply();
			App.cleanup();
			drawerListeners = null;
		}
	}

	public final void addDrawerListener(DrawerListener listener) {
		if (drawerListeners == null) {
			drawerListeners = new HashMap<>();
		}
		// Keys by hashCode, so removeDrawerListener must be given the same object (or one with an
		// equal hashCode) to take it out.
		drawerListeners.put(listener.hashCode(), listener);
	}

	public final void removeDrawerListener(DrawerListener listener) {
		if (drawerListeners != null) {
			drawerListeners.remove(listener.hashCode());
		}
	}

	/**
	 * Tries the push payload first and falls back to the data URI; returns true once either has
	 * opened a page, which tells callers not to show the home pager.
	 */
	private boolean handleLaunchIntent(Intent intent) {
		boolean processed = false;
		if (intent.getBooleanExtra("from_push_notif", false)) {
			processed = handlePushIntent(intent);
		}
		if (!processed) {
			processed = handleDataUri(intent);
		}
		return processed;
	}

	/**
	 * Reads referrer, fid, asf and op query parameters from the intent's URI and opens the
	 * matching file page. Returns false when there is no URI or it names no file.
	 */
	private boolean handleDataUri(Intent intent) {
		boolean processed = false;
		Uri data = intent.getData();
		if (data != null) {
			// Clearing the data makes the URI one-shot, so later calls such as onSplashFinished or
			// onNewIntent with the same intent do not open the page again.
			intent.setData(null);
			String referrer = null;
			try {
				// getQueryParameter throws UnsupportedOperationException for non-hierarchical URIs
				// such as mailto: ones; each parameter is read in its own try so one failure
				// leaves the others null.
				referrer = data.getQueryParameter("referrer");
			} catch (UnsupportedOperationException ignored) {
			}
			if (referrer != null) {
				Analytics.setReferrer(referrer);
			}
			String fileId = null;
			try {
				fileId = data.getQueryParameter("fid");
			} catch (UnsupportedOperationException ignored) {
			}
			String asf_id = null;
			try {
				asf_id = data.getQueryParameter("asf");
			} catch (UnsupportedOperationException ignored) {
			}
			boolean downloadFile = false;
			try {
				String op = data.getQueryParameter("op");
				if (op != null) {
					downloadFile = op.equals("dl");
				}
			} catch (UnsupportedOperationException ignored) {
			}
			// asf wins over fid when both are present.
			if ((fileId != null) || (asf_id != null)) {
				File file = new File();
				if (asf_id != null) {
					file.asf_id = asf_id;
				} else {
					try {
						// Example: fid=123 sets id to 123, while fid=abc fails to parse and is
						// kept as manga_id "abc".
						file.id = Integer.parseInt(fileId);
					} catch (NumberFormatException e) {
						file.manga_id = fileId;
					}
				}
				Bundle args = new Bundle();
				args.putBoolean("from_intent_filter", true);
				if (downloadFile) {
					// op=dl asks the file page to start the download on its own.
					args.putBoolean("auto_download", true);
				}
				// skipCheck is true, so the Premium check is bypassed for deep links.
				handleFileOpen(file, args, true);
				processed = true;
			}
		}
		return processed;
	}

	/**
	 * Opens a collection or a file from a push payload; collection_info is checked first, so at
	 * most one page opens. Each consumed extra is removed so the same intent is not handled twice.
	 */
	private boolean handlePushIntent(Intent intent) {
		boolean processed = false;
		intent.removeExtra("from_push_notif");
		if (intent.hasExtra("collection_info")) {
			String collectionInfo = intent.getStringExtra("collection_info");
			intent.removeExtra("collection_info");
			Collection collection = App.getGson().fromJson(collectionInfo, Collection.class);
			openCollectionPage(collection, true);
			processed = true;
		} else if (intent.hasExtra("file_info")) {
			String fileInfo = intent.getStringExtra("file_info");
			intent.removeExtra("file_info");
			File file = App.getGson().fromJson(fileInfo, File.class);
			handleFileOpen(file, null, true);
			processed = true;
		}
		if (processed) {
			// The launch event is logged only when a page was opened, with the notification
			// channel as its value.
			Analytics.logEvent("launch", "launch_from_notif", intent.getStringExtra("notif_channel"));
		}
		// The open is tracked whether or not a page was opened, including when the id is null.
		String notificationId = intent.getStringExtra("one_signal_notification_id");
		intent.removeExtra("one_signal_notification_id");
		PushNotification.trackOpened(notificationId);
		return processed;
	}

	/**
	 * skipCheck is true for push and deep-link launches. In-app selections pass false and go
	 * through Premium.checkFile, which opens the page only when its callback reports status or
	 * purchased; otherwise nothing is shown.
	 */
	private void handleFileOpen(File file, final Bundle args, boolean skipCheck) {
		// Files for which isTorvito is true are opened outside the app through their file link.
		// With no connection only a toast shows; with no link nothing happens.
		if (file.isTorvito()) {
			if (!Utils.isNetworkAvailable()) {
				Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
			} else if ((file.links != null) && (file.links.file != null)) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(file.links.file));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		} else if (skipCheck) {
			showFilePage(file, args, true);
		} else {
			Premium.checkFile(this, file, new Premium$Callback() {
				@Override
				public void onResult(boolean status, boolean purchased) {
					if (status || purchased) {
						showFilePage(file, args, true);
					}
				}
			});
		}
	}

	/**
	 * Serializes the file into args under file_info, replacing any value a caller put there; a
	 * null args gets a fresh Bundle. Pages added to the back stack use the name "file".
	 */
	final void showFilePage(File file, Bundle args, boolean addToBackStack) {
		if (args == null) {
			args = new Bundle();
		}
		args.putString("file_info", App.getGson().toJson(file, File.class));
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.container, FileFragment.newInstance(args));
		if (addToBackStack) {
			transaction.addToBackStack("file");
		}
		try {
			transaction.commit();
		} catch (IllegalStateException e) {
			Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".handleOpenFilePage", e.getMessage());
			App.handleIllegalState();
		}
	}

	/**
	 * The collection travels to GalleryFragment as JSON under collection_info; landing content
	 * passes addToBackStack false so the page becomes the base screen.
	 */
	private void openCollectionPage(Collection collection, boolean addToBackStack) {
		Bundle args = new Bundle();
		args.putString("collection_info", App.getGson().toJson(collection, Collection.class));
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.container, GalleryFragment.newInstance(args));
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		try {
			transaction.commit();
		} catch (IllegalStateException e) {
			Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".openCollectionPage", e.getMessage());
			App.handleIllegalState();
		}
	}

	/**
	 * Opens the video page as a separate activity, so it is not part of this activity's fragment
	 * back stack.
	 */
	private void openVideoPage(GalleryFile galleryFile) {
		Intent intent = new Intent(this, VideoActivity.class);
		intent.putExtra("file_info", App.getGson().toJson(galleryFile, File.class));
		startActivity(intent);
	}

	/**
	 * Reuses FileFragment, but with a manga_folder argument instead of file_info.
	 */
	private void openMangaPage(MangaFolder folder) {
		Bundle args = new Bundle();
		args.putString("manga_folder", App.getGson().toJson(folder, MangaFolder.class));
		try {
			fragmentManager.beginTransaction()
					.replace(R.id.container, FileFragment.newInstance(args))
					.addToBackStack("file")
					.commit();
		} catch (IllegalStateException e) {
			Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".openMangaPage", e.getMessage());
			App.handleIllegalState();
		}
	}

	/**
	 * Replaces the container with the home pager without touching the back stack, then forces the
	 * drawer indicator on directly instead of waiting for syncDrawerState.
	 */
	private void showHomeSection() {
		try {
			fragmentManager.beginTransaction()
					.replace(R.id.container, SectionPagerFragment.newInstance())
					.commit();
		} catch (IllegalStateException e) {
			Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".openSectionPage", e.getMessage());
			App.handleIllegalState();
		}
		drawerToggle.setDrawerIndicatorEnabled(true);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
		drawerToggle.syncState();
	}

	/**
	 * The category is sent as a filter of type categories to a pager-enabled gallery.
	 */
	private void openCategoryPage(String familyId, Category category, boolean addToBackStack) {
		Bundle args = new Bundle();
		args.putString("family_id", familyId);
		args.putString("filter_type", "categories");
		args.putString("filter_info", App.getGson().toJson(category, Category.class));
		args.putBoolean("has_pager", true);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.container, GalleryPagerFragment.newInstance(args));
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		try {
			transaction.commit();
		} catch (IllegalStateException e) {
			Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".openCategoryPage", e.getMessage());
			App.handleIllegalState();
		}
	}

	private void openTopicPage(TagResult tag, String family, String section, boolean addToBackStack) {
		// Without a family and a section the topic page has no context, so nothing opens and the
		// current screen stays.
		if ((family == null) && (section == null)) {
			return;
		}
		Bundle args = new Bundle();
		args.putString("topic_info", App.getGson().toJson(tag, TagResult.class));
		args.putString("family_id", family);
		args.putString("section_id", section);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.container, TopicFragment.newInstance(args));
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		try {
			transaction.commit();
		} catch (IllegalStateException e) {
			Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".openTopicPage", e.getMessage());
			App.handleIllegalState();
		}
	}

	@Override
	public final void openTag(TagResult tag, String family, String section) {
		openTopicPage(tag, family, section, true);
	}

	@Override
	public final void openMangaFolder(MangaFolder folder) {
		openMangaPage(folder);
	}

	@Override
	public final void onMenuReady() {
		// Opens the drawer as soon as the menu reports it is ready.
		drawerLayout.openDrawer(GravityCompat.START);
	}

	@Override
	public final void onItemSelected(String name, boolean selected) {
		// Home clears the whole back stack and installs a fresh pager, unless the pager is already
		// the visible page; in that case the drawer just closes.
		if (name.equals("home")) {
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
			if ((fragment == null) || !(fragment instanceof SectionPagerFragment)) {
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				try {
					fragmentManager.beginTransaction()
							.replace(R.id.container, SectionPagerFragment.newInstance())
							.commit();
				} catch (IllegalStateException e) {
					Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".onDrawerMenuClick_1", e.getMessage());
					App.handleIllegalState();
				}
			}
		} else if (!selected && name.equals("downloads")) {
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			try {
				fragmentManager.beginTransaction()
						.replace(R.id.container, DownloadFragment.newInstance())
						.commit();
			} catch (IllegalStateException e) {
				Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".onDrawerMenuClick_2", e.getMessage());
				App.handleIllegalState();
			}
		}
		// Every selection closes the drawer, including ones that change nothing.
		drawerLayout.closeDrawers();
	}

	/**
	 * Unlocking and refreshing happen on each call, even a deferred one, because they do not
	 * commit fragments; the navigation below does and must wait until the activity is resumed.
	 */
	@Override
	public final void onSplashFinished() {
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		menuFragment.refresh();
		// While paused, the call is remembered for onResume. If a replay is still pending, a
		// second call is dropped so navigation happens once.
		if (paused) {
			pendingSplashComplete = true;
			return;
		} else if (pendingSplashComplete) {
			return;
		}
		Intent intent = getIntent();
		if (intent != null) {
			final String hydraPackageName = intent.getStringExtra("from_hydra");
			// from_hydra holds a package name; the dialog's OK button opens the platform uninstall
			// screen for that package. Navigation below continues while the dialog is showing.
			if (hydraPackageName != null) {
				new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(getString(R.string.have_upgraded_deco_uninstall))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent uninstall = new Intent(Intent.ACTION_DELETE);
								uninstall.setData(Uri.parse("package:" + hydraPackageName));
								startActivity(uninstall);
							}
						})
						.show();
			}
		}
		// A true result from handleUpdate means the update flow has taken over the screen; when it
		// is dismissed, the home pager is installed.
		if (Update.handleUpdate(this, fragmentManager, new Update.HandleListener() {
			@Override
			public void onUpdateRequired() {
			}

			@Override
			public void onDismiss() {
				fragmentManager.beginTransaction()
						.replace(R.id.container, SectionPagerFragment.newInstance())
						.commit();
			}
		})) {
			return;
		}
		if (handleLaunchIntent(getIntent())) {
			return;
		}
		// A download left pending earlier comes before the install referrer, which comes before
		// the backend's landing content; the home pager is the last fallback.
		File file = Downloader.getPendingDownload();
		if (file != null) {
			Bundle args = new Bundle();
			args.putBoolean("auto_download", true);
			showFilePage(file, args, true);
		} else {
			Map<String, Object> installAction = InstallBroadcastReceiver.consumeReferrer(this);
			if (installAction != null) {
				Bundle args = new Bundle();
				// The referrer map supplies the download flag under "download" and the file under
				// "f".
				args.putBoolean("auto_download", (Boolean) installAction.get("download"));
				showFilePage((File) installAction.get("f"), args, true);
			} else {
				LandingContent landingContent = LinksBackend.getLandingContent();
				if (landingContent != null) {
					String family = null;
					Bundle args = null;
					if (landingContent.type != null) {
						// Each landing type opens its page as the base screen, without a
						// back-stack entry, and returns. A null or unknown type falls through to
						// the home pager.
						switch (landingContent.type) {
							case "file":
								family = landingContent.family;
								File landingFile = new File();
								landingFile.id = landingContent.id;
								landingFile.app_id = landingContent.app_id;
								landingFile.manga_id = landingContent.manga_id;
								landingFile.asf_id = landingContent.asf_id;
								landingFile.lbf_id = landingContent.lbf_id;
								landingFile.gif_id = landingContent.gif_id;
								landingFile.family = family;
								landingFile.name = landingContent.name;
								// Only the fields carried by the landing content are copied. The
								// link becomes links.file, so a file for which isTorvito is true
								// still has a link when opened elsewhere.
								landingFile.links = new FileLinks();
								landingFile.links.file = landingContent.link;
								showFilePage(landingFile, null, false);
								return;
							case "category":
								// A non-zero id opens one category. Zero opens the family-level
								// pager built from the landing links alone.
								if (landingContent.id != 0) {
									family = landingContent.family;
									Category category = new Category();
									category.id = String.valueOf(landingContent.id);
									category.name = landingContent.name;
									category.links = landingContent.links;
									openCategoryPage(family, category, false);
								} else {
									args = new Bundle();
									args.putString("family_id", landingContent.family);
									args.putString("links_info", App.getGson().toJson(landingContent.links, CategoryLinks.class));
									args.putBoolean("has_pager", true);
									try {
										fragmentManager.beginTransaction()
												.replace(R.id.container, GalleryPagerFragment.newInstance(args))
												.commit();
									} catch (IllegalStateException e) {
										Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".onSplashComplete_1", e.getMessage());
										App.handleIllegalState();
									}
								}
								return;
							case "folder":
								family = landingContent.family;
								Folder folder = new Folder();
								folder.id = String.valueOf(landingContent.id);
								folder.name = landingContent.name;
								folder.links = landingContent.links;
								args = new Bundle();
								args.putString("family_id", family);
								args.putString("filter_type", "folders");
								args.putString("filter_info", App.getGson().toJson(folder, Folder.class));
								args.putBoolean("has_pager", true);
								FragmentTransaction transaction = fragmentManager.beginTransaction();
								transaction.replace(R.id.container, GalleryPagerFragment.newInstance(args));
								try {
									transaction.commit();
								} catch (IllegalStateException e) {
									Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".openFolderPage", e.getMessage());
									App.handleIllegalState();
								}
								return;
							case "topic":
								TagResult tag = new TagResult();
								tag.tag = landingContent.topic;
								tag.link = landingContent.link;
								family = landingContent.family;
								String section = landingContent.section;
								// openTopicPage returns without navigating when both family and
								// section are null, and then the container is left as it was.
								openTopicPage(tag, family, section, false);
								return;
							case "collection":
								family = landingContent.family;
								Collection collection = new Collection();
								collection.id = landingContent.id;
								collection.name = landingContent.name;
								collection.family = family;
								collection.link = landingContent.link;
								openCollectionPage(collection, false);
								return;
						}
					}
				}
				// Reached when there is no landing content or its type is not handled.
				try {
					fragmentManager.beginTransaction()
							.replace(R.id.container, SectionPagerFragment.newInstance())
							.commit();
				} catch (IllegalStateException e) {
					Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".onSplashComplete_2", e.getMessage());
					App.handleIllegalState();
				}
			}
		}
	}

	@Override
	public final void onPageSelected(String familyId, int sortType) {
		Bundle args = new Bundle();
		args.putString("family_id", familyId);
		args.putInt("sort_type", sortType);
		args.putBoolean("has_pager", true);
		try {
			fragmentManager.beginTransaction()
					.replace(R.id.container, GalleryPagerFragment.newInstance(args))
					.addToBackStack(null)
					.commit();
		} catch (IllegalStateException e) {
			Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".onFamilyClick", e.getMessage());
			App.handleIllegalState();
		}
	}

	@Override
	public final void onFileSelected(File file) {
		// Goes through the Premium check because skipCheck is false.
		handleFileOpen(file, null, false);
	}

	@Override
	public final void onCollectionSelected(Collection collection) {
		openCollectionPage(collection, true);
	}

	@Override
	public final void onFolderSelected(GalleryFolder galleryFolder) {
		// A gallery folder is turned into a Folder filter, its numeric id becoming a string, so
		// the pager treats it like any other folders filter.
		Bundle args = new Bundle();
		args.putString("family_id", galleryFolder.family);
		args.putString("filter_type", "folders");
		Folder folder = new Folder();
		folder.id = String.valueOf(galleryFolder.id);
		folder.name = galleryFolder.name;
		folder.links = galleryFolder.links;
		args.putString("filter_info", App.getGson().toJson(folder, Folder.class));
		args.putBoolean("has_pager", true);
		try {
			fragmentManager.beginTransaction()
					.replace(R.id.container, GalleryPagerFragment.newInstance(args))
					.addToBackStack(null)
					.commit();
		} catch (IllegalStateException e) {
			Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".onFolderClick", e.getMessage());
			App.handleIllegalState();
		}
	}

	@Override
	public final void onCategorySelected(String family, Category category) {
		openCategoryPage(family, category, true);
	}

	@Override
	public final void onFileOpened(File file) {
		handleFileOpen(file, null, false);
	}

	@Override
	public final void onSuggestionSelected(GallerySuggestion suggestion) {
		Bundle args = new Bundle();
		args.putBoolean("has_pager", true);
		args.putString("family_id", suggestion.family);
		args.putInt("sort_type", suggestion.sorting);
		switch (suggestion.gallery) {
			case "category":
				Category category = new Category();
				category.id = String.valueOf(suggestion.id);
				category.name = suggestion.name;
				category.links = suggestion.links;
				args.putString("filter_info", App.getGson().toJson(category, Category.class));
				args.putString("filter_type", "categories");
				args.putString("filter_name", suggestion.name);
				break;
			case "folder":
				Folder folder = new Folder();
				folder.id = String.valueOf(suggestion.id);
				folder.name = suggestion.name;
				folder.links = suggestion.links;
				args.putString("filter_info", App.getGson().toJson(folder, Folder.class));
				args.putString("filter_type", "folders");
				break;
			case "family":
				args.putString("links_info", App.getGson().toJson(suggestion.links, CategoryLinks.class));
				break;
		}
		try {
			fragmentManager.beginTransaction()
					.replace(R.id.container, GalleryPagerFragment.newInstance(args))
					.addToBackStack(null)
					.commit();
		} catch (IllegalStateException e) {
			Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".onSuggestionClick", e.getMessage());
			App.handleIllegalState();
		}
	}

	@Override
	public final void onTopicSelected(Topic topic, String tag, String section) {
		Bundle args = new Bundle();
		args.putString("family_id", topic.family);
		args.putString("filter_name", topic.name);
		args.putString("section_id", section);
		TagResult tagResult = new TagResult();
		tagResult.tag = tag;
		tagResult.link = topic.link;
		args.putString("topic_info", App.getGson().toJson(tagResult, TagResult.class));
		try {
			fragmentManager.beginTransaction()
					.replace(R.id.container, GalleryFragment.newInstance(args))
					.addToBackStack(null)
					.commit();
		} catch (IllegalStateException e) {
			Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".onTopicClick", e.getMessage());
			App.handleIllegalState();
		}
	}

	@Override
	public final void onCollectionSelected(GalleryCollection galleryCollection) {
		openCollectionPage(galleryCollection, true);
	}

	@Override
	public final void onGalleryFileSelected(final GalleryFile galleryFile) {
		// showVideoAd returns false when no ad is shown, and the video opens at once. When an ad
		// is shown, the video opens only after the ad is closed, and a reward changes nothing.
		if (!Ad.showVideoAd(new Ad.InterstitialListener() {
			@Override
			public void onAdClosed() {
				openVideoPage(galleryFile);
			}

			@Override
			public void onRewarded() {
			}
		})) {
			openVideoPage(galleryFile);
		}
	}

	@Override
	public final void onPlayableFileRequested(GalleryFile galleryFile, int filePosition) {
		// The position lets the preview screen start at the requested file.
		Intent intent = new Intent(MainActivity.this, PreviewActivity.class);
		intent.putExtra("position", filePosition);
		intent.putExtra("file_info", App.getGson().toJson(galleryFile, GalleryFile.class));
		startActivity(intent);
	}

	@Override
	public final void onIconSelected(File file) {
		Bundle args = new Bundle();
		args.putString("file_info", App.getGson().toJson(file, File.class));
		try {
			fragmentManager.beginTransaction()
					.replace(R.id.container, IconFragment.newInstance(args))
					.addToBackStack(null)
					.commit();
		} catch (IllegalStateException e) {
			Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".onSetIcons", e.getMessage());
			App.handleIllegalState();
		}
	}

	@Override
	public final void onFileShared(File file) {
		Bundle args = new Bundle();
		args.putString("file_info", App.getGson().toJson(file, File.class));
		try {
			fragmentManager.beginTransaction()
					.replace(R.id.container, StickerFragment.newInstance(args))
					.addToBackStack(null)
					.commit();
		} catch (IllegalStateException e) {
			Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".onSendStickers", e.getMessage());
			App.handleIllegalState();
		}
	}

	@Override
	public final void onExternalLinkOpened(String linkUrl, int fileType, String imageLink, String fileId, String familyId) {
		Bundle args = new Bundle();
		args.putString("path", linkUrl);
		args.putInt("file_type", fileType);
		args.putString("thumb", imageLink);
		args.putString("file_id", fileId);
		args.putString("family_id", familyId);
		// Shown as a dialog on top of the current page, not as a container replacement.
		SendDialog dialog = SendDialog.newInstance(args);
		dialog.show(getSupportFragmentManager(), null);
	}

	@Override
	public final void onFileDownloaded(File file) {
		Bundle args = new Bundle();
		args.putString("file_info", App.getGson().toJson(file, File.class));
		try {
			fragmentManager.beginTransaction()
					.replace(R.id.container, AudiobookFragment.newInstance(args))
					.addToBackStack(null)
					.commit();
		} catch (IllegalStateException e) {
			Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".onOpenAudiobooks", e.getMessage());
			App.handleIllegalState();
		}
	}

	@Override
	public final void onMangaChapterSelected(GalleryFile galleryFile, MangaChapter mangaChapter) {
		// The manga id and name come from the gallery file, and the chapter travels as JSON.
		Intent intent = new Intent(this, MangaActivity.class);
		intent.putExtra("manga_id", galleryFile.manga_id);
		intent.putExtra("manga_name", galleryFile.name);
		intent.putExtra("chapter_info", App.getGson().toJson(mangaChapter, MangaChapter.class));
		startActivity(intent);
	}

	@Override
	public void onBackStackChanged() {
		syncDrawerState();
	}

	public final void syncDrawerState() {
		// Worked cases: an empty container and empty back stack shows home. With one entry and a
		// root-screen fragment the indicator shows; with two entries or more it never does, and
		// the up arrow appears instead.
		int backStackCount = fragmentManager.getBackStackEntryCount();
		Fragment rootFragment = fragmentManager.findFragmentById(R.id.container);
		if ((backStackCount == 0) && (rootFragment == null)) {
			showHomeSection();
		} else {
			boolean isRootPage = false;
			if (rootFragment instanceof RootFragment.Listener) {
				isRootPage = ((RootFragment.Listener) rootFragment).isRootScreen();
			}
			// The drawer indicator shows on root pages and on the splash screen
			boolean atRoot = ((backStackCount == 0) || (backStackCount == 1)) && isRootPage;
			if ((backStackCount == 0) && !isRootPage) {
				atRoot = rootFragment instanceof SplashFragment;
			}
			drawerToggle.setDrawerIndicatorEnabled(atRoot);
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayHomeAsUpEnabled(!atRoot);
			}
			drawerToggle.syncState();
		}
	}

	@Override
	public final void onFilterSelected(String family, Filter filter, String filterType, Filter parentFilter) {
		Bundle args = new Bundle();
		args.putString("family_id", family);
		args.putString("filter_type", filterType);
		args.putString("filter_info", App.getGson().toJson(filter, Filter.class));
		// The parent filter is optional and is only added when a nested filter was chosen.
		if (parentFilter != null) {
			args.putString("parent_filter_info", App.getGson().toJson(parentFilter, Filter.class));
		}
		args.putBoolean("has_pager", true);
		try {
			fragmentManager.beginTransaction()
					.replace(R.id.container, GalleryPagerFragment.newInstance(args))
					.addToBackStack(null)
					.commit();
		} catch (IllegalStateException e) {
			Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".onFilterClick", e.getMessage());
			App.handleIllegalState();
		}
	}

	@Override
	public final void onMangaFolderSelected(MangaFolder folder) {
		openMangaPage(folder);
	}

	@Override
	public final void onFamilySelected(String family) {
		Bundle args = new Bundle();
		// Opens the downloads list limited to one family.
		args.putString("family_id", family);
		try {
			fragmentManager.beginTransaction()
					.replace(R.id.container, DownloadFragment.newInstance(args))
					.addToBackStack(null)
					.commit();
		} catch (IllegalStateException e) {
			Analytics.logError("illegal_state_exception", MainActivity.class.getSimpleName() + ".onDownloadFamilyClick", e.getMessage());
			App.handleIllegalState();
		}
	}

	@Override
	public final void refreshHomeSection() {
		// Only the first SectionPagerFragment found is handled, and the method returns after it.
		// runOnUiThread runs the refresh at once on the main thread or posts it there otherwise; a
		// pager that is not resumed is flagged so it reloads later.
		List<Fragment> fragments = fragmentManager.getFragments();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment instanceof SectionPagerFragment) {
					final SectionPagerFragment sectionPagerFragment = (SectionPagerFragment) fragment;
					if (sectionPagerFragment.isResumed) {
						sectionPagerFragment.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								sectionPagerFragment.refresh();
							}
						});
					} else {
						// Refresh once the fragment is ready
						sectionPagerFragment.reloadPending = true;
					}
					return;
				}
			}
		}
	}
}
