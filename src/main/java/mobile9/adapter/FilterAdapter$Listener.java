/*
 * Callback through which FilterAdapter reports the tapped filter.
 */
package mobile9.adapter;

import mobile9.backend.model.Filter;

public interface FilterAdapter$Listener {
    void onFilterClick(Filter filter);
}
