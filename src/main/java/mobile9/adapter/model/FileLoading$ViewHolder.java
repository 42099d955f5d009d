/*
 * Caches the views of a file loading cell, each looked up once by id: the container whose height
 * the binder sets, the progress indicator, and the error block with its label and retry button.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobile9.cronus.R;

public class FileLoading$ViewHolder {

    public View container;
    public ProgressBar loadingIndicator;
    public View errorView;
    public TextView errorLabel;
    public Button retryBtn;

    public FileLoading$ViewHolder(View itemView) {
        container = itemView.findViewById(R.id.container);
        loadingIndicator = (ProgressBar) itemView.findViewById(R.id.loading_indicator);
        errorView = itemView.findViewById(R.id.error);
        errorLabel = (TextView) itemView.findViewById(R.id.error_label);
        retryBtn = (Button) itemView.findViewById(R.id.retry);
    }
}
