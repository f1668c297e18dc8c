/*
 * Shows a web page in a popup-style screen. onCreate inflates the layout, and when the launching
 * intent carries a non-empty "popup_url" extra, it passes that URL as a "popup_url" argument to
 * the WebFragment already hosted in the fragment container. It then sets the content view and
 * applies the bar theme.
 */
package com.ixrarix.global.activity

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.ui.binding.ActivityPopupWebBinding
import com.ixrarix.global.activity.fragment.WebFragment

/**
 * 팝업 웹뷰 클래스
 */
class PopupWebActivity : BaseActivity() {

    private lateinit var binding: ActivityPopupWebBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPopupWebBinding.inflate(layoutInflater)

        val popupUrl = intent.getStringExtra("popup_url")
        if(!popupUrl.isNullOrEmpty()){
            val webFragment: Fragment = binding.fragmentContainer.getFragment<WebFragment>()
            webFragment.arguments = Bundle().apply {
                putString("popup_url", popupUrl)
            }
        }
        setContentView(binding.root)
        setBarTheme()
    }

}
