package app.palette

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.ComponentActivity

internal class DocumentPrefs(activity: ComponentActivity, key: String?) {

    /**
     * A null key means no preferences file.
     */
    val prefs: SharedPreferences? = key?.let {
        // Make the key safe for use in a preferences file name
        val normalized = it.replace(Regex("[^A-Za-z0-9_.-]"), "_").take(80)
        activity.getSharedPreferences("pdfviewer_$normalized", Context.MODE_PRIVATE)
    }
}
