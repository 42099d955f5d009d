/*
 * Holds only the layout id of the chapter list header.
 */
package mobile9.adapter.model;

import com.mobile9.cronus.R;

public class FileChapterHeader {
    public static final int LAYOUT_ID = R.layout.cell_file_chapter_header;
}
