// Stand-in for LottieAlertDialog's ClickListener (com.github.mayuce:LottieAlertDialog), not served here.
package com.labters.lottiealertdialoglibrary;

public interface ClickListener {

    void onClick(LottieAlertDialog dialog);
}
