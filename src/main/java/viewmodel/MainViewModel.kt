package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The main screen's view model, shared by the activity and its WebFragment: the URL to load. */
class MainViewModel : ViewModel() {
    val urlLiveData = MutableLiveData<String>()

    fun loadUrl(url: String) {
        urlLiveData.value = url
    }
}

typealias WebViewModel = MainViewModel
