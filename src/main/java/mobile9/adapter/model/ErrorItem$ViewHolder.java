/*
 * Finds and keeps the error label and retry button of an error cell at construction; either one is
 * null if the layout lacks its id.
 */
package mobile9.adapter.model;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mobile9.cronus.R;

public class ErrorItem$ViewHolder {

        public TextView errorLabel;
        public Button retryBtn;

        public ErrorItem$ViewHolder(View v) {
            errorLabel = (TextView) v.findViewById(R.id.error_label);
            retryBtn = (Button) v.findViewById(R.id.retry);
        }
    }
