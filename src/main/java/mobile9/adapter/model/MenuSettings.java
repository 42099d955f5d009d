/*
 * Models one toggle row in the settings menu, keyed by one of four setting ids. bindViewHolder
 * reads the row's label and current value from the backend helper that matches the id, then keeps
 * the bound switch. Later calls to setSwitchEnabled and setSwitchChecked update that switch
 * directly. Before any bind, only the enabled flag is stored.
 */
package mobile9.adapter.model;

import com.mobile9.cronus.R;

import mobile9.backend.MemberBackend;
import mobile9.common.Premium;
import mobile9.common.PushNotification;
import mobile9.common.Thumb;
import mobile9.util.ResourcesUtil;
import mobile9.view.CustomSwitch;

public class MenuSettings {
	
	public static final String PUSH_NOTIFICATION = "push_notification";
	public static final String FAMILY_FILTER = "family_filter";
	public static final String DATA_SAVING_MODE = "data_saving_mode";
	public static final String PREFER_GOOGLE_PLAY = "prefer_google_play";
	
	public static final int LAYOUT_ID = R.layout.cell_menu_settings;
	
	private CustomSwitch mSwitcher;
	private String mId;
	private boolean mSwitchEnabled = true;
	
	public MenuSettings(String id) {
		mId = id;
	}
	
	public String getId() {
		return mId;
	}
	
	public void bindViewHolder(MenuSettings$ViewHolder vh) {

		String name = "";
		boolean checked = false;
		
		// An id other than the four constants leaves an empty label and an unchecked switch.
		switch(mId) {
		case PUSH_NOTIFICATION:
			name = ResourcesUtil.getString(R.string.push_notification);
			checked = PushNotification.isEnabled();
			break;
		case FAMILY_FILTER:
			name = ResourcesUtil.getString(R.string.family_filter);
			checked = Premium.isFamilyFilterEnabled();
			break;
		case DATA_SAVING_MODE:
			name = ResourcesUtil.getString(R.string.data_saving_mode);
			checked = Thumb.getDataSavingMode() == 1;
			break;
		case PREFER_GOOGLE_PLAY:
			name = ResourcesUtil.getString(R.string.prefer_google_play);
			checked = MemberBackend.isPreferGooglePlay();
			break;
		}
		
		vh.name.setText(name);
		
		// The switch is kept so the setters below can reach it, and its tag carries the setting id
		// for whoever handles its changes.
		mSwitcher = vh.switcher;
		mSwitcher.setCheckedValue(checked);
		mSwitcher.setTag(mId);
		mSwitcher.setEnabled(mSwitchEnabled);
	}
	
	/**
	 * The flag is stored even when no switch is bound yet, so the next bind applies it.
	 */
	public void setSwitchEnabled(boolean enabled) {
		if (mSwitcher != null) {
			mSwitcher.setEnabled(enabled);
		}
		mSwitchEnabled = enabled;
	}
	
	/**
	 * Unlike the enabled flag, the checked value is not stored; the next bind reads it again from
	 * the backend.
	 */
	public void setSwitchChecked(boolean checked) {
		if (mSwitcher != null) {
			mSwitcher.setCheckedValue(checked);
		}
	}	
}
