/*
 * Presents a cancelable bottom sheet that lists the given country codes. The list and its adapter
 * are set up in onCreate, which runs when the sheet is first shown. Tapping a row passes that
 * CountryCode to doOnSelected and then dismisses the sheet. Dismissing any other way closes the
 * sheet without calling doOnSelected.
 */
package com.ixrarix.mobilekey.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import app.ui.binding.MobileKeyTelBinding
import res.R
import com.ixrarix.global.model.CountryCode

class MobileKeyTelDialog(
    private val context: AppCompatActivity,
    private val countryCodeList: List<CountryCode>,
    private val doOnSelected: (CountryCode) -> Unit
) : BottomSheetDialog(context, R.style.DialogTheme) {

    private lateinit var binding: MobileKeyTelBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MobileKeyTelBinding.inflate(context.layoutInflater)

        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(binding.root)
        setCancelable(true)

        val adapter = MobileKeyTelAdapter(countryCodeList, listener = object : CoutryCodeItemClickListner{
            override fun onItemClickListener(v: View?, countryCode: CountryCode) {
                // The callback runs before dismiss, so the choice is delivered while the sheet is
                // still showing.
                doOnSelected.invoke(countryCode)
                dismiss()
            }
        })

        with (binding.rvTel){
            // Inside with(rvTel), a bare context would resolve to the RecyclerView's context. The
            // qualifier selects this class's context property instead, which is the activity
            // passed in.
            layoutManager = LinearLayoutManager(this@MobileKeyTelDialog.context)
            this.adapter = adapter
        }
    }
}
