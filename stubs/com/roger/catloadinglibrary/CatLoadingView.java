// Stand-in for the CatLoading library's dialog (not served by any registry here). Megaris only
// names it.
package com.roger.catloadinglibrary;

import android.support.v4.app.DialogFragment;

public class CatLoadingView extends DialogFragment {
}
