// Stand-in for LottieAlertDialog's DialogTypes (com.github.mayuce:LottieAlertDialog), not served here.
package com.labters.lottiealertdialoglibrary;

public final class DialogTypes {

    public static final int TYPE_SUCCESS = 0;
    public static final int TYPE_ERROR = 1;
    public static final int TYPE_LOADING = 2;

    private DialogTypes() {
    }
}
