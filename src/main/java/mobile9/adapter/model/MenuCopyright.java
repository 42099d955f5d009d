package mobile9.adapter.model;

import com.mobile9.cronus.R;

import java.util.Calendar;

import mobile9.backend.LinksBackend;
import mobile9.util.ResourcesUtil;
import mobile9.util.Utils;

public class MenuCopyright {

    public static final int LAYOUT_ID = R.layout.cell_menu_copyright;

    public void bindViewHolder(MenuCopyright$ViewHolder viewHolder, int position) {
        viewHolder.tapView.setTag(position);

        // The version resource is a format string with one slot for the version name. " (Full
        // version)" is appended only when the links channel equals "mobile9".
        String versionString = String.format(ResourcesUtil.getString(R.string.version_number), Utils.getVersionName());
        String backend = LinksBackend.getChannel();
        if (backend.equals("mobile9")) {
            versionString += " (Full version)";
        }
        viewHolder.version.setText(versionString);

        int year = Calendar.getInstance().get(Calendar.YEAR);
        String copyrightString = String.format(ResourcesUtil.getString(R.string.copyright), year);
        viewHolder.copyright.setText(copyrightString);
    }
}
