/*
 * Lets a pager item create its fragment from a given argument bundle.
 */
package mobile9.adapter.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public interface PagerItem$Callback {
	
	Fragment onGetFragment(Bundle args);
}
