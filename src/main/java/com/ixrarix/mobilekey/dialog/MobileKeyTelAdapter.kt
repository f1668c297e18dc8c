package com.ixrarix.mobilekey.dialog

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import res.R
import com.ixrarix.global.model.CountryCode

class MobileKeyTelAdapter(
    private val dataSet: List<CountryCode>,
    private val listener : CoutryCodeItemClickListner
) : RecyclerView.Adapter<MobileKeyTelAdapter.ViewHolder>() {

    /**
     * The click listener goes on textView, not itemView, so taps elsewhere in the row do nothing.
     */
    class ViewHolder(view: View, private val listener: CoutryCodeItemClickListner) : RecyclerView.ViewHolder(view), View.OnClickListener {
        private val textView: TextView
        private var item: CountryCode? = null
        /**
         * Provide a reference to the type of views you're using (custom ViewHolder)
         */
        init {
            textView = view.findViewById(R.id.tvCountryCode)
        }
        /**
         * item stays null until the first bind, so a click before binding is ignored.
         */
        override fun onClick(v: View?) {
            item?.let {
                listener.onItemClickListener(v, it)
            }
        }

        fun setItem(countryCode: CountryCode) {
            // ntnNm may hold HTML markup or entities. The template below calls toString on the
            // Spanned and drops styling. Example: ntnNm "Korea" with intrTelNtnNo 82 shows "Korea
            // (+82)". This flags overload needs API 24.
            val ntnNm = Html.fromHtml(countryCode.ntnNm, Html.FROM_HTML_MODE_LEGACY)
            textView.text = "$ntnNm (+${countryCode.intrTelNtnNo})"
            // Replaced on every bind, so a recycled holder reports the row it currently shows.
            this.item = countryCode
            textView.setOnClickListener(this)
        }
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.item_country_code, viewGroup, false)
        return ViewHolder(view, listener)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        viewHolder.setItem(dataSet[position])
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int = dataSet.size
}
