package mobile9.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ac;
import android.support.v4.app.v;

import java.util.ArrayList;
import java.util.List;

import mobile9.adapter.model.PreviewItem;
import mobile9.core.App;
import mobile9.fragment.PreviewFragment;

public class PreviewPagerAdapter extends ac {

    public List<PreviewItem> items = new ArrayList<>();

    public PreviewPagerAdapter(v fm) {
        super(fm);
    }

    /**
     * Builds a new fragment on every call. The item is passed as a serialized String under
     * "preview_item", not as the object itself.
     */
    @Override
    public final Fragment a(int position) {
        PreviewItem item = items.get(position);
        Bundle bundle = new Bundle();
        String arg = App.getSerializer().b(item, PreviewItem.class);
        bundle.putString("preview_item", arg);
        return PreviewFragment.newInstance(bundle);
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
