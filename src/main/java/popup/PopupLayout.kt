package popup

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import res.R

/** The window.open pop-up: a web view under a bar with back and close buttons. */
class PopupLayout(context: Context) {
    private val root: View = LayoutInflater.from(context).inflate(R.layout.popup_web, null)

    fun root(): View = root

    fun webView(): WebView = root.findViewById(R.id.popupWebView)

    fun backButton(): Button = root.findViewById(R.id.popupBackButton)

    fun closeButton(): Button = root.findViewById(R.id.popupCloseButton)
}
