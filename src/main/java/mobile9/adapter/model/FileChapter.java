/*
 * Wraps one MangaChapter for a list row: binding writes the chapter name into the title and tags
 * the tap target with the row position, skipping any view the layout lacks.
 */
package mobile9.adapter.model;

import com.mobile9.cronus.R;

import mobile9.backend.model.MangaChapter;

public class FileChapter {
    public static final int LAYOUT_ID = R.layout.cell_file_chapter;

    private MangaChapter mChapter;

    public FileChapter(MangaChapter chapter) {
        mChapter = chapter;
    }

    public void bindViewHolder(FileChapter$ViewHolder holder, int position) {
        if (holder.tapView != null) {
            holder.tapView.setTag(position);
        }

        if (holder.title != null) {
            holder.title.setText(mChapter.name);
        }
    }

    public MangaChapter getChapter() {
        return mChapter;
    }
}
