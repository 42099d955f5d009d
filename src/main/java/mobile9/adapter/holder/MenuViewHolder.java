package mobile9.adapter.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import mobile9.adapter.model.MenuCopyright$ViewHolder;
import mobile9.adapter.model.MenuCover$ViewHolder;
import mobile9.adapter.model.MenuItem$ViewHolder;
import mobile9.adapter.model.MenuSettings$ViewHolder;
import mobile9.adapter.model.MenuUpdate$ViewHolder;
import mobile9.adapter.model.MenuUpgrade$ViewHolder;

public class MenuViewHolder extends RecyclerView.ViewHolder {

    public MenuCover$ViewHolder coverHolder;
    public MenuItem$ViewHolder menuItemHolder;
    public MenuSettings$ViewHolder settingsHolder;
    public MenuCopyright$ViewHolder copyrightHolder;
    public MenuUpdate$ViewHolder updateHolder;
    public MenuUpgrade$ViewHolder upgradeHolder;

    public MenuViewHolder(View base) {
        super(base);
        coverHolder = new MenuCover$ViewHolder(base);
        menuItemHolder = new MenuItem$ViewHolder(base);
        settingsHolder = new MenuSettings$ViewHolder(base);
        copyrightHolder = new MenuCopyright$ViewHolder(base);
        updateHolder = new MenuUpdate$ViewHolder(base);
        upgradeHolder = new MenuUpgrade$ViewHolder(base);
    }
}
