/*
 * Displays a mobile9.core.Error in an error cell. bindViewHolder sets the label to the message
 * that Result.getErrorMessage gives for the error, and it does nothing when the layout has no
 * label.
 */
package mobile9.adapter.model;

import com.mobile9.cronus.R;

import mobile9.core.Result;

public class ErrorItem {

    public static final int LAYOUT_ID = R.layout.cell_error;

    private mobile9.core.Error mError;

    public ErrorItem(mobile9.core.Error error) {
        this.mError = error;
    }

    public void bindViewHolder(ErrorItem$ViewHolder holder) {
        if (holder.errorLabel != null) {
            holder.errorLabel.setText(Result.getErrorMessage(mError));
        }
    }
}
